/*
 * Starts activities outside the app for mail and web links. Each method builds an implicit intent
 * and hands it to startActivity on the given context.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the feedback mail, the donation page and other links outside the app.
 */
public final class SupportLinks {
    private SupportLinks() {}

    public static void feedback(Context context) {
        // ACTION_SENDTO with a mailto URI is matched only by apps that send mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@example.com"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
        context.startActivity(intent);
    }

    public static void donate(Context context) {
        openUrl(context, "https://www.example.com/donate");
    }

    public static void openUrl(Context context, String url) {
        // If no installed app handles the intent, startActivity throws ActivityNotFoundException.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
