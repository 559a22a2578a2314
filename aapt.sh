#!/bin/sh
# Build step, run by Maven: unpacks the AARs that it copied to target/aar, puts their classes on the class
# paths (main: the app's, test: the tests' only), and links the app's resources with theirs into R and
# target/resources.apk, which Robolectric reads through com/android/tools/test_config.properties.
set -e
cd target
mkdir -p classes test-classes/com/android/tools generated-sources/r
res="-S ../src/main/res" packages=""
for aar in aar/main/*.aar aar/test/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q "$aar" -d "$dir"
    case $aar in aar/main/*) classes=classes ;; *) classes=test-classes ;; esac
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d $classes
    [ $classes = test-classes ] && continue
    [ ! -d "$dir/res" ] || res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m -M ../src/main/AndroidManifest.xml $res --auto-add-overlay --extra-packages "${packages#:}" \
    --non-constant-id -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.apk
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=net.seldatia.temscanner\n' \
    "$PWD/resources.apk" "$(cd ../src/main && pwd)/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
