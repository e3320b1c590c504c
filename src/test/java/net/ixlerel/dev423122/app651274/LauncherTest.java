/*
 * Tests MainActivity's grid launcher under Robolectric. Each list row starts its screen, and the
 * store row opens a market link that falls back to a web link when no store app can take it. The
 * column count follows the screen's size class and orientation, the adapter is released when the
 * activity is destroyed, and Glide finds exactly one module in the manifest. list() lays the
 * RecyclerView out so that its rows exist as child views, and item() finds a row by its visible
 * text.
 */
package net.ixlerel.dev423122.app651274;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private static RecyclerView list(final MainActivity activity, final int width) {
        final RecyclerView list = activity.findViewById(R.id.list);
        // RecyclerView only creates its child rows during layout; the 1920 height is tall enough
        // here for every row to be laid out.
        list.measure(0, 0);
        list.layout(0, 0, width, 1920);
        return list;
    }

    private static TextView item(final RecyclerView list, final String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are matched by exact text, and an AssertionError is thrown when no laid-out row
            // shows that title.
            if (((TextView) list.getChildAt(i)).getText().toString().equals(title)) {
                return (TextView) list.getChildAt(i);
            }
        }
        throw new AssertionError("not listed: " + title);
    }

    @Test
    public void eachScreenItemOpensItsScreen() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = list(activity, 1080);
        final Object[][] screens = {
                {R.string.Audioplayer_1585643525_9fba73a653_activity_title, Audioplayer_1585643525_9fba73a653.class},
                {R.string.Audioplayer_1585653954_1b69cbac22_activity_title, Audioplayer_1585653954_1b69cbac22.class},
                {R.string.Audioplayer_1585654187_7a2a495d99_activity_title, Audioplayer_1585654187_7a2a495d99.class},
                {R.string.Audioplayer_1585658161_fb58266a46_activity_title, Audioplayer_1585658161_fb58266a46.class},
                {R.string.Htmlarchive_1585800445_ea8f9e895b_activity_title, Htmlarchive_1585800445_ea8f9e895b.class},
                {R.string.Htmlarchive_1585808148_0cc6c810be_activity_title, Htmlarchive_1585808148_0cc6c810be.class}};
        // The adapter has one row more than there are screens: the store row, tested on its own
        // below.
        assertEquals(screens.length + 1, list.getAdapter().getItemCount());
        for (Object[] screen : screens) {
            item(list, activity.getString((Integer) screen[0])).performClick();
            // Each click queues one intent, which is read back in the same pass, so each title
            // stays paired with its class.
            assertEquals(((Class<?>) screen[1]).getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void storeItemOpensThePlayStoreLink() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        item(list(activity, 1080), activity.getString(R.string.Googleplay_1585658687_6e58be5944_activity_title)).performClick();

        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=net.ixlerel.dev423122.app651274", started.getDataString());
    }

    @Test
    public void storeLinkFallsBackToTheWebWhenNoStoreAppHandlesIt() {
        final Application app = RuntimeEnvironment.getApplication();
        // With checkActivities on, an intent that nothing resolves throws on start. Only the web
        // URL is registered, so the market link fails and runIntent has to start the fallback.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/apps/details?id=net.ixlerel.dev423122.app651274")),
                new android.content.pm.ResolveInfo());

        // runIntent is called with the application as its context, without any activity.
        new Googleplay_1585658687_6e58be5944().runIntent(app);

        assertEquals("http://play.google.com/store/apps/details?id=net.ixlerel.dev423122.app651274",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void largeScreenInLandscapePicksColumnsNearThePortraitWidth() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Work posted to the main looper is run before the list width and span count are read.
        shadowOf(Looper.getMainLooper()).idle();

        // 1280 px wide against a portrait width of 800: two columns of 640 come closest.
        final RecyclerView list = activity.findViewById(R.id.list);
        assertEquals(1280, list.getWidth());
        // At mdpi one dp is one pixel, so the 1280dp width gives the list its 1280 px.
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-normal-land-mdpi")
    public void normalScreenKeepsOneColumn() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The dimensions match the landscape test above, but the normal size class gives one
        // column.
        assertEquals(1, ((GridLayoutManager) ((RecyclerView) activity.findViewById(R.id.list)).getLayoutManager()).getSpanCount());
    }

    @Test
    public void listReleasesItsAdapterWhenTheScreenCloses() {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final RecyclerView list = list(controller.get(), 1080);
        assertTrue(list.getAdapter().getItemCount() > 0);

        // The activity is driven all the way to destroy; afterwards the list has no adapter and no
        // children, so the activity detaches the adapter on its way out.
        controller.pause().stop().destroy();

        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void glideFindsTheModuleInTheManifest() {
        // ManifestParser reads the GlideModule entries declared in the manifest; exactly one must
        // be found, and it must be GlideConfiguration.
        final List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
