package com.mivorio.dev385961.app439973;

import android.content.Context;
import android.widget.Toast;

public class Market43632 {
    public void runIntent(Context mContext) {
        String path = mContext.getApplicationContext().getResources().getString(R.string.Market43632_sublink);

        if (MarketHelper.isAmazonMarket()) {  // Amazon App Store

            String filename = MarketHelper.toAmazonAppPath(path);
            // An empty Amazon path opens nothing and only shows a toast.
            if (filename.length() > 0) {

                String amzn = "amzn://apps/" + filename;
                String http = "http://www.amazon.com/gp/mas/dl/" + filename;

                MarketHelper.openMarketLink(mContext, amzn, http);
                AppAnalytics.logEvent("Market",amzn,null);
                AppAnalytics.logEventDetail("Market","Amazon",null);
                AppAnalytics.commitEvents();
            } else {
                Toast.makeText(mContext, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (MarketHelper.isSamsungMarket()) {
            // A null or empty Samsung link opens and logs nothing, and unlike the Amazon branch
            // shows no toast.
            String TStore_link = MarketHelper.getSamsungAppsLink(mContext, path);
            if (TStore_link != null && TStore_link.equals("") == false) {
                MarketHelper.openMarketLink(mContext, TStore_link, TStore_link);
                AppAnalytics.logEvent("Market",TStore_link,null);
                AppAnalytics.logEventDetail("Market","Samsung Apps",null);
                AppAnalytics.commitEvents();
            }
        }
        else {

            String href = "http://play.google.com/store/"+path;
            if (path.startsWith("details?"))
                href = "http://play.google.com/store/apps/" + path;
            else if (path.startsWith("developer?"))
                href = "http://play.google.com/store/apps/" + path;
            else if (path.startsWith("dev?"))
                href = "https://play.google.com/store/apps/"+path;

            MarketHelper.openMarketLink(mContext, "market://"+path, href);
            AppAnalytics.logEvent("Market","market://"+path,null);
            AppAnalytics.logEventDetail("Market","Google Play",null);
            AppAnalytics.commitEvents();

        }
        // Logged on every branch, even when no link was opened.
        AppAnalytics.logAction("Market");
        AppAnalytics.flush();

    }
}
