package com.mivorio.dev385961.app439973;

import android.content.Context;
import android.widget.Toast;

public class Market43632 {
    public void runIntent(Context mContext) {
        String path = mContext.getApplicationContext().getResources().getString(R.string.Market43632_sublink);

        if (MarketHelper.isAmazonMarket()) {  // Amazon App Store

            String filename = MarketHelper.toAmazonAppPath(path);
            // An empty Amazon path shows a toast and opens or tracks nothing.
            if (filename.length() > 0) {

                String amzn = "amzn://apps/" + filename;
                String http = "http://www.amazon.com/gp/mas/dl/" + filename;

                MarketHelper.openMarketLink(mContext, amzn, http);
                Analytics.trackEvent("Market",amzn,null);
                Analytics.logDetail("Market","Amazon",null);
                Analytics.commitEvents();
            } else {
                Toast.makeText(mContext, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (MarketHelper.isSamsungMarket()) {
            String TStore_link = MarketHelper.getSamsungAppsLink(mContext, path);
            // A null or empty Samsung link does nothing here, not even a toast; the same link
            // fills both arguments.
            if (TStore_link != null && TStore_link.equals("") == false) {
                MarketHelper.openMarketLink(mContext, TStore_link, TStore_link);
                Analytics.trackEvent("Market",TStore_link,null);
                Analytics.logDetail("Market","Samsung Apps",null);
                Analytics.commitEvents();
            }
        }
        else {

            // Paths starting with details?, developer? or dev? gain an apps/ segment, so
            // details?id=x gives .../store/apps/details?id=x; dev? also switches to https.
            String href = "http://play.google.com/store/"+path;
            if (path.startsWith("details?"))
                href = "http://play.google.com/store/apps/" + path;
            else if (path.startsWith("developer?"))
                href = "http://play.google.com/store/apps/" + path;
            else if (path.startsWith("dev?"))
                href = "https://play.google.com/store/apps/"+path;

            MarketHelper.openMarketLink(mContext, "market://"+path, href);
            Analytics.trackEvent("Market","market://"+path,null);
            Analytics.logDetail("Market","Google Play",null);
            Analytics.commitEvents();

        }
        // Runs on every branch, including the ones that opened nothing.
        Analytics.logAction("Market");
        Analytics.flush();

    }
}
