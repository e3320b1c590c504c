package net.ixlerel.dev423122.app651274;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen through the setContentView() hook, sets up the
 * action bar with Up to the parent screen, reports the screen to analytics and asks for ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract boolean isParentReachable();

    /** Class names of the screens that Up may lead to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Sets the screen's layout; called from onCreate before the screen looks up its views. */
    protected abstract void setContentView();

    /** Called with the toolbar's colour swatch, or -1 for each colour when there is none. */
    protected void onToolbarSwatchReady(final int swatchColor, final int titleTextColor) {
    }

    /** Called once the screen is up, when ads may be loaded. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        final ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        onToolbarSwatchReady(-1, -1);
        Analytics.logEvent(getActivityTypeForAnalytics(), getActivityTitleForAnalytics(), null);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(final int resId) {
        setTitle(resId);
    }

    /** Creates the menu the screen has inflated into menu; shown when show is true. */
    public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isParentReachable()) {
                final Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen's parent is a declared screen of this app other than itself. */
    public static class ParentChecker {
        public boolean isReachable(final AndromoActivity activity, final String style) {
            final String[] names = activity.getParentClassNamesArray();
            if (names.length == 0 || names[0].equals(activity.getClass().getName())) {
                return false;
            }
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, names[0]), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
