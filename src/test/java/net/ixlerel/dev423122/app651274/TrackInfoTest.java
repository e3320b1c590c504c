/*
 * Tests the metadata fetch that reads a stream server's status page, and the error path of the
 * service that sets a sound as a ringtone. Both tests write into results, which JUnit creates
 * fresh for each test, and then compare its whole text. fetch starts its own server on each call
 * and stops it once the callback has run. That server answers only /7.html, though the fetch is
 * given the ;stream.mp3 address, so the status page is the only path that can succeed.
 */
package net.ixlerel.dev423122.app651274;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The shared helpers behind the player screens' track info and "set as" actions. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Each fetch callback and each error broadcast appends one line here, in the order it arrives.
     */
    private final List<String> results = new ArrayList<String>();

    /** Runs a metadata fetch for a stream on a local server whose status page is page. */
    private void fetch(final String page) throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                final byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                final OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            final String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            final MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.MetadataFetchCallbacks() {
                @Override
                public void onFetchedMetadata(final String url, final TrackMetadata m) {
                    // Records whether the callback got back the requested URL, then either "none"
                    // or the seven parsed fields joined by commas.
                    results.add(url.equals(stream) + (m == null ? " none" : " " + m.currentListeners + "," + m.status + ","
                            + m.peakListeners + "," + m.maxListeners + "," + m.uniqueListeners + "," + m.bitrate + "," + m.getSongTitle()));
                }
            });
            // get() waits for the background fetch; the callback is then delivered on the main
            // looper, which idle() runs before the server is stopped.
            task.execute(stream).get();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aStreamStatusPageGivesItsFieldsAndAnyOtherPageNone() throws Exception {
        // The song title comes last and keeps its commas.
        fetch("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,9,128,Artist - Song, Live</body></html>");
        // A page without the comma-separated fields, like a page whose numeric field is "forty",
        // yields no metadata.
        fetch("<html><body>Not a stream</body></html>");
        fetch("<html><body>12,1,forty,100,9,128,Song</body></html>");

        // All three callbacks got the requested URL; only the first page, whose title keeps its
        // commas, gave metadata.
        assertEquals("[true 12,1,40,100,9,128,Artist - Song, Live, true none, true none]", results.toString());
    }

    @Test
    public void aSoundThatCannotBeCopiedBroadcastsErrorAndLeavesTheDefault() {
        final Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Keeps only the text after the last dot of the action, so an action ending in
                // ".ERROR" is recorded as "ERROR".
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, new IntentFilter(SetRingtoneService.ERROR));

        final Intent request = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem("missing.wav", "Missing", "", TrackType.ASSET))
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "sounds")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        // Calling onHandleIntent directly runs the service's work on the test thread, so it
        // finishes before the assertions.
        Robolectric.buildIntentService(SetRingtoneService.class, request).create().get().onHandleIntent(request);
        // Runs the broadcast delivery and the toast that the service posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[ERROR]", results.toString());
        assertEquals("Unable to set the notification sound", ShadowToast.getTextOfLatestToast());
        // The failed copy leaves the default notification sound unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
