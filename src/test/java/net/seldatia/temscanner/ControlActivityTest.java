package net.seldatia.temscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ActivityController<ControlActivity> controller;
    private ControlActivity activity;

    @Before
    public void setUp() {
        // the host's sounds: without media info Robolectric's MediaPlayer.create gives null
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        controller = Robolectric.buildActivity(ControlActivity.class).setup();
        activity = controller.get();
    }

    private String message() {
        return ((TextView) activity.findViewById(R.id.textMessage)).getText().toString();
    }

    private boolean playing(int sound) {
        for (ShadowMediaPlayer player : players) {
            if (player.getSourceResId() == sound && player.getState() == ShadowMediaPlayer.State.STARTED) {
                return true;
            }
        }
        return false;
    }

    private Intent pressScan() {
        ((ViewGroup) activity.findViewById(R.id.textMessage).getParent()).getChildAt(1).performClick();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Plays the barcode scanner app: the button starts it, and it hands back what it read. */
    private void scan(String contents) {
        shadowOf(activity).receiveResult(pressScan(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
    }

    @Test
    public void opensWithTheVersion() {
        assertEquals(String.format(activity.getString(R.string.opening_text_with_version), "1.0"), message());
    }

    @Test
    public void buttonStartsTheQrScanner() {
        Intent scan = pressScan();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        assertEquals("QR_CODE_MODE", scan.getStringExtra("SCAN_MODE"));
        assertEquals("scanning...", message());
    }

    @Test
    public void missingScannerOffersItsInstall() {
        shadowOf(activity.getApplication()).checkActivities(true);
        ((ViewGroup) activity.findViewById(R.id.textMessage).getParent()).getChildAt(1).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.this_app_needs_zxing), shadowOf(alert).getMessage().toString());
        shadowOf(activity.getApplication()).checkActivities(false); // the store is there
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.google.zxing.client.android", market.getDataString());
    }

    @Test
    public void unknownCodeIsRefused() {
        scan("https://example.org/");
        assertEquals(activity.getString(R.string.unknown_qr_code), message());
        assertTrue(playing(R.raw.bad));
    }

    @Test
    public void ticketNeedsTheInitCodeFirst() {
        scan("ti.cket.nl?_=000101" + "0123456789abcdef0123");
        assertEquals(activity.getString(R.string.first_scan_initcode), message());
    }

    @Test
    public void cancelledWithoutSessionStops() {
        shadowOf(activity).receiveResult(pressScan(), Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.scanning_stopped), message());
    }

    @Test
    public void messageSurvivesRotation() {
        scan("onbekend");
        activity = controller.recreate().get();
        assertEquals(activity.getString(R.string.unknown_qr_code), message());
    }
}
