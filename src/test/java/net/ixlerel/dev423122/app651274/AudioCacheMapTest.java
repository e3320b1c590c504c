/*
 * Robolectric tests that use AudioCacheMap on its own in the app's files directory. They cover
 * eviction and its delete callback, a save and load round trip, a cancelled save, the two kinds of
 * load failure, and local path creation. Each save and load gets a fresh CacheTaskImpl; one
 * cancelled beforehand shows how save handles cancellation.
 */
package net.ixlerel.dev423122.app651274;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The map's rules: eviction, the status callback, and its file. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void evictionDropsTheOldestFreeItemAndItsFileButNeverPinnedOrBusyOnes() throws IOException {
        final List<String> deleted = new ArrayList<>();
        // The callback joins key, file name and success into one string, so one assert checks all
        // three.
        final AudioCacheMap map = new AudioCacheMap(3, (key, fileName, success) -> deleted.add(key + " " + fileName + " " + success));
        final File file = new File(app.getFilesDir(), "old.mp3");
        // An empty real file, so that eviction has something to delete and its removal can be
        // checked.
        new FileOutputStream(file).close();
        map.setPinned("pinned", true);
        map.setState("busy", CacheItem.State.DOWNLOADING);
        map.setPath("old", file.getPath());
        map.setDownloaded("old", true);

        // These two push the map past 3. Only old, the one item that is neither pinned nor busy,
        // is dropped, and the four others are expected to stay.
        map.setState("new", CacheItem.State.QUEUED);
        map.setState("newer", CacheItem.State.READY);

        assertEquals("[old " + file.getPath() + " true]", deleted.toString());
        assertFalse(file.exists());
        assertFalse(map.contains("old"));
        assertTrue(map.contains("pinned") && map.contains("busy") && map.contains("new") && map.contains("newer"));
    }

    @Test
    public void saveThenLoadGivesBackEveryFieldWithoutCallbacks() throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        map.setPath("a", "/data/audio_cache/a_1.mp3");
        map.setSizeAndState("a", 1234, CacheItem.State.DOWNLOADED);
        map.setDownloaded("a", true);
        map.setPinned("a", true);
        map.setState("b", CacheItem.State.ERROR);
        map.save(app, "round.dat", new CacheTaskImpl());

        final List<String> statuses = new ArrayList<>();
        // A count of 1 with two saved items: the asserts expect load to keep both, and the status
        // callback set next must not be called while loading.
        final AudioCacheMap loaded = new AudioCacheMap(1, null);
        loaded.statusCallback = (key, status) -> statuses.add(key);
        loaded.load(app, "round.dat", new CacheTaskImpl());

        final CacheItem a = loaded.getItem("a");
        // fileName is the last part of the saved path, a_1.mp3 here; the other fields come back as
        // they were set.
        assertEquals("/data/audio_cache/a_1.mp3 a_1.mp3 1234 DOWNLOADED true true",
                a.path + " " + a.fileName + " " + a.size + " " + a.state + " " + a.downloaded + " " + a.pinned);
        assertEquals(CacheItem.State.ERROR, loaded.getState("b"));
        assertEquals("", loaded.getAlternatePath("b"));
        assertTrue(statuses.isEmpty());
    }

    @Test
    public void cancelledSaveLeavesTheOldFileAsItWas() throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        map.setState("a", CacheItem.State.READY);
        map.save(app, "kept.dat", new CacheTaskImpl());
        // b exists only in memory: the cancelled save must neither write it nor leave its .tmp
        // file.
        map.setState("b", CacheItem.State.READY);
        final CacheTask cancelled = new CacheTaskImpl();
        cancelled.cancel();

        map.save(app, "kept.dat", cancelled);

        final AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(app, "kept.dat", new CacheTaskImpl());
        assertTrue(loaded.contains("a"));
        assertFalse(loaded.contains("b"));
        assertFalse(app.getFileStreamPath("kept.dat.tmp").exists());
    }

    @Test
    public void loadTellsAMissingFileFromABrokenOne() throws IOException {
        try {
            new AudioCacheMap().load(app, "missing.dat", new CacheTaskImpl());
            fail();
        } catch (FileNotFoundException expected) {
        }
        final FileOutputStream out = app.openFileOutput("broken.dat", Context.MODE_PRIVATE);
        out.write("not a cache".getBytes("UTF-8"));
        out.close();
        try {
            new AudioCacheMap().load(app, "broken.dat", new CacheTaskImpl());
            fail();
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException because it is a subclass; a
            // broken file reported as missing fails the test.
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void aBareFileNameResolvesInTheCacheDirectory() {
        // Runs first, so that createLocalPath builds its path in the cache directory.
        AudioCacheMap.initDirectory(app);
        final AudioCacheMap map = new AudioCacheMap();
        final String path = map.createLocalPath("http://example.com/music/Track%201.mp3");
        map.setPath("http://example.com/music/Track%201.mp3", path);

        assertEquals(path, map.getPath(map.getItem("http://example.com/music/Track%201.mp3").fileName));
        // Two URLs with the same file name get different local paths, and an unknown key gives "".
        assertTrue(path.endsWith(".mp3") && !path.equals(map.createLocalPath("http://example.com/other/Track%201.mp3")));
        assertEquals("", map.getPath("http://example.com/unknown.mp3"));
    }
}
