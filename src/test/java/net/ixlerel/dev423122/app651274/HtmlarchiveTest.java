/*
 * Drives the two HTML-archive activities under Robolectric and plays the WebView engine's part by
 * calling the WebViewClient each activity installed on its view. The results are read back from
 * what the WebView shadow records: the last loaded URL, reload and goBack counts, and whether
 * destroy was called. The tests cover launching from MainActivity's list, which asset page each
 * screen loads, how tel, mailto, sms, smsto, market and intent links are turned into intents or
 * toasts, and Refresh with its progress view. They also cover back handling, renderer loss,
 * main-page errors with a Retry dialog, and Up navigation. Every test builds its own activity, and
 * started() takes started intents off the application's queue one at a time.
 */
package net.ixlerel.dev423122.app651274;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The two HTML-archive screens, run for real: the WebView's side is played through its client. */
@RunWith(RobolectricTestRunner.class)
public class HtmlarchiveTest {
    /**
     * ID is used both as the activity's class name and as its asset folder, so START and PAGE2 are
     * the file URLs that screen is expected to load into its view.
     */
    private static final String ID = "Htmlarchive_1585800445_ea8f9e895b";
    private static final String START = "file:///android_asset/" + ID + "/index.html";
    private static final String PAGE2 = "file:///android_asset/" + ID + "/page2.html";

    private static Htmlarchive_1585800445_ea8f9e895b open(final Intent intent) {
        // setup() runs the activity up to resumed, so the start page has already been handed to
        // the WebView before a test inspects it; the tests pass null when they only need the
        // screen's default page.
        return Robolectric.buildActivity(Htmlarchive_1585800445_ea8f9e895b.class, intent).setup().get();
    }

    private static WebViewClient client(final WebView webView) {
        // This is the client the activity set on the view, as recorded by the shadow; calling its
        // callbacks stands in for the page engine reporting navigation, errors and loads.
        return shadowOf(webView).getWebViewClient();
    }

    /** The started activity's intent, or null when none was started. */
    private static Intent started() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next one,
        // and a null result right after an action proves that the action started nothing.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void launcherItemOpensTheScreenAtItsArchiveStartPage() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = main.findViewById(R.id.list);
        // Without a measure and layout pass the RecyclerView has no child views; the fixed
        // 1080x1920 frame makes the rows exist so they can be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // The title's index is used as a child index, which only holds while the rows are laid out
        // in adapter order from the top.
        final int position = main.titles.indexOf("Archive 1");
        ((TextView) list.getChildAt(position)).performClick();
        final Intent intent = started();
        assertEquals(Htmlarchive_1585800445_ea8f9e895b.class.getName(), intent.getComponent().getClassName());

        // The screen is opened with the exact intent the launcher sent, so the title and start URL
        // checked below are the ones a user would get.
        final Htmlarchive_1585800445_ea8f9e895b activity = open(intent);
        assertEquals("Archive 1", activity.getTitle().toString());
        assertEquals(START, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void eachScreenShowsItsOwnArchiveWhoseStartPageHasEveryLinkKind() throws Exception {
        final Activity second = Robolectric.buildActivity(Htmlarchive_1585808148_0cc6c810be.class).setup().get();
        final WebView webView = second.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/Htmlarchive_1585808148_0cc6c810be/index.html", shadowOf(webView).getLastLoadedUrl());

        for (String archive : new String[] {ID, "Htmlarchive_1585808148_0cc6c810be"}) {
            final InputStream in = second.getAssets().open(archive + "/index.html");
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // asset as one string.
            final String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            in.close();
            for (String link : new String[] {"href=\"page2.html\"", "href=\"tel:", "href=\"mailto:", "href=\"sms:", "href=\"market:"}) {
                assertTrue(archive + " " + link, page.contains(link));
            }
            // Opening page2.html throws if that asset is absent, so every archive must ship the
            // page its index links to.
            second.getAssets().open(archive + "/page2.html").close();
        }
    }

    @Test
    public void archiveLinkLoadsInTheWebViewAndIsReplayedAfterBlank() {
        final Htmlarchive_1585800445_ea8f9e895b activity = open(null);
        final WebView webView = activity.webView;
        // Returning false leaves an archive page to the WebView itself, and no intent is started
        // for it.
        assertFalse(client(webView).shouldOverrideUrlLoading(webView, PAGE2));
        assertNull(started());

        // A navigation to about:blank is not loaded: the last target comes back instead.
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, "about:blank"));
        // The client did not load PAGE2 on the first call, so this load of PAGE2 is the replay of
        // the remembered target.
        assertEquals(PAGE2, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void navigationPageExtraWinsOverSavedState() {
        // The extra's value is a path under the archive folder; it is joined to it, so
        // "/page2.html" becomes PAGE2.
        final Intent intent = new Intent().putExtra("net.ixlerel.dev423122.app651274.NAVIGATION_PAGE", "/page2.html");
        final Bundle saved = new Bundle();
        saved.putString("any", "state");
        final ActivityController<Htmlarchive_1585800445_ea8f9e895b> controller =
                Robolectric.buildActivity(Htmlarchive_1585800445_ea8f9e895b.class, intent).setup(saved);
        // A non-null saved state is passed, yet PAGE2 is what gets loaded, so the extra decides
        // the page even on a restore.
        assertEquals(PAGE2, shadowOf(controller.get().webView).getLastLoadedUrl());
    }

    @Test
    public void phoneMailSmsAndStoreLinksGoToTheirApps() {
        final Htmlarchive_1585800445_ea8f9e895b activity = open(null);
        final WebView webView = activity.webView;
        // Each row holds the clicked link, the expected action and the expected data. The tel row
        // shows separators being dropped: "+1-555-0100" is dialled as "+15550100". sms opens with
        // ACTION_VIEW, while smsto uses ACTION_SENDTO.
        final String[][] cases = {
                {"tel:+1-555-0100", Intent.ACTION_DIAL, "tel:+15550100"},
                {"mailto:hello@example.com", Intent.ACTION_VIEW, "mailto:hello@example.com"},
                {"sms:+15550100", Intent.ACTION_VIEW, "sms:+15550100"},
                {"smsto:+15550100", Intent.ACTION_SENDTO, "smsto:+15550100"},
                {"market://details?id=net.ixlerel.dev423122.app651274", Intent.ACTION_VIEW, "market://details?id=net.ixlerel.dev423122.app651274"}};
        for (String[] c : cases) {
            assertTrue(c[0], client(webView).shouldOverrideUrlLoading(webView, c[0]));
            final Intent intent = started();
            assertEquals(c[0], c[1], intent.getAction());
            assertEquals(c[0], Uri.parse(c[2]), intent.getData());
        }
        // None of these links reaches the view: it still shows the start page.
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linkNoAppTakesShowsItsMessage() {
        final Htmlarchive_1585800445_ea8f9e895b activity = open(null);
        final WebView webView = activity.webView;
        // With checkActivities on, starting an intent that nothing resolves throws, so every link
        // below finds no app and must end in a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        final String[][] cases = {
                {"tel:5550100", "No phone app is available to dial this number"},
                {"mailto:hello@example.com", "No e-mail app is set up on this device"},
                {"sms:5550100", "No app found to open this link"},
                {"market://details?id=x", "No store app found to open this link"},
                {"intent://scan/#Intent;scheme=zxing;end", "Unable to open intent://scan/"}};
        for (String[] c : cases) {
            assertTrue(c[0], client(webView).shouldOverrideUrlLoading(webView, c[0]));
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void refreshReloadsTheLastStartedPageNotTheBlankPlaceholder() {
        final Htmlarchive_1585800445_ea8f9e895b activity = open(null);
        final WebView webView = activity.webView;
        // Before any page has started, Refresh reloads whatever the view holds.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // The first refresh made exactly one reload call.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // Two starts are reported, START and then about:blank; the client keeps START as the page
        // to refresh and skips the blank one.
        client(webView).onPageStarted(webView, START, null);
        client(webView).onPageStarted(webView, "about:blank", null);
        // This puts the view on about:blank, as an error would, so Refresh has to load START by
        // URL; the reload count stays at 1 to show reload() was not used.
        webView.loadUrl("about:blank");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void refreshItemShowsProgressWhileAPageLoads() {
        final Htmlarchive_1585800445_ea8f9e895b activity = open(null);
        final WebView webView = activity.webView;
        // The refresh item carries an action view, which is expanded on onPageStarted and
        // collapsed on onPageFinished.
        assertTrue(activity.refreshItem.getActionView() != null);
        client(webView).onPageStarted(webView, START, null);
        assertTrue(activity.refreshItem.isActionViewExpanded());
        client(webView).onPageFinished(webView, START);
        assertFalse(activity.refreshItem.isActionViewExpanded());
    }

    @Test
    public void backGoesBackInHistoryThenLeaves() {
        final Htmlarchive_1585800445_ea8f9e895b activity = open(null);
        final WebView webView = activity.webView;
        // With two history entries the view can go back once; after that goBack the shadow has no
        // earlier entry, so the second Back finishes the screen and the goBack count stays 1.
        shadowOf(webView).pushEntryToHistory(START);
        shadowOf(webView).pushEntryToHistory(PAGE2);
        pressBack(activity);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        pressBack(activity);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    private static void pressBack(final Activity activity) {
        // Back is sent as a down and an up event, as a real key press is; the platform's default
        // back handling runs on the up event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backAfterTheRendererIsGoneLeavesWithoutCrashing() {
        // Both screens are checked, since each has its own activity class.
        for (Class<? extends Activity> screen : new Class[] {Htmlarchive_1585800445_ea8f9e895b.class, Htmlarchive_1585808148_0cc6c810be.class}) {
            final Activity activity = Robolectric.buildActivity(screen).setup().get();
            final WebView webView = activity.findViewById(R.id.webView1);
            webView.loadUrl("file:///android_asset/x.html");
            // Returning true tells the engine the renderer's loss was handled. The view is
            // destroyed, and the next Back must finish the screen without using it.
            assertTrue(client(webView).onRenderProcessGone(webView, null));
            assertTrue(shadowOf(webView).wasDestroyCalled());
            pressBack(activity);
            assertTrue(screen.getName(), activity.isFinishing());
        }
    }

    @Test
    public void mainPageFailureBlanksTheViewAndOffersRetry() {
        final ActivityController<Htmlarchive_1585800445_ea8f9e895b> controller =
                Robolectric.buildActivity(Htmlarchive_1585800445_ea8f9e895b.class).setup();
        final WebView webView = controller.get().webView;
        // The started URL becomes the main page against which later errors are compared.
        client(webView).onPageStarted(webView, START, null);

        // A failed part of the page is not the page: nothing happens.
        client(webView).onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "http://example.com/a.png");
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());

        // This failure is for the main page itself, so the view is blanked and a dialog offers
        // Retry.
        client(webView).onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", START);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please check your connection and try again.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The Retry click's work runs on the main looper, so it is idled before START is expected
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());

        // While the screen is paused the view is still blanked, but no dialog comes up.
        controller.pause();
        client(webView).onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", START);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        // Only the first dialog was ever shown; the paused error added none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void upGoesToTheLauncherWhenItIsReachable() {
        final Htmlarchive_1585800445_ea8f9e895b activity = open(null);
        final ActionBar actionBar = activity.getSupportActionBar();
        // The Up arrow is enabled; clicking it starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP
        // and finishes this screen.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        final Intent intent = started();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }
}
