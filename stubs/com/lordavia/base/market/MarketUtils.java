/*
 * Stand-in for the Lordavia store helper library (not available here): it opens the store's pages
 * through ACTION_VIEW intents.
 */
package com.lordavia.base.market;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lordavia.ringtonemaker.SettingKeys;

public class MarketUtils {
    private static final String DETAILS = "market://details?id=";
    private static final String WEB_DETAILS = "https://play.google.com/store/apps/details?id=";

    /** Opens this app's store page to rate it, and records that the user went to rate. */
    public static void rateApp(Context context) {
        context.getSharedPreferences(SettingKeys.voiceChangerDefault, Context.MODE_PRIVATE).edit()
                .putBoolean(SettingKeys.keyIsCommented, true).apply();
        openAppPage(context, context.getPackageName());
    }

    public static void openAppPage(Context context, String packageName) {
        open(context, DETAILS + packageName);
    }

    public static void openMoreApps(Context context) {
        open(context, "market://search?q=pub:Lordavia");
    }

    public static void openPromoCodePage(Context context) {
        open(context, "https://play.google.com/redeem");
    }

    public static String getAppLink(Context context) {
        return WEB_DETAILS + context.getPackageName();
    }

    private static void open(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
