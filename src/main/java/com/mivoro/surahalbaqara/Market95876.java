/*
 * Opens the store page named by a string-resource link text, building Amazon, Samsung or Google
 * Play addresses depending on which MarketHelper check holds first.
 */
package com.mivoro.surahalbaqara;

import android.content.Context;
import android.widget.Toast;

public class Market95876 {

    public void runIntent( Context context) {

        String linkText = context.getApplicationContext().getResources().getString(R.string.Market95876_sublink);
        if (MarketHelper.isAmazon()) {
            String appId = MarketHelper.getAmazonAppId(linkText);
            // When no id can be taken from the link text, a short toast is shown and nothing
            // opens.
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
            // Null or empty ids open nothing and show no message.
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
