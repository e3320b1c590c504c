/*
 * Tests the playlist code under Robolectric, so Context, resources, Parcel and private file
 * storage all work on the JVM. The tests build a playlist from resource arrays, move through it
 * under each advance and repeat mode, and copy an audio item through a Parcel. They also expand a
 * remote list fetched from a local HTTP server, and load a truncated saved file. The first two
 * tests share soundsPlaylist, but each builds its own playlist, so no index or repeat state
 * carries from one test to the next.
 */
package net.ixlerel.dev423122.app651274;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a three-track playlist from four parallel arrays (files, titles, descriptions,
     * types); both tests that use it rely on this id and on the track order Beep, Chime, Buzz.
     */
    static Playlist soundsPlaylist(final Context context) {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.playlistId = "test/playlist_1";
        builder.activityClassName = "TestScreen";
        // fromFilesArray returns the builder, so build() can be chained on its result.
        return builder.fromFilesArray(context, R.array.Audioplayer_1585643525_9fba73a653_track_files, R.array.Audioplayer_1585643525_9fba73a653_track_titles,
                R.array.Audioplayer_1585643525_9fba73a653_track_descriptions, R.array.Audioplayer_1585643525_9fba73a653_track_types).build();
    }

    @Test
    public void aPlaylistBuiltFromArraysHasItsTracksInOrder() {
        final Context context = RuntimeEnvironment.getApplication();
        final Playlist playlist = soundsPlaylist(context);

        assertEquals("test/playlist_1", playlist.id);
        assertEquals(3, playlist.size());
        // A new playlist starts at -1, meaning no track is selected yet.
        assertEquals(-1, playlist.getCurrentIndex());
        final String[] uris = {"Audioplayer_1585643525_9fba73a653/beep.wav", "Audioplayer_1585643525_9fba73a653/chime.wav", "Audioplayer_1585643525_9fba73a653/buzz.wav"};
        final String[] titles = {"Beep", "Chime", "Buzz"};
        for (int i = 0; i < uris.length; i++) {
            assertEquals(uris[i], playlist.getUri(i));
            assertEquals(titles[i], playlist.getItem(i).title);
            assertTrue(playlist.getItem(i).isAsset());
        }
        assertEquals("A low hum", playlist.getItem(2).description);
        // An index one past the end gives null rather than throwing.
        assertNull(playlist.getItem(3));
        // All three entries here are assets, and isExpandable reports false for these arrays.
        assertFalse(Playlist.isExpandable(context, R.array.Audioplayer_1585643525_9fba73a653_track_types, R.array.Audioplayer_1585643525_9fba73a653_track_files));
    }

    @Test
    public void nextAndPreviousFollowTheAdvanceAndRepeatModes() {
        final Playlist playlist = soundsPlaylist(RuntimeEnvironment.getApplication());
        // From -1, a manual next moves to index 0 and returns true.
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        // At the last index with repeat off, neither mode moves on: next returns false and the
        // index stays at 2.
        assertFalse(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertFalse(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        // With ONE_TRACK, an automatic advance replays the same index and returns true, while a
        // manual next still refuses to go past the end.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceMode.MANUAL));

        // ALL_TRACKS wraps both ways: an automatic next from 2 goes to 0, and previous from 0 goes
        // back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        // With repeat off again, previous at index 0 stays at 0 instead of wrapping.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void anAudioItemSurvivesAParcelAndTheEmptyItemMatchesNothing() {
        // Artist and genre are set after construction, so the round trip also covers fields the
        // constructor does not take.
        final AudioItem item = new AudioItem("http://127.0.0.1/a.mp3", "A", "d", TrackType.REMOTE);
        item.artist = "Artist";
        item.genre = "Genre";
        final Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the first written byte, not from the
        // end of the data.
        parcel.setDataPosition(0);
        final AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertTrue(copy.isSameAs(item));
        assertEquals("Artist", copy.artist);
        assertEquals("Genre", copy.genre);
        assertTrue(copy.isRemote() && copy.hasLink() && !copy.type.isLiveStream());
        // The empty item matches nothing, not even another empty item, while areSame counts two
        // nulls as the same and a null and an item as different.
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
        assertFalse(AudioItem.areSame(item, null));
        assertTrue(AudioItem.areSame(null, null));
    }

    @Test
    public void theExpanderFetchesARemoteListInPlaceAndStopsWhenCancelled() throws IOException {
        final AtomicInteger requests = new AtomicInteger();
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                // Only /list.m3u gets a 200 with an extended M3U body of two entries; any other
                // path gets a 404, where -1 means no response body.
                final boolean found = exchange.getRequestURI().getPath().equals("/list.m3u");
                // The first entry has a 120 second duration and the second has -1, which the test
                // below expects to become a live stream.
                final byte[] body = ("#EXTM3U\n#EXTINF:120,Song one\nhttp://127.0.0.1/one.mp3\n"
                        + "#EXTINF:-1,Radio\nhttp://127.0.0.1/radio\n").getBytes("UTF-8");
                exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
                if (found) {
                    final OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
        try {
            final String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The middle entry has type "playlist" and points at the server, with an asset on each
            // side whose place the test checks.
            final String[] files = {"Audioplayer_1585643525_9fba73a653/beep.wav", base + "/list.m3u", "Audioplayer_1585643525_9fba73a653/buzz.wav"};
            final String[] titles = {"Beep", "List", "Buzz"};
            final String[] descriptions = {"", "From the list", ""};
            final String[] types = {"asset", "playlist", "asset"};

            final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test/playlist_2", "Two");
            assertTrue(expander.isPending());
            // The list entry is replaced in place by its two entries, so three entries become
            // four: Beep, Song one, Radio, Buzz.
            final Playlist playlist = expander.addTracks(files, titles, descriptions, types).build();
            assertEquals(4, playlist.size());
            assertEquals("Audioplayer_1585643525_9fba73a653/beep.wav", playlist.getUri(0));
            assertEquals("Song one", playlist.getItem(1).title);
            assertEquals(TrackType.REMOTE, playlist.getItem(1).type);
            // Entries taken from the list keep the description given to the list entry.
            assertEquals("From the list", playlist.getItem(1).description);
            assertEquals("Radio", playlist.getItem(2).title);
            assertTrue(playlist.getItem(2).type.isLiveStream());
            assertEquals("Audioplayer_1585643525_9fba73a653/buzz.wav", playlist.getUri(3));

            // This path gets a 404, and build then returns null; the count of 2 shows one request
            // per expansion.
            files[1] = base + "/missing.m3u";
            assertNull(new Playlist.PlaylistExpander("test/playlist_2", "Two")
                    .addTracks(files, titles, descriptions, types).build());
            assertEquals(2, requests.get());

            final Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("test/playlist_2", "Two");
            // Cancelling before addTracks makes build return null without a request, so the count
            // stays at 2.
            cancelled.cancel();
            assertNull(cancelled.addTracks(files, titles, descriptions, types).build());
            assertTrue(cancelled.isCancelled());
            assertEquals(2, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aDamagedPlaylistFileFailsToLoadWithoutBeingTakenForAMissingOne() throws IOException {
        final Context context = RuntimeEnvironment.getApplication();
        final OutputStream out = context.openFileOutput("damaged.json", Context.MODE_PRIVATE);
        // Writes JSON that stops partway through its object into the app's private files.
        out.write("{\"timestamp\": 1, \"playlist\": {".getBytes("UTF-8"));
        out.close();

        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "damaged.json");
            // Reaching this line means load returned normally.
            throw new AssertionError("a damaged file loaded");
        } catch (IOException e) {
            // The failure must be an IOException other than FileNotFoundException, so a damaged
            // file is told apart from a missing one, and the loader must record it through
            // hasFailed.
            assertFalse(e instanceof java.io.FileNotFoundException);
            assertTrue(loader.hasFailed());
        }
    }
}
