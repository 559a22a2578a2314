/*
 * Runs a ticket-checking screen in which each QR code read by an external scanner app is either an
 * init code or a ticket code. An init code posts an initialize request to the server named in it
 * and stores the reply as the current Session. A ticket code is checked against that session's
 * sales and earlier scans. An accepted ticket joins the session's pending local scans, the scanner
 * is reopened, and every pending scan is posted in an insert request, whose reply moves scans into
 * the confirmed list or reports them as rejects. The Session and the status text are saved in the
 * instance state bundle and restored in onCreate, and no ticket is accepted before an init code
 * has created a session.
 */
package net.seldatia.temscanner;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ControlActivity extends AppCompatActivity {
    private final static String LOGTAG = "TEMScanner";
    private final static String TICKET_SESSION_STATE = "TicketSessionState";
    private final static String TICKET_MESSAGE_STATE = "TicketMessageState";
    private final static String LOCAL_SCANS_STATE = "LocalScansState";
    /**
     * The whole string must match: group 2 is the four-digit sale, group 3 the two-digit ticket
     * and group 4 the 20-character lowercase hex signature.
     */
    private static final Pattern ticketPattern = Pattern.compile("ti.cket.nl\\?_=((\\d{4})(\\d{2})([0-9a-f]{20}))");
    /**
     * Init code with four '&'-separated fields: server URL, key, station name and a numeric show
     * id; no field may be empty or contain '&'.
     */
    private static final Pattern initPattern = Pattern.compile("teminit:([^&]+)&([^&]+)&([^&]+)&(\\d+)");
    /**
     * Static, so one HTTP client is shared by every instance of this activity, including one
     * recreated after rotation.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Holds one sound resource, creates its MediaPlayer lazily on first play and keeps it for
     * reuse until release.
     */
    private class SoundWrapper {
        SoundWrapper(int newResource) {
            resource = newResource;
        }
        void play() {
            if (player == null) {
                Log.v(LOGTAG, "creating new mediaplayer");
                player = MediaPlayer.create(ControlActivity.this, resource);
            }
            // If the player is in a bad state it is released and rebuilt once; if starting still
            // fails, the player is set to null so the next play creates a fresh one.
            try {
                player.start();
            } catch (IllegalStateException x) {
                Log.v(LOGTAG, "media player in illegal state");
                player.release();
                player = MediaPlayer.create(ControlActivity.this, resource);
                try {
                    player.start();
                } catch (IllegalStateException y) {
                    Log.v(LOGTAG, "media player in illegal state again");
                    player.release();
                    player = null;
                }
            }

        }
        void release() {
            if (player != null) {
                player.release();
                player = null;
            }
        }
        private MediaPlayer player;
        private int resource;
    }

    /**
     * Serialized by Gson as the initialize request body; the fixed request field names the
     * operation.
     */
    private static class InitializeRequest {
        int show;
        String stationName;
        String signature;
        private final String request;

        InitializeRequest(int show, String stationName, String signature) {
            this.request = "initialize";
            this.show = show;
            this.stationName = stationName;
            this.signature = signature;
        }
    }

    /**
     * One ticket scan; it is Serializable so it can be stored inside the saved Session.
     */
    private static class Scan implements Serializable {
        int sale;
        int ticket;
        String station;
        String timestamp;
        int sequence = 0;

        Scan(int sale, int ticket, String station, String time) {
            this.sale = sale;
            this.ticket = ticket;
            this.station = station;
            this.timestamp = time;
        }

        /**
         * Two scans are equal when sale and ticket match, whatever their station, timestamp or
         * sequence, which lets contains and remove in handleResponse match the server's copies
         * against local ones.
         */
        @Override
        public boolean equals(Object rhs) {
            if (rhs == this) {
                return true;
            } else if (!(rhs instanceof Scan)) {
                return false;
            } else {
                Scan rhsScan = (Scan)rhs;
                return rhsScan.sale == this.sale && rhsScan.ticket == this.ticket;
            }
        }

        @Override
        public int hashCode() {
            // Consistent with equals because only sale and ticket are used; for example, sale 12
            // and ticket 3 give 375.
            return this.sale * 31 + this.ticket;
        }
    }

    private static class Sale implements Serializable {
        int id;
        int show;
        String postcode;
        String name;
        String status;
        int count;
    }

    /**
     * Gson target for the initialize reply; a Session copies its fields.
     */
    private static class InitializeResponse implements Serializable {
        ArrayList<Sale> sales;
        ArrayList<Scan> scans;
        String ticketKey;
        String showName;
    }

    /**
     * Insert request body: the pending scans, the highest sequence number among confirmed scans,
     * and the show id.
     */
    private static class InsertRequest {
        int lastScan;
        int show;
        ArrayList<Scan> scans;
        final String request;
        public InsertRequest(ArrayList<Scan> scans, int lastScan, int show) {
            this.request = "insert";
            this.scans = scans;
            this.lastScan = lastScan;
            this.show = show;
        }
    }

    /**
     * Gson target for the insert reply: scans lists the scans the server accepted and errors those
     * it rejected, and handleResponse removes both from the pending list.
     */
    private static class InsertResponse {
        String reply;
        ArrayList<Scan> scans;
        ArrayList<Scan> errors;
    }

    private SoundWrapper goodSound;
    private SoundWrapper badSound;
    private SoundWrapper echoSound;

    private Intent scanIntent;

    /**
     * Combines the initialize reply with the connection details from the init code; it is
     * Serializable through its parent, so onSaveInstanceState can store the whole session.
     */
    private static class Session extends InitializeResponse {
        String server;
        String key;
        String stationName;
        int show;

        /**
         * Scans accepted on this device but not yet listed in an insert reply; they are resent
         * with every insert until a reply names them.
         */
        ArrayList<Scan> localScans = new ArrayList<>();


        Session(InitializeResponse newSession, String newServer, String newKey, String newName, int newShow) {
            super();
            this.sales = newSession.sales;
            this.scans = newSession.scans;
            this.ticketKey = newSession.ticketKey;
            this.showName = newSession.showName;
            this.server = newServer;
            this.key = newKey;
            this.stationName = newName;
            this.show = newShow;
        }
    }

    /**
     * Null until an init code has been handled; checkScan refuses tickets while it is null or has
     * no ticketKey.
     */
    private Session currentSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(LOGTAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);
        // After recreation the saved session and status text come back; only a fresh start shows
        // the opening text.
        if (savedInstanceState != null) {
            currentSession = (Session)savedInstanceState.getSerializable(TICKET_SESSION_STATE);
            showMessage(savedInstanceState.getString(TICKET_MESSAGE_STATE));
        } else {
            // Fallback shown when the package info cannot be read.
            String versionName = "onbekend";
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException x) {
                // ignore
            }
            showMessage(String.format(getString(R.string.opening_text_with_version), versionName));
        }
        // No player is created here; each wrapper builds its MediaPlayer on first play.
        goodSound = new SoundWrapper(R.raw.good);
        badSound = new SoundWrapper(R.raw.bad);
        echoSound = new SoundWrapper(R.raw.echo);
    }

    @Override
    protected void onDestroy() {
        Log.v(LOGTAG, "onDestroy");
        // Releases each player so no MediaPlayer outlives the activity.
        if (goodSound != null) {
            goodSound.release();
        }
        if (badSound != null) {
            badSound.release();
        }
        if (echoSound != null) {
            echoSound.release();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        TextView textMessage = findViewById(R.id.textMessage);
        String message = textMessage.getText().toString();
        outState.putString(TICKET_MESSAGE_STATE, message);
        // Stores the session, including pending local scans, so they survive recreation; null is
        // stored when no init code has been scanned.
        outState.putSerializable(TICKET_SESSION_STATE, currentSession);
        super.onSaveInstanceState(outState);
    }

    public void startScanning(View view) {
        startScan();
    }

    private void startScan() {
        showMessage("scanning...");
        try {
            // Request code 0 ties the result to onActivityResult, and RESULT_DISPLAY_DURATION_MS
            // asks the scanner to show its result for 1 ms.
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            intent.putExtra("RESULT_DISPLAY_DURATION_MS", (long) 1);
            startActivityForResult(intent, 0);
            scanIntent = intent;
        }
        catch(ActivityNotFoundException ex) {
            // When no app handles the scan intent, a dialog offers to open the scanner's store
            // page; the negative button only closes the dialog.
            AlertDialog.Builder adb;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                adb=new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                adb=new AlertDialog.Builder(this);
            }
            adb.setTitle("Install zxing").setMessage(R.string.this_app_needs_zxing)
                  .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          Intent marketIntent = new Intent("android.intent.action.VIEW")
                                .setData(Uri.parse("market://details?id=com.google.zxing.client.android"));
                          startActivity(marketIntent);
                      }
                  })
                  .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                      }
                  })
                  .setIcon(android.R.drawable.ic_dialog_alert).show();

        }
    }

    private void showMessage(String message) {
        TextView textMessage = findViewById(R.id.textMessage);
        textMessage.setText(message);
    }

    private String digestFromTicket(int sale, int ticket, String key) {
        // The digest input is the sale padded to four digits, the ticket padded to two, then the
        // key; sale 12, ticket 3 and key K give "001203K".
        String raw = String.format("%04d%02d%s", sale, ticket, key);
        String result = "";
        try {
            MessageDigest mdEnc = MessageDigest.getInstance("MD5");
            mdEnc.update(raw.getBytes(), 0, raw.length());
            // BigInteger drops leading zero digits, so the hex string is padded back to 32
            // characters before the first 20 are taken to compare with the 20-character signature.
            String md5 = new BigInteger(1, mdEnc.digest()).toString(16);

            while (md5.length() < 32) {
                md5 = "0" + md5;
            }
            result = md5.substring(0,20);
        } catch (NoSuchAlgorithmException x) {
            showMessage(getString(R.string.no_md5_digest));
        }
        return result;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
       // Only request code 0, the one startScan uses, is handled.
       if (requestCode == 0) {
           if (resultCode == RESULT_OK) {
               String contents = intent.getStringExtra("SCAN_RESULT");
               Matcher m = ticketPattern.matcher(contents);
               // A ticket code is tried first; anything else must be an init code or is reported
               // as unknown.
               if (m.matches()) {
                   int sale = Integer.parseInt(m.group(2));
                   int ticket = Integer.parseInt(m.group(3));
                   String signature = m.group(4);
                   // On acceptance the scan is queued, the scanner reopened and all pending scans
                   // posted; a rejected ticket leaves the scanner closed with the error shown.
                   if (checkScan(sale, ticket, signature)) {
                       // The timestamp is the device's Date text, and sequence stays 0 for scans
                       // created here.
                       Scan newScan = new Scan(sale, ticket, currentSession.stationName, new Date().toString());
                       currentSession.localScans.add(newScan);
                       startScan();
                       sendScan();
                   }
               } else {
                   Matcher m1 = initPattern.matcher(contents);
                   if (m1.matches()) {
                       String server = m1.group(1);
                       String key = m1.group(2);
                       String scannerNaam = m1.group(3);
                       int show = Integer.parseInt(m1.group(4));
                       showMessage("Init-code, server: " + server + " scannerNaam: " + scannerNaam);
                       // Group 2, the key, is sent as the signature of the initialize request and
                       // kept in the session.
                       initialize(server, key, scannerNaam, show);
                   } else {
                       errorMessage(getString(R.string.unknown_qr_code));
                   }
               }
           } else if (resultCode == RESULT_CANCELED) {
               if (currentSession != null) {
                   int totalTickets = countTickets();
                   int scannedTickets = currentSession.scans.size() + currentSession.localScans.size();
                   showMessage(String.format(getString(R.string.scanning_stopped_status), totalTickets,
                         scannedTickets, totalTickets - scannedTickets));
               } else {
                   showMessage(getString(R.string.scanning_stopped));
               }
           }
       }
    }
    /**
     * Each confirmed scan is added to the session's scan list unless an equal one is already
     * there, and is removed from the pending list either way.
     */
    private void handleResponse(InsertResponse response) {
        for (Scan scan : response.scans) {
            if (!currentSession.scans.contains(scan)) {
                currentSession.scans.add(scan);
            }
            currentSession.localScans.remove(scan);
        }
        // Rejected scans are dropped from the pending list and listed in the error text with the
        // bad sound, and this activity is brought back to the front; otherwise the echo sound
        // confirms the insert.
        if (!response.errors.isEmpty()) {
            String errorMessage = "Al eerder gescand:\n";
            for (Scan error : response.errors) {
                errorMessage += scanToString(error);
                currentSession.localScans.remove(error);
            }
            errorMessage(errorMessage);
            // REORDER_TO_FRONT reuses the existing instance of this activity in the task instead
            // of stacking a new one.
            Intent refresh = new Intent(this, ControlActivity.class);
            refresh.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(refresh);
        } else {
            echoSound.play();
        }
    }
    /**
     * Highest sequence among confirmed scans, or 0 when there are none; local scans keep sequence
     * 0 and do not change the result.
     */
    private int getLastScanNumber() {
        int result = 0;
        for (Scan scan : currentSession.scans) {
            if (scan.sequence > result) {
                result = scan.sequence;
            }
        }
        return result;
    }
    private void sendScan() {
        // Sends a copy of every pending scan, so any scan not yet confirmed goes again with each
        // new one.
        InsertRequest request = new InsertRequest(
              new ArrayList<Scan>(currentSession.localScans),
              getLastScanNumber(), currentSession.show);
        Gson gson = new Gson();
        try {
            StringEntity entity = new StringEntity(gson.toJson(request));
            client.post(this, currentSession.server, entity, ContentType.APPLICATION_JSON.getMimeType(),
                  new AsyncHttpResponseHandler() {
                      @Override
                      public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                          Gson gson = new Gson();
                          // Any exception while decoding or inside handleResponse, such as a reply
                          // without scans or errors lists, is reported as a parse error with the
                          // bad sound.
                          try {
                              String response = new String(responseBody, "UTF-8");
                              InsertResponse parsedResponse = gson.fromJson(response, InsertResponse.class);
                              // Gson returns null for an empty body; nothing then changes and the
                              // scans stay pending.
                              if (parsedResponse != null) {
                                  handleResponse(parsedResponse);
                              }
                          } catch (Exception x) {
                              errorMessage(getString(R.string.error_parsing_insert_response) + x.getMessage());
                          }
                      }

                      @Override
                      public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                          // On an HTTP or connection failure the pending scans stay queued for the
                          // next sendScan.
                          String errorString;
                          try {
                              if (responseBody != null) {
                                  errorString = String.format(getString(R.string.insert_server_error_with_body),
                                        new String(responseBody, "UTF-8"));
                              } else {
                                  errorString = getString(R.string.insert_server_error_without_body);
                              }
                          } catch (UnsupportedEncodingException x) {
                              errorString = getString(R.string.insert_server_wrong_encoding);
                          }
                          errorMessage(errorString);
                      }
                  });
        } catch (UnsupportedEncodingException x) {
            // this can happen when the string cannot be converted to an entity, because of an unspecified character encoding
            showMessage(getString(R.string.init_incorrect_server_settings));
            x.printStackTrace();
        }

    }
    /**
     * Scan errors go through here so each is paired with the bad sound; initialize failures use
     * showMessage alone.
     */
    private void errorMessage(String message) {
        showMessage(message);
        badSound.play();
    }
    /**
     * Checks run in a fixed order and stop at the first failure, each with its own message:
     * session present, signature matches, ticket not seen before, sale known, sale for this show,
     * and status "betaald". Only a full pass plays the good sound and returns true.
     */
    private boolean checkScan(int sale, int ticket, String digest) {
        boolean result = false;
        if (currentSession != null && currentSession.ticketKey != null) {
            String computedDigest = digestFromTicket(sale, ticket, currentSession.ticketKey);
            if (!computedDigest.equals(digest)) {
                errorMessage(getString(R.string.ticket_wrong_digest));
            } else {
                String scannedTicket = scanDetails(sale, ticket);
                if (scannedTicket != null) {
                    errorMessage(getString(R.string.ticket_scanned_before) + scannedTicket);
                } else {
                    Sale matchingSale = findSale(sale);
                    if (matchingSale == null) {
                        errorMessage(getString(R.string.ticket_sale_not_found));
                    } else if (matchingSale.show != currentSession.show) {
                        errorMessage(getString(R.string.ticket_wrong_show));
                    } else if (!matchingSale.status.equals("betaald")) {
                        errorMessage(getString(R.string.wrong_sales_status) + matchingSale.status);
                    } else {
                        goodSound.play();
                        result = true;
                    }
                }
            }
        } else {
            errorMessage(getString(R.string.first_scan_initcode));
        }
        return result;
    }

    /**
     * Linear search returning the first sale with the given id, or null.
     */
    private Sale findSale(int sale) {
        for (Sale candidate : currentSession.sales) {
            if (candidate.id == sale) {
                return candidate;
            }
        }
        return null;
    }

    private String scanToString(Scan scan) {
        String postcode = "?";
        String name = "?";
        Sale sale = findSale(scan.sale);
        if (sale != null) {
            postcode = sale.postcode;
            name = sale.name;
        }
        // The sale id is shown split into its last digit and the rest, so sale 1234 gives 4 and
        // 123; unknown sales show "?" for name and postcode.
        return String.format(getString(R.string.scan_to_string), scan.sale % 10, scan.sale / 10,
              scan.ticket, name, postcode, scan.station, scan.timestamp);
    }

    /**
     * Same linear lookup as findSale: the first sale with the given id, or null.
     */
    private Sale GetSale(int id) {
        for (Sale candidate : currentSession.sales) {
            if (candidate.id == id) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Searches confirmed scans first, then pending ones, so a ticket queued but not yet confirmed
     * is also caught; returns null when the pair is unseen.
     */
    private String scanDetails(int sale, int ticket) {
        for (Scan scan : currentSession.scans) {
            if (scan.sale == sale && scan.ticket == ticket) {
                return scanToString(scan);
            }
        }
        for (Scan scan : currentSession.localScans) {
            if (scan.sale == sale && scan.ticket == ticket) {
                return scanToString(scan);
            }
        }
        return null;
    }

    /**
     * Posts the initialize request straight to the server URL taken from the init code.
     */
    private void initialize(final String server, final String key, final String stationName, final int show) {
        showMessage(getString(R.string.connecting_to_server));
        InitializeRequest request = new InitializeRequest(show, stationName, key);
        Gson gson = new Gson();
        try {
            StringEntity entity = new StringEntity(gson.toJson(request));
            client.post(this, server, entity, ContentType.APPLICATION_JSON.getMimeType(),
                  new AsyncHttpResponseHandler() {
                      @Override
                      public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                          Gson gson = new Gson();
                          try {
                              String response = new String(responseBody, "UTF-8");
                              InitializeResponse parsedResponse = gson.fromJson(response, InitializeResponse.class);
                              if (parsedResponse != null) {
                                  // Replaces any previous session, so its pending local scans are
                                  // discarded.
                                  currentSession = new Session(parsedResponse, server, key, stationName, show);
                                  goodSound.play();
                                  int totalTickets = countTickets();
                                  showMessage(String.format(getString(R.string.ready_to_scan_with_status), currentSession.showName,
                                        currentSession.stationName, totalTickets, currentSession.scans.size()));
                              }
                          } catch (Exception x) {
                              // Parse failures show a message without the bad sound and keep the
                              // old session.
                              showMessage(getString(R.string.init_unexpected_server_response) + x.getMessage());
                          }
                      }

                      @Override
                      public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                          // Failures keep any existing session, and the server's body is shown
                          // when one came back.
                          try {
                              if (responseBody != null) {
                                  showMessage(String.format(getString(R.string.init_connection_failed),
                                        new String(responseBody, "UTF-8")));
                              } else {
                                  showMessage(getString(R.string.init_server_not_reached));
                              }
                          } catch (UnsupportedEncodingException x) {
                              showMessage(getString(R.string.init_unknown_connection_failure));
                          }
                      }
                  });
        } catch (UnsupportedEncodingException x) {
            // this can happen when the string cannot be converted to an entity, because of an unspecified character encoding
            showMessage(getString(R.string.init_invalid_server_settings));
            x.printStackTrace();
        }
    }

    /**
     * Sums the ticket counts of sales for the session's show with status "betaald"; returns 0
     * before initialization.
     */
    private int countTickets() {
        int result = 0;
        if (currentSession == null) {
            result = 0;
        } else {
            for (Sale sale : currentSession.sales) {
                if (sale.show == currentSession.show && sale.status.equals("betaald")) {
                    result += sale.count;
                }
            }
        }
        return result;
    }
}
