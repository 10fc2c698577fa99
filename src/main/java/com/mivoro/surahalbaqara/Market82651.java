/*
 * Reads a store link text from a string resource and opens it in the store form picked by the
 * MarketHelper checks, tried in order: Amazon, then Samsung, otherwise Google Play.
 */
package com.mivoro.surahalbaqara;

import android.content.Context;
import android.widget.Toast;

public class Market82651 {

    public void runIntent( Context context) {

        String linkText = context.getApplicationContext().getResources().getString(R.string.Market82651_sublink);
        if (MarketHelper.isAmazon()) {
            String appId = MarketHelper.getAmazonAppId(linkText);
            // An empty id opens nothing and shows a short toast instead.
            if (appId.length() > 0) {
                String amazonId1 = "amzn://apps/";
                String amazonId2 = "http://www.amazon.com/gp/mas/dl/";
                MarketHelper.openLink(context, amazonId1 + appId, amazonId2 + appId);
            }
            else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (MarketHelper.isSamsung()) {
            String appId = MarketHelper.getMarketId(context, linkText);
            // A null or empty id ends the call silently, with no toast as in the Amazon branch.
            if (appId != null && !appId.equals("")) {
                MarketHelper.openLink(context, appId, appId);
            }
        }
        else {
            String linkTextUri = "market://" + linkText;
            String googlePlayStoreLink = "http://play.google.com/store/";
            if (linkText.startsWith("details?") || linkText.startsWith("developer?")) {
                googlePlayStoreLink += "apps/";
            }
            googlePlayStoreLink += linkText;
            MarketHelper.openLink(context, linkTextUri, googlePlayStoreLink);
        }
    }
}
