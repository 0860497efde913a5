package com.ixlalor.healthcheck.contact;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Starts the intent for one contact channel: dial a number, chat on WhatsApp, open a link, write
 * a mail, or open a Weibo user page.
 */
public class DealWithContact {
    private static final String TAG = "DealWithContact";

    /** Opens the dialer with the number filled in; the user places the call. */
    public void makeCall(Context context, String number) {
        // fromParts encodes the number as the scheme-specific part, so characters such as '#' stay
        // part of the number.
        start(context, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
    }

    /** Opens a WhatsApp chat with the number through its click-to-chat link (digits only). */
    public void openWhatsApp(Context context, String number) {
        // Every non-digit is stripped, so "+1 (555) 010-20" becomes "155501020". A null number
        // gives an empty path.
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + digits)));
    }

    public void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens a mail app with the address as recipient. */
    public void sendMail(Context context, String address) {
        start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
    }

    /** Opens the user's page in the Weibo app, or on the web when no app takes the link. */
    public void openWeiboByUid(Context context, String uid) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sinaweibo://userinfo?uid=" + uid));
        // resolveActivity returns null when no installed app handles the sinaweibo scheme.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://weibo.com/u/" + uid));
        }
        start(context, intent);
    }

    /**
     * A missing handler is only logged; callers get no error.
     */
    private void start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no activity for " + intent, e);
        }
    }
}
