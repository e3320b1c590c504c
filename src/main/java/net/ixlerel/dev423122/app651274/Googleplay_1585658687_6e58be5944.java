package net.ixlerel.dev423122.app651274;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1585658687_6e58be5944 {
    @SuppressWarnings("unused")
    public Googleplay_1585658687_6e58be5944() {
    }

    @SuppressWarnings("unused")
    public void runIntent(final Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1585658687_6e58be5944_sublink);
        String link;

        if (MarketLauncher.isAmazonStore()) {
            String amazonAppId = MarketLauncher.extractAppId(sublink);
            // An empty app id opens nothing and only shows a toast.
            if (amazonAppId.length() > 0) {
                // Open the app in the Amazon Appstore, falling back to the web page
                link = "amzn://apps/" + amazonAppId;
                MarketLauncher.openMarketLink(context, link, "http://www.amazon.com/gp/mas/dl/" + amazonAppId);
                Analytics.logEvent("Market", link, null);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLauncher.isAlternateStore()) {
            link = MarketLauncher.getAlternateStoreId(context, sublink);

            // A null or empty alternate-store link does nothing and shows no message.
            if (link != null && !link.equals("")) {
                MarketLauncher.openMarketLink(context, link, link);
                Analytics.logEvent("Market", link, null);
            }
        } else {
            link = "market://" + sublink;
            MarketLauncher.openMarketLink(context, link, !(sublink.startsWith("details?") || sublink.startsWith("developer?")) ? (sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/") + sublink : "http://play.google.com/store/apps/" + sublink);
            Analytics.logEvent("Market", link, null);
        }

    }
}
