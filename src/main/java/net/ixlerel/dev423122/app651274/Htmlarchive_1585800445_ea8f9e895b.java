/*
 * Hosts a WebView that shows bundled HTML pages or a configured start URL in a toolbar activity
 * with a banner ad. onCreate configures the WebView and installs two clients. The chrome client
 * handles storage quota and location prompts. The view client tracks the current URL, drives the
 * refresh item's animation and sends tel, sms, mailto, geo, market, vnd.youtube and intent links
 * to other apps. The fields currentUrl, loading, resumed and lastUrl are shared by the clients,
 * the lifecycle callbacks and the menu. Location prompts wait in fields until the permission
 * result for request code 1 arrives.
 */
package net.ixlerel.dev423122.app651274;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Htmlarchive_1585800445_ea8f9e895b extends AndromoActivity {

    WebView webView;
    /**
     * Last URL a page started loading, excluding about:blank. Used by Refresh and Retry, and by
     * handleLoadError to tell a main-page failure from a failed sub-resource.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause. handleLoadError builds its retry dialog only while this
     * is true.
     */
    private boolean resumed;

    int appNameIndex = -1;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int state = -1;

    /**
     * When true, sms and smsto links skip launchExternal and fall into handleUrl's general
     * external branch, which also sends other non-web URIs to a browser. It starts as false.
     */
    private boolean externalHandling = false;
    /**
     * True from onPageStarted until onPageFinished. onCreateOptionsMenu reads it to start the
     * refresh animation if the menu appears mid-load.
     */
    private boolean loading = false;

    /**
     * Null until onCreateOptionsMenu runs, so the animation helpers check for null first.
     */
    MenuItem refreshItem;
    /**
     * Gates both the WebView geolocation setting in onCreate and whether location prompts can be
     * granted. With false, every prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * A pending WebView location prompt is parked in geoCallback and geoOrigin by the chrome
     * client. onRequestPermissionsResult answers it and clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Both permissions are requested together, and the prompt counts as granted only if every
     * returned entry is granted.
     */
    private static String LOCATION_PERMISSIONS[] = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The static checker is shared by all instances of this activity and is asked with the
        // "material" tag.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Htmlarchive_1585800445_ea8f9e895b_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The app name index is looked up only while it still holds the -1 sentinel.
        if (appNameIndex == -1) {
            appNameIndex = AppInfo.getAppNameIndex(this);
        }

        setToolbarTitle(R.string.Htmlarchive_1585800445_ea8f9e895b_activity_title);

        //noinspection deprecation
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie acceptance exist only from API 21, so older
        // devices keep the WebView defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        //noinspection deprecation
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Every zoom-related setting follows zoomEnabled, while the on-screen zoom buttons stay
        // hidden, so only pinch zoom is offered.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // The WebView saves no downloads. The URL goes to any app registered for its MIME type,
        // and a browser is the fallback when no app matches.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String page = "";
        Intent intent = getIntent();
        if (intent != null)
            page = intent.getStringExtra("net.ixlerel.dev423122.app651274.NAVIGATION_PAGE");
        // getStringExtra returns null when the extra is absent, so null and empty are treated
        // alike.
        if (page == null || page.equals("")) {
            if (savedInstanceState != null) // restore
                webView.restoreState(savedInstanceState);
            else
            {
                webView.loadUrl(getString(R.string.Htmlarchive_1585800445_ea8f9e895b_webview_content));
            }
        }
        else
        {
            webView.loadUrl("file:///android_asset/Htmlarchive_1585800445_ea8f9e895b".concat(page));
        }

        // onDelayedAdLoad repeats this same banner load into the same container.
        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdConfig.Type.BANNER);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the state of the WebView
        if (webView != null)
            webView.saveState(outState);
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request code 1 is the one the location prompt uses. It is answered here only while a
        // prompt is pending; otherwise the superclass gets it. An empty grantResults counts as
        // denied. Example: {GRANTED, DENIED} stops the loop at the second entry and denies.
        switch (requestCode) {
            case 1: {
                boolean granted = false;
                if (geoCallback != null && geoOrigin != null) {
                    if (grantResults.length > 0) {
                        granted = true;
                        for (int grant : grantResults) {
                            if (grant != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    }
                    // The final false tells the WebView not to retain the decision, so the origin
                    // is asked again on its next request.
                    geoCallback.invoke(geoOrigin, granted, false);
                    // Nulling both fields marks that no prompt is pending, so a later result with
                    // code 1 falls through to the superclass.
                    geoCallback = null;
                    geoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists this does
     * nothing, and onCreateOptionsMenu catches up using loading.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    final class ArchiveChromeClient extends WebChromeClient {

        public void onExceededDatabaseQuota(
                String url,
                String databaseIdentifier,
                long currentQuota,
                long estimatedSize,
                long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Each request is granted twice the estimated size, whatever is already used. Example:
            // an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                                  GeolocationPermissions.Callback callback) {
            // Without the flag, every origin is refused. With it, an origin is allowed at once
            // when both permissions are already held. Otherwise the callback and origin are stored
            // and a runtime request follows, preceded by a rationale dialog when the system asks
            // for one.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Htmlarchive_1585800445_ea8f9e895b.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(Htmlarchive_1585800445_ea8f9e895b.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    geoCallback = callback;
                    geoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1585800445_ea8f9e895b.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1585800445_ea8f9e895b.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String rationaleMessage = getString(R.string.location_permission_request);
                        // OK continues to the permission request, whose answer arrives in
                        // onRequestPermissionsResult. Cancel, or dismissing the dialog, denies the
                        // stored origin directly.
                        DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Htmlarchive_1585800445_ea8f9e895b.this,
                                                LOCATION_PERMISSIONS,
                                                1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Htmlarchive_1585800445_ea8f9e895b.this);
                        builder.setMessage(rationaleMessage)
                                .setPositiveButton(android.R.string.ok, actionListener)
                                .setNegativeButton(android.R.string.cancel, actionListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                    else {
                        // No rationale is needed, so the request goes out directly, with the same
                        // code 1 that onRequestPermissionsResult checks.
                        ActivityCompat.requestPermissions(Htmlarchive_1585800445_ea8f9e895b.this,
                                LOCATION_PERMISSIONS,
                                1);
                    }
                }
                else
                    callback.invoke(origin, true, false);
            }
            else
                callback.invoke(origin, false, false);
        }

    }

    /**
     * lastUrl holds the latest URL that was handed to another app or allowed to load. handleUrl
     * replays it when the view is sent to about:blank.
     */
    final class ArchiveWebViewClient extends WebViewClient {
        String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true reports the crash as handled, so the dead WebView is destroyed.
            // webView is nulled so the save, key, menu and reflection code skip it afterwards.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is what handleLoadError loads over a failed page. Skipping it keeps
            // currentUrl on the failed URL, so Retry and Refresh fetch that page rather than the
            // blank one.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            //noinspection deprecation
            CookieSyncManager.getInstance().sync();
            // Clearing history once about:blank finishes leaves no back entries, so onKeyDown
            // passes Back on to the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * Reacts only when failingUrl equals currentUrl, the main page; failures of sub-resources
         * with other URLs are ignored. The page is replaced with about:blank. A retry dialog
         * follows only while the activity is resumed and not finishing.
         */
        private void handleLoadError(final WebView webView, final String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                webView.loadUrl("about:blank");

                if (!resumed || isFinishing())
                    return;

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Htmlarchive_1585800445_ea8f9e895b.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // currentUrl still holds the failed URL here, because onPageStarted does
                        // not record about:blank.
                        if (currentUrl != null)
                            webView.loadUrl(currentUrl);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }
        }

        /**
         * Both error overloads route into handleLoadError, compared by the failing URL string.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed without loading anything.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        /**
         * Records the target as lastUrl, then starts an activity for the action. If none can take
         * it, the message is shown when non-zero. Callers ignore the result and still report the
         * link as handled.
         */
        private boolean launchIntent(String action, Uri uri, int message) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (message != 0)
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Builds the message intent from the URI and its original scheme, and shows a generic
         * toast if no activity can be started.
         */
        private boolean launchExternal(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createSmsIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Decides by scheme whether a link leaves the WebView. Intent URIs, tel, mailto, geo,
         * market, vnd.youtube and (unless externalHandling) sms or smsto go to other apps and
         * return true. With externalHandling, other non-web URIs go to a browser. about:blank
         * replays lastUrl. Anything else loads in place and becomes lastUrl.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlStr = uri.toString();

            if (UriUtils.isIntentUri(uri)) {
                if (!IntentUtils.openIntentUri(Htmlarchive_1585800445_ea8f9e895b.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.getDisplayName(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                // lastUrl is set even when opening failed, so a later about:blank dispatches the
                // intent again.
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the normalised number but does not place the
                // call.
                Uri telNumber = UriNormalizer.normalize(UriUtils.normalizePhoneUri(uri), 5432);
                launchIntent(Intent.ACTION_DIAL, telNumber, R.string.dialer_not_available);
                return true;
            }
            else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))){
                Uri smsUri = UriNormalizer.normalize(uri, 5432);
                launchExternal(smsUri, scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                Uri normUri = UriNormalizer.normalize(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, normUri, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                Uri normUri = UriNormalizer.normalize(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, normUri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                Uri normUri = UriNormalizer.normalize(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, normUri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                Uri normUri = UriNormalizer.normalize(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, normUri, R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalHandling) {
                Uri normUri = null;
                String normUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = urlStr;
                        return false;
                    }
                    normUri = UriNormalizer.normalizeForBrowser(uri);
                    normUrl = normUri.toString();
                    try {
                        IntentUtils.openInBrowser(view.getContext(), normUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = normUrl;
                    return true;
                }
                catch (Exception ignored) {
                }
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.shortenDisplayName(UriUtils.getDisplayName(uri))),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = urlStr;
                }
                else {
                    if (normUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.getDisplayName(normUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = normUrl;
                    }
                    else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = urlStr;
                    }
                }
                return true;
            }
            // This asset path always loads in place and is not recorded in lastUrl.
            if ("file:///android_asset/webkit/".equals(urlStr))
                return false;
            // Navigation to about:blank is redirected to lastUrl. Schemes that were handed to
            // other apps are dispatched again through handleUrl, and everything else is loaded.
            // Example: after a mailto link, lastUrl is that mailto URI, so the mail app is opened
            // again instead of a blank page showing.
            if ("about:blank".equalsIgnoreCase(urlStr)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean isHandledScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme)
                            )
                        isHandledScheme = true;
                }
                if (isHandledScheme)
                    handleUrl(view, Uri.parse(lastUrl));
                else
                    view.loadUrl(lastUrl);
                return true;
            }
            lastUrl = urlStr;
            return false;
        }

    }

    /**
     * Back walks the WebView history first. It reaches the activity only when no earlier page
     * exists or the view was destroyed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();  // Always call the superclass method first
    }

    // Calls the named no-argument WebView method via reflection, ignoring failures
    private void invokeWebView(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();  // Always call the superclass method first
        // Pausing the WebView and stopping cookie sync mirror onResume. Clearing resumed stops
        // handleLoadError from showing dialogs while hidden.
        invokeWebView("onPause");
        //noinspection deprecation
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first
        // Setting resumed re-enables the retry dialog in handleLoadError.
        invokeWebView("onResume");
        //noinspection deprecation
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is kept for the animation helpers. If a page is already loading when the menu
        // appears, the animation starts now.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
            startRefreshAnimation();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Refresh loads currentUrl rather than calling reload(). After an error has
                    // replaced the page with about:blank, this fetches the failed page again.
                    // reload() is used only before any page has started.
                    if (currentUrl != null)
                        webView.loadUrl(currentUrl);
                    else
                        webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs the superclass handling, then repeats the onCreate banner load into the same container.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdConfig.Type.BANNER);
    }

}
