package com.mivoro.surahalbaqara;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogs {
    
    /**
     * Each findViewById result is null-checked, so a layout without one of these views still
     * builds without error. Each call also reports the dialog through AnalyticsHelper.
     */
    static AlertDialog createAboutDialog(Context context) {
    	String title = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));
        // Inflating through the themed wrapper, and building the AlertDialog from the same
        // wrapper, gives both the view and the dialog frame the AboutDialog style.
        Context dialogContext = new ContextThemeWrapper(context, R.style.AboutDialog);
        View view = View.inflate(dialogContext, R.layout.about_dialog, null);
        TextView textView = (TextView)view.findViewById(R.id.app_version);
        if (textView != null) {
        	// The version string is passed through Html.fromHtml, so markup in the
        	// about_dialog_app_version resource is rendered. If the version lookup fails, an empty
        	// string is substituted.
        	textView.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, AboutDialogs.getAppVersion(context))));
        }
        textView = (TextView)view.findViewById(R.id.app_developer);
        if (textView != null) {
        	textView.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, "<b>Example Studio</b>")));
        	textView.setVisibility(TextView.VISIBLE);
        }
        textView = (TextView)view.findViewById(R.id.build_version);
        if (textView != null) {
        	textView.setText(context.getString(R.string.about_dialog_build_version, "4.6.2/336"));
        }
        textView = (TextView)view.findViewById(R.id.copyright);
        if (textView != null) {
        	textView.setText(context.getString(R.string.about_dialog_copyright, "2016"));
        }
        // From here the separator is forced visible and the remaining views are forced to GONE,
        // whatever the layout declares.
        View separator = view.findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }
        View aboutAndromo = view.findViewById(R.id.about_andromo);
        if (aboutAndromo != null) {
            aboutAndromo.setVisibility(View.GONE);
        }
        View andromoLogo = view.findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }
        View andromoBanner = view.findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }
        TextView customText = (TextView)view.findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
        AnalyticsHelper.trackAboutDialog();
        View notice = view.findViewById(R.id.analytics_notice);
        if (notice != null) {
            notice.setVisibility(View.GONE);
        }
        // Passing null as the OK listener still dismisses the dialog on tap, which is standard
        // AlertDialog behaviour.
        return new AlertDialog.Builder(dialogContext)
            .setTitle(title)
            .setView(view)
            .setPositiveButton(android.R.string.ok, null)
            .setIcon(R.drawable.ic_launcher_icon)
            .create();
    }

    /**
     * Reads versionName for this app's own package. A NameNotFoundException yields an empty string
     * instead of propagating.
     */
    private static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
