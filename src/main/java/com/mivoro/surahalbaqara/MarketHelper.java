package com.mivoro.surahalbaqara;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links for Market82651 and Market95876. Which store this build is for is a fixed setting of the build:
 * neither Amazon nor Samsung, so the links go to Google Play.
 */
public final class MarketHelper {
    private static final boolean AMAZON_BUILD = false;
    private static final boolean SAMSUNG_BUILD = false;
    private static final String DETAILS_PREFIX = "details?id=";

    public static boolean isAmazon() {
        return AMAZON_BUILD;
    }

    public static boolean isSamsung() {
        return SAMSUNG_BUILD;
    }

    /** The path after amzn://apps/ for a details?id= link; "" for a link that names no app. */
    public static String getAmazonAppId(String linkText) {
        return linkText.startsWith(DETAILS_PREFIX) ? "android?p=" + linkText.substring(DETAILS_PREFIX.length()) : "";
    }

    /** The Samsung store URI for a details?id= link; null for a link that names no app. */
    public static String getMarketId(Context context, String linkText) {
        return linkText.startsWith(DETAILS_PREFIX)
                ? "samsungapps://ProductDetail/" + linkText.substring(DETAILS_PREFIX.length()) : null;
    }

    /** Opens uri; where nothing handles it, fallbackUrl; where that fails too, a toast. */
    public static void openLink(Context context, String uri, String fallbackUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse(fallbackUrl));
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }
}
