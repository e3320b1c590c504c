/*
 * Shows a bundled HTML archive from the app's assets in a WebView inside a toolbar activity, with
 * JavaScript, DOM storage, cookies, zoom and optional geolocation. onCreate sets up the WebView
 * and picks the first page: an asset path from the launching intent, then saved state, then a URL
 * from string resources. ArchiveWebViewClient sends each navigation through handleUrl, which
 * passes intent, tel, sms, mailto, geo, market and vnd.youtube links to other apps and lets the
 * WebView load the rest. It also keeps lastUrl and pageLoading up to date, and these drive the
 * refresh menu item and the no-connection dialog. ArchiveChromeClient answers page location
 * prompts, holding the callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult delivers the user's answer under request code 1.
 */
package net.ixlerel.dev423122.app651274;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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
import android.support.v4.view.MenuItemCompat;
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

public class Htmlarchive_1585808148_0cc6c810be extends AndromoActivity {

    int appNameIndex = -1;
    private int requestCode = -1;
    /**
     * When true, URLs that get past the intent and scheme checks in handleUrl go to the
     * external-app branch, and sms links go there too. It starts false and no code in this class
     * changes it.
     */
    private boolean externalSchemeHandling = false;
    /**
     * Set true in onPageStarted and false in onPageFinished. onCreateOptionsMenu reads it so that
     * a menu built during a load still shows the refresh animation.
     */
    private boolean pageLoading = false;
    /**
     * Last URL whose load started, excluding about:blank. Refresh reloads it, and
     * showNoConnectionDialog reacts only to failures of this exact URL.
     */
    private String lastUrl;
    /**
     * Starts false and is never set in this class, so onCreate leaves WebView geolocation off and
     * the prompt handler denies every origin at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for built-in zoom, zoom support, overview mode and wide viewport in onCreate.
     */
    private boolean zoomEnabled = true;
    WebView webView;
    MenuItem refreshItem;
    /**
     * True between onResume and onPause. The error dialog is only shown while it is true.
     */
    private boolean resumed;

    /**
     * Holds a WebView location callback while the permission request is in progress.
     * onRequestPermissionsResult answers it and clears it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both permissions are requested together, and onRequestPermissionsResult grants location only
     * if every result comes back granted.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Htmlarchive_1585808148_0cc6c810be_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // -1 means unset. The app name index is read from AppInfo only when no value was set
        // earlier.
        if (appNameIndex == -1) {
            appNameIndex = AppInfo.getAppNameIndex(this);
        }
        
        setToolbarTitle(R.string.Htmlarchive_1585808148_0cc6c810be_activity_title);

        
        // Must run before any CookieSyncManager.getInstance call in onPause, onResume and
        // onPageFinished, because getInstance throws IllegalStateException if no instance was
        // created.
        CookieSyncManager.createInstance(this);

        // Every settings call below dereferences this view, so the lookup has to come first.
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());

        if (geolocationEnabled) {
            // Enabling the setting here is not enough on its own: ArchiveChromeClient checks the
            // same flag and the runtime permissions before it lets a page read location.
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ArchiveWebViewClient ());
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets page scripts open windows without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so for a package p it becomes
        // /data/data/p/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName()
                + "/databases/");

        // Enable DOM storage (LocalStorage):
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and the third-party cookie switch exist only from API 21 on, hence
        // the version gate.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(
                    WebSettings.PluginState.ON);
        }

        // Pinch zoom follows zoomEnabled, while the next line always hides the on-screen zoom
        // buttons.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);

        // Together with the wide viewport, overview mode opens wide pages zoomed out to fit the
        // screen width.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // A download goes first to an app registered for its URL and MIME type. If none
                // exists, IntentUtils.openInBrowser is tried instead.
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    // This fallback runs only when no activity accepts the VIEW intent for this
                    // URL and MIME type.
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });


        
        // getStringExtra returns null when the extra is absent, so the check below tests for both
        // null and empty.
        String startPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            startPage = intent.getStringExtra("net.ixlerel.dev423122.app651274.NAVIGATION_PAGE");
        }
        
        if (startPage != null && !startPage.equals("")) {
            startPage = "file:///android_asset/Htmlarchive_1585808148_0cc6c810be" + startPage;
            webView.loadUrl(startPage);
        } else {
            if (savedInstanceState != null) {
                // Saved history is restored only when no start page was passed, so an explicit
                // page always wins over a restore.
                webView.restoreState(savedInstanceState);
            } else {
                // With neither an extra nor saved state, the first page is the URL kept in this
                // string resource.
                webView.loadUrl(getString(R.string.Htmlarchive_1585808148_0cc6c810be_webview_content));
            }
        }
                
        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdConfig.Type.BANNER);
    }
    
    @Override 
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Pairs with restoreState in onCreate. The null check is needed because
            // onRenderProcessGone can destroy the WebView and set it to null.
            webView.saveState(outState);
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code, or a result arriving with no pending prompt, goes to the base
        // activity.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean allow = false;
        // An empty result array, as after a cancelled request, counts as denial. Otherwise one
        // denied entry is enough to deny, so fine granted with coarse denied gives allow = false.
        if (grantResults.length > 0) {
            allow = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allow = false;
                    break;
                }
            }
        }
        // Passing false for retain means the decision is not remembered, so the page will prompt
        // again on its next request.
        pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
        // Clearing both fields makes any later result with code 1 fall through to the base
        // activity.
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it. If the
     * method is missing or fails, the exception is swallowed and the call is simply skipped.
     */
    private final void invokeWebViewMethod(String methodName) {
        if (webView == null) return;

        try {
            Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException ite) {
        }
    }
    
    protected final void startRefreshAnimation()
    {
        if (refreshItem != null) {
            // Expanding the refresh item's action view stands for "loading", and onPageFinished
            // collapses it again.
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // let the WebView handle the back button while it has history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            // Back walks the WebView history first. The activity handles back only when there is
            // no page left to return to.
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
      super.onStop();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {        
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        
        // Kept so the load callbacks can start and stop the animation later. It stays null until
        // the menu exists.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        
        // user clicked refresh in options menu
        if (webView != null) {
            // lastUrl is used instead of reload() because after an error the WebView shows
            // about:blank, and reload would only reload that blank page.
            if (lastUrl != null) {
                webView.loadUrl(lastUrl);
            } else {
                webView.reload();
            }
        }
        
        return true;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // Pauses the WebView's own processing through the reflective helper, which does nothing
        // once webView is null.
        invokeWebViewMethod("onPause");
        
        // Cookie syncing stops while the activity is paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
        
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
        
        resumed = true;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        // A delayed ad request puts a banner into the same layout slot that onCreate used.
        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdConfig.Type.BANNER);
    }

    /**
     * Handles page storage quota and geolocation prompts for the WebView.
     */
    final class ArchiveChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url,
                String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // The quota granted is double the size the page asked for, without regard to the
            // current quota. For example, an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!Htmlarchive_1585808148_0cc6c810be.this.geolocationEnabled) {
                // Geolocation disabled for this WebView. Invoke callback denying the page access to location:
                callback.invoke(origin, false, false);
                return;
            }

            // Access is granted at once only if both fine and coarse permissions are already held.
            if ((ContextCompat.checkSelfPermission(Htmlarchive_1585808148_0cc6c810be.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(Htmlarchive_1585808148_0cc6c810be.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                // Location permission is granted. Invoke callback granting the page access to location:
                callback.invoke(origin, true, false);
                return;
            }

            // We don't have a grant to the location permission:

            // save callback and origin for the later call back with the result:
            Htmlarchive_1585808148_0cc6c810be.this.pendingGeoCallback = callback;
            Htmlarchive_1585808148_0cc6c810be.this.pendingGeoOrigin = origin;

            // Both rationale checks return false on the first request and also after the user has
            // chosen not to be asked again. In the second case the request returns a denial
            // without showing a prompt.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1585808148_0cc6c810be.this, Manifest.permission.ACCESS_FINE_LOCATION)
            && !ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1585808148_0cc6c810be.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // No explanation needed, we can request the permission right away.
                ActivityCompat.requestPermissions(Htmlarchive_1585808148_0cc6c810be.this, locationPermissions, 1);
                return;
            }

            // Request a proper location permission to the user with explanation:
            String message = Htmlarchive_1585808148_0cc6c810be.this.getString(R.string.location_permission_request);
            // OK starts the system permission request, whose answer arrives in
            // onRequestPermissionsResult. Cancel denies the page straight away.
            DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_NEGATIVE:
                            Htmlarchive_1585808148_0cc6c810be.this.pendingGeoCallback.invoke(Htmlarchive_1585808148_0cc6c810be.this.pendingGeoOrigin, false, false);
                            break;
                        case Dialog.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Htmlarchive_1585808148_0cc6c810be.this, locationPermissions, 1);
                            break;
                    }
                }
            };
            // Dismissing the dialog with back or an outside tap also denies the page.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel (DialogInterface dialog) {
                    Htmlarchive_1585808148_0cc6c810be.this.pendingGeoCallback.invoke(Htmlarchive_1585808148_0cc6c810be.this.pendingGeoOrigin, false, false);
                }
            };
            new android.support.v7.app.AlertDialog.Builder(Htmlarchive_1585808148_0cc6c810be.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, actionListener)
                    .setNegativeButton(android.R.string.cancel, actionListener)
                    .setOnCancelListener(cancelListener)
                    .create().show();
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it or another app handles it, and
     * turns main-page load failures into a retry dialog.
     */
    final class ArchiveWebViewClient extends WebViewClient {
        /**
         * The last URL either handed to another app or allowed to load. handleUrl uses it to
         * redirect a navigation to about:blank.
         */
        String lastTargetUrl = "";

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The renderer might have crashed, or it might have been killed by the system due to memory pressure.
            if (webView != null) {
                // The destroyed WebView is dropped by setting the field to null. The lifecycle,
                // menu, back-key and save methods all check for null before using it.
                webView.destroy();
                webView = null;
            }
            // Return true if the host application handled the situation that caused the renderer to exit to avoid
            // the default behavior, which is to kill the host process.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            // Both error overloads go through showNoConnectionDialog. It ignores any URL other
            // than lastUrl, so failed subresources never trigger the dialog.
            showNoConnectionDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showNoConnectionDialog(view, request.getUrl().toString());
        }
        
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
          return super.shouldInterceptRequest(view, url);
      }
      
      @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed with true, so the WebView does not navigate.
            if (url == null || url.equals("")) {
                this.lastTargetUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The request form reaches the same handleUrl routing as the string form above.
        return handleUrl(view, request.getUrl());
    }

    /**
     * Records the URI and starts the intent. If that throws, it shows the given message, or no
     * message when the id is 0, and returns false. The callers in handleUrl return true either
     * way.
     */
    private boolean openWithIntent(String action, Uri uri, int messageResourceId) {
        this.lastTargetUrl = uri.toString();
        try {
            Intent sendIntent = new Intent(action, uri);
            startActivity(sendIntent);
            return true;
        } catch (Exception ex) {
            if (messageResourceId != 0)
                Toast.makeText(getApplicationContext(), messageResourceId, Toast.LENGTH_SHORT).show();
            return false;
        }
    }
    /**
     * Same pattern as openWithIntent, but the intent comes from IntentUtils.createSmsIntent and
     * the failure message is fixed.
     */
    private boolean openWithSmsIntent(Uri uri, String scheme) {
        this.lastTargetUrl = uri.toString();
        try {
            Intent sendIntent = IntentUtils.createSmsIntent(uri, scheme);
            startActivity(sendIntent);
            return true;
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Returns true when the URL was handled here and the WebView must not load it, and false to
     * let the WebView load it. The checks run in order: intent URIs, app schemes, the external-app
     * branch, the webkit asset path, about:blank, and finally an ordinary load.
     */
    private boolean handleUrl(WebView view, Uri uri) {
        String scheme = uri.getScheme();
        String url = uri.toString();
        
            // check for intent URLs:
        if (UriUtils.isIntentUri(uri)) {
            // If the intent URI fails to open, a short message names the URL's display name, and
            // the navigation is still consumed.
            if (!IntentUtils.openIntentUri(Htmlarchive_1585808148_0cc6c810be.this, uri)) {
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
            }

            this.lastTargetUrl = uri.toString();
            return true;
        }
        
        // Check for tel scheme:
        if ("tel".equals(scheme)) {
            // The phone URI is normalized before ACTION_DIAL opens the dialer with the number
            // filled in. No call is placed.
            openWithIntent(Intent.ACTION_DIAL, UriNormalizer.normalize(UriUtils.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
            return true;
        }
        // Check for sms scheme:
        if (!externalSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            openWithSmsIntent(UriNormalizer.normalize(uri, 5432), scheme);
            return true;
        }
        // Check for mailto email scheme:
        if ("mailto".equals(scheme)) {
            openWithIntent(Intent.ACTION_VIEW, UriNormalizer.normalize(uri, 5418), R.string.no_email_clients_configured);
            return true;
        }
        
        // Check for geo: scheme:
        if ("geo".equals(scheme)) {
            openWithIntent(Intent.ACTION_VIEW, UriNormalizer.normalize(uri, 5418), R.string.no_app_found_to_open_map_location);
            return true;
        }

        // Check for market:// scheme:
        if ("market".equals(scheme)) {
            openWithIntent(Intent.ACTION_VIEW, UriNormalizer.normalize(uri, 5432), R.string.no_app_found_to_open_market_link);
            return true;
        }

        // Check for vnd.youtube scheme:
        if ("vnd.youtube".equals(scheme)) {
            openWithIntent(Intent.ACTION_VIEW, UriNormalizer.normalize(uri, 5383), R.string.no_app_found_to_open_url);
            return true;
        }

        // Check for URIs handled by other apps:
        if (externalSchemeHandling) {

            String externalApplicationUrl = null;
            Uri externalApplicationUri = null;
            try {
                if (UriUtils.isWebUri(uri)) {
                    // let the WebView load it
                    this.lastTargetUrl = url;
                    return false;
                }
                externalApplicationUri = UriNormalizer.normalizeForBrowser(uri);
                externalApplicationUrl = externalApplicationUri.toString();
                try {
                    IntentUtils.openInBrowser(view.getContext(), externalApplicationUrl);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                }
                this.lastTargetUrl = externalApplicationUrl;
                return true;
            } catch (Exception ex) {
                // opening failed. Report it below.
            }

            // The message names the URL in one of three ways: shortened for web URIs, the
            // normalized URI if normalization succeeded, or else the original URI.
            if (UriUtils.isWebUri(uri)) {
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenDisplayName(UriUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                this.lastTargetUrl = url;
            } else if (externalApplicationUri != null) {
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(externalApplicationUri)), Toast.LENGTH_SHORT).show();
                this.lastTargetUrl = externalApplicationUrl;
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                this.lastTargetUrl = url;
            }

            return true;
        }

        // This exact asset path loads in the WebView without updating lastTargetUrl.
        if ("file:///android_asset/webkit/".equals(url)) {
            return false;
        }

        // A navigation to about:blank is replaced. If lastTargetUrl used one of the app-handled
        // schemes listed below, handleUrl runs on it again. Otherwise the WebView loads
        // lastTargetUrl. For example, after a tel: link, about:blank reopens the dialer.
        if ("about:blank".equalsIgnoreCase(url)) {
            // Redirect to the last target URL instead of the blank page:
            Uri lastTargetUri = Uri.parse(this.lastTargetUrl);
            boolean shouldProcess = false;
            if (lastTargetUri != null) {
                String lastScheme = lastTargetUri.getScheme();
                if ("andromo".equals(lastScheme)
                        || "tel".equals(lastScheme)
                        || "mailto".equals(lastScheme)
                        || "geo".equals(lastScheme)
                        || "market".equals(lastScheme)
                        || "vnd.youtube".equals(lastScheme)
                        || "sms".equals(lastScheme)
                        || "smsto".equals(lastScheme)) {
                    shouldProcess = true;
                }
            }
            if (shouldProcess) {
                // Try to redirect again to last handled scheme URL:
                handleUrl(view, lastTargetUri);
            } else {
                // Redirect to last URL loaded by WebKit:
                view.loadUrl(this.lastTargetUrl);
            }
        
            return true;
        }
        
        // Any URL that reaches this point is recorded and loaded by the WebView itself.
        this.lastTargetUrl = url;
        
        return false;
    }

        @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
          // for use in showNoConnectionDialog to define if this page loaded OK
          
          if (!url.equals("about:blank")) {
              // about:blank is skipped so that lastUrl keeps the real page, which refresh and the
              // error dialog depend on.
              Htmlarchive_1585808148_0cc6c810be.this.lastUrl = url;
          }

          Htmlarchive_1585808148_0cc6c810be.this.pageLoading = true;
          Htmlarchive_1585808148_0cc6c810be.this.startRefreshAnimation();
      }

      @Override
      public void onLoadResource(WebView view, String url) {
      }

        @Override
      public void onPageFinished(WebView view, String url) {
          // Clears the loading flag so that a menu created later does not restart the animation.
          Htmlarchive_1585808148_0cc6c810be.this.pageLoading = false;
          if (Htmlarchive_1585808148_0cc6c810be.this.refreshItem != null)
          
          MenuItemCompat.collapseActionView(Htmlarchive_1585808148_0cc6c810be.this.refreshItem);

          // persist cookies now:
          CookieSyncManager.getInstance().sync();
          // Once the blank page finishes loading, history is cleared, so canGoBack turns false and
          // the back key leaves the activity instead of returning to the failed page.
          if (url.equals("about:blank")) {
              view.clearHistory();
          }
      }

        /**
         * Only a failure of lastUrl, the page whose load last started, gets handled. Errors for
         * any other URL are ignored.
         */
        private void showNoConnectionDialog(final WebView view, final String failingUrl) {
            if (Htmlarchive_1585808148_0cc6c810be.this.lastUrl == null || !Htmlarchive_1585808148_0cc6c810be.this.lastUrl.equals(failingUrl)) {
                return;
            }

            // pause current loading:
            view.loadUrl("about:blank");

            // The dialog is skipped when the activity is paused or finishing, since showing a
            // dialog on an activity without a visible window can throw.
            if (Htmlarchive_1585808148_0cc6c810be.this.resumed && !isFinishing()) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Htmlarchive_1585808148_0cc6c810be.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Retry reloads lastUrl, and that URL can fail again and bring the dialog
                        // back.
                        if (Htmlarchive_1585808148_0cc6c810be.this.lastUrl != null) {
                            view.loadUrl(Htmlarchive_1585808148_0cc6c810be.this.lastUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }
        }

     }
}
