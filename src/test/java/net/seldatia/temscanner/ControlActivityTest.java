/*
 * Drives ControlActivity under Robolectric as a user would: a helper presses its button, catches
 * the scanner intent it starts and feeds a result back, while a TicketServer started fresh for
 * each test answers the activity's HTTP requests. The MediaPlayer create listener records each
 * player so playing() can tell which sound is running, and waitFor idles the main looper until
 * asynchronous replies arrive. Tickets are refused without an init code, so session tests call
 * initialize, directly or through scanElsewhere. scanElsewhere briefly points the activity field
 * at a second instance so that it acts as another station on the same server.
 */
package net.seldatia.temscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.math.BigInteger;
import java.net.URI;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ticketserver.TicketServer;

@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {
    /**
     * Grows through a test and is never cleared, so a finished player for the same sound may still
     * be in it; playing() checks state, not presence.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Kept so messageSurvivesRotation can recreate the activity; after scanElsewhere or a rebuilt
     * activity, the activity field no longer matches it.
     */
    private ActivityController<ControlActivity> controller;
    private ControlActivity activity;
    private TicketServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and initialize passes server.url() in the init
        // code so the activity reaches that port.
        server = new TicketServer(0);
        // the host's sounds: without media info Robolectric's MediaPlayer.create gives null
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Registered before buildActivity so no player created during setup is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // setup() takes the activity through create, start and resume, so its views exist when the
        // helpers look them up.
        controller = Robolectric.buildActivity(ControlActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Stops whichever server the field holds, including the one
        // insertFailureIsShownAndSentLater creates again on the old port.
        server.stop();
    }

    private String message() {
        // Read fresh on each call, so it reports on whatever instance the activity field points at
        // right now.
        return ((TextView) activity.findViewById(R.id.textMessage)).getText().toString();
    }

    private boolean playing(int sound) {
        for (ShadowMediaPlayer player : players) {
            // True only for a player of the given raw resource that is still STARTED; this is why
            // tests call letSoundsEnd before expecting the same sound again.
            if (player.getSourceResId() == sound && player.getState() == ShadowMediaPlayer.State.STARTED) {
                return true;
            }
        }
        return false;
    }

    /** Lets the sounds played so far end, so that playing() tells of what comes next. */
    private void letSoundsEnd() {
        // Advances the paused main looper's clock by two seconds so the scheduled completions of
        // the sounds can run and their players leave STARTED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Finds the button as the second child of the message view's parent rather than by id, so this
     * depends on the layout keeping that order.
     */
    private void pressButton() {
        ((ViewGroup) activity.findViewById(R.id.textMessage).getParent()).getChildAt(1).performClick();
    }

    private Intent pressScan() {
        pressButton();
        // getNextStartedActivityForResult removes the entry it returns, so a test that needs the
        // request later must keep the returned intent.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Plays the barcode scanner app: the button starts it, and it hands back what it read. */
    private void scan(String contents) {
        // SCAN_RESULT is the extra the ZXing scanner uses for the text it read; the result goes to
        // the request the button just started.
        shadowOf(activity).receiveResult(pressScan(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
    }

    /** A ticket code as printed, for the ticket key in stubs/tickets.json. */
    private static String ticket(int sale, int ticket) throws Exception {
        // Sale is padded to four digits and ticket to two, so sale 1234, ticket 1 gives the digits
        // 123401.
        String numbers = String.format("%04d%02d", sale, ticket);
        byte[] md5 = MessageDigest.getInstance("MD5").digest((numbers + "kaartsleutel").getBytes());
        // %032x keeps leading zeros of the MD5 value, and the first 20 of its 32 hex digits follow
        // the digits in the code.
        return "ti.cket.nl?_=" + numbers + String.format("%032x", new BigInteger(1, md5)).substring(0, 20);
    }

    /** Idles the main looper, where AsyncHttpClient hands its replies, until done. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up silently after 2000 rounds of 10 ms, about 20 s; a condition that never comes
        // true is then reported by the assertion that follows.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            // The sleep gives the HTTP client's thread time to answer, and idle then runs the
            // callbacks it posted to the main looper.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void initialize(String key, String station) throws InterruptedException {
        // With key geheim and station Zaal this scans teminit:<server url>&geheim&Zaal&7.
        scan("teminit:" + server.url() + "&" + key + "&" + station + "&7");
        // Stops on any message other than the connecting text, success or failure, so callers can
        // assert on either outcome.
        waitFor(() -> !message().equals(activity.getString(R.string.connecting_to_server)));
    }

    /** Another station that initializes and scans a ticket; the test goes on at this one. */
    private void scanElsewhere(int sale, int ticket) throws Exception {
        ControlActivity here = activity;
        // This second activity is built apart from controller and is left running when the test
        // switches back.
        activity = Robolectric.buildActivity(ControlActivity.class).setup().get();
        initialize("geheim", "Foyer");
        scan(ticket(sale, ticket));
        // Waiting for echo and then letting it end keeps that sound from being mistaken for the
        // echo of the station the test returns to.
        waitFor(() -> playing(R.raw.echo));
        letSoundsEnd();
        activity = here;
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
        // The scanning text is a literal, not a string resource.
        assertEquals("scanning...", message());
    }

    @Test
    public void missingScannerOffersItsInstall() {
        // With checkActivities on, starting an intent that no activity resolves throws, as on a
        // device without the scanner, so the button offers the install dialog.
        shadowOf(activity.getApplication()).checkActivities(true);
        pressButton();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.this_app_needs_zxing), shadowOf(alert).getMessage().toString());
        // Turned off before the positive click, or the store intent would fail to resolve as well.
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
        // The session check comes first: ticketRules scans the same kind of code with a session
        // and gets ticket_wrong_digest instead.
        scan("ti.cket.nl?_=000101" + "0123456789abcdef0123");
        assertEquals(activity.getString(R.string.first_scan_initcode), message());
    }

    @Test
    public void cancelledWithoutSessionStops() {
        // A cancelled scan brings back no data intent, hence null.
        shadowOf(activity).receiveResult(pressScan(), Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.scanning_stopped), message());
    }

    @Test
    public void messageSurvivesRotation() {
        scan("onbekend");
        // recreate() destroys and rebuilds the activity with its saved state, so the message can
        // only come from that state; the field is reassigned because the old instance is gone.
        activity = controller.recreate().get();
        assertEquals(activity.getString(R.string.unknown_qr_code), message());
    }

    @Test
    public void initCodeStartsASession() throws Exception {
        initialize("geheim", "Zaal");
        // Show name and station come from the server reply and the init code; 5 and 0 are the
        // counts before any ticket of this show is scanned.
        assertEquals(String.format(activity.getString(R.string.ready_to_scan_with_status), "De Gijzeling", "Zaal", 5, 0),
              message());
        assertTrue(playing(R.raw.good));
    }

    @Test
    public void initFailuresAreShown() throws Exception {
        initialize("fout", "Zaal");
        assertEquals(String.format(activity.getString(R.string.init_connection_failed), "Onjuiste sleutel"), message());
        // With the server stopped the request can't connect at all, which gives a different text
        // from the 403 with its body shown above.
        server.stop();
        initialize("geheim", "Zaal");
        assertEquals(activity.getString(R.string.init_server_not_reached), message());
    }

    @Test
    public void goodTicketIsAcceptedAndSent() throws Exception {
        initialize("geheim", "Zaal");
        // Lets the good sound of the init end so the assertion below is about the ticket.
        letSoundsEnd();
        scan(ticket(1234, 1));
        assertTrue(playing(R.raw.good));
        // The good sound and the restarted scanner come before any server reply; the restarted
        // request is kept so it can be cancelled later.
        Intent restarted = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", restarted.getAction());
        scan(ticket(1234, 2)); // before the server has answered the first
        waitFor(() -> playing(R.raw.echo));
        long later = System.currentTimeMillis() + 1000;
        // A fixed one-second wait, as no separate signal marks the reply to the second insert.
        waitFor(() -> System.currentTimeMillis() > later); // and the second
        shadowOf(activity).receiveResult(restarted, Activity.RESULT_CANCELED, null);
        // With both tickets sent, the stopped status shows 5, 2 and 3.
        assertEquals(String.format(activity.getString(R.string.scanning_stopped_status), 5, 2, 3), message());
        assertFalse(playing(R.raw.bad));
    }

    @Test
    public void ticketRules() throws Exception {
        // Foyer scans 1234/2 before this station initializes, so the rescan below can name that
        // station.
        scanElsewhere(1234, 2);
        initialize("geheim", "Zaal");
        // Right format, but a digest that doesn't match the digits.
        scan("ti.cket.nl?_=123401" + "0123456789abcdef0123");
        assertEquals(activity.getString(R.string.ticket_wrong_digest), message());
        scan(ticket(1234, 1));
        // Waiting for echo lets the first scan reach the server before the same ticket is scanned
        // again here.
        waitFor(() -> playing(R.raw.echo));
        scan(ticket(1234, 1));
        assertTrue(message().startsWith(activity.getString(R.string.ticket_scanned_before)));
        assertTrue(message().contains("Zaal"));
        scan(ticket(1234, 2));
        assertTrue(message().contains("Foyer"));
        // These codes carry valid digests, so each message comes from the sale data: 9999 is
        // absent, 2001 belongs to another show and 1235 has a status that the text appends.
        scan(ticket(9999, 1));
        assertEquals(activity.getString(R.string.ticket_sale_not_found), message());
        scan(ticket(2001, 1));
        assertEquals(activity.getString(R.string.ticket_wrong_show), message());
        scan(ticket(1235, 1));
        assertEquals(activity.getString(R.string.wrong_sales_status) + "gereserveerd", message());
    }

    @Test
    public void duplicateFoundByTheServer() throws Exception {
        initialize("geheim", "Zaal");
        // Here the other station scans after this one has initialized, so the duplicate appears
        // only after the server answers; hence the wait on the bad sound.
        scanElsewhere(1234, 1);
        scan(ticket(1234, 1));
        waitFor(() -> playing(R.raw.bad));
        assertTrue(message().startsWith("Al eerder gescand:\n"));
        assertTrue(message().contains("Foyer"));
        Intent front = shadowOf(activity).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), front.getComponent().getClassName());
        // After the late duplicate, the activity restarts itself with REORDER_TO_FRONT, which puts
        // it in front of the scanner.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, front.getFlags());
    }

    @Test
    public void insertFailureIsShownAndSentLater() throws Exception {
        initialize("geheim", "Zaal");
        // The port is kept so the server can come back at the address the activity was initialized
        // with.
        int port = URI.create(server.url()).getPort();
        server.stop();
        scan(ticket(1234, 1));
        // Waits on the message because the expected outcome here is a text.
        waitFor(() -> !message().equals("scanning..."));
        assertEquals(activity.getString(R.string.insert_server_error_without_body), message());
        server = new TicketServer(port); // back again: the next ticket's insert takes the unsent one along
        scan(ticket(1234, 2));
        waitFor(() -> playing(R.raw.echo));
        activity = Robolectric.buildActivity(ControlActivity.class).setup().get();
        initialize("geheim", "Foyer");
        // A fresh station reads the count from the server, so the 2 shows that both tickets were
        // stored, the failed one included.
        assertEquals(String.format(activity.getString(R.string.ready_to_scan_with_status), "De Gijzeling", "Foyer", 5, 2),
              message());
    }
}
