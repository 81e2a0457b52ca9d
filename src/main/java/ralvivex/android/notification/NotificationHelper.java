/*
 * Shows a high-priority notification for a blocked page that opens BlockDetailsActivity with the
 * URL, reason and redirect. Static memory of the last URL, last reason and last time shown
 * suppresses repeats. A notification is skipped when the URL matches the last one, when two LOGIN
 * blocks come in a row, or when less than 5000 ms have passed. The memory changes only when a
 * notification is actually shown, and resetNotificationMemory clears it.
 */
package ralvivex.android.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.text.HtmlCompat;

import ralvivex.android.R;
import ralvivex.android.validation.ValidationResult;

public class NotificationHelper {
    static private final String TAG = "NotHelper";
    static private String lastUrl = "";
    static private ValidationResult.ValidationReason lastReason = null;
    static private long lastNotif = 0;
    static final private long notifTh = 5000; // milliseconds

    public static boolean createAndShowBlockingNotification(Context context, String url, ValidationResult.ValidationReason reason, String redirect) {
        long now = System.currentTimeMillis();

        // Example: with lastNotif = 10000, a call at now = 14000 gives 4000 <= 5000 and returns
        // false; at now = 15001 it proceeds unless the URL repeats or both reasons are LOGIN.
        // After a reset, lastNotif is 0, so the time test never blocks.
        if (((lastUrl.equals(url)
                ||
                lastReason == reason && lastReason == ValidationResult.ValidationReason.LOGIN)
                || now - lastNotif <= notifTh)) {
            return false;
        }

        String title;
        if (reason == ValidationResult.ValidationReason.LOGIN) {
            title = context.getResources().getString(R.string.notif_block_title_login);
        } else {
            title = context.getResources().getString(R.string.notif_block_title);
        }

        Spanned message;
        if (reason == ValidationResult.ValidationReason.LOGIN) {
            message = HtmlCompat.fromHtml(context.getResources().getString(R.string.notif_block_message_login), HtmlCompat.FROM_HTML_MODE_LEGACY);
        } else {
            message = HtmlCompat.fromHtml(context.getResources().getString(R.string.notif_block_message, url), HtmlCompat.FROM_HTML_MODE_LEGACY);
        }

        Intent intent = new Intent(context, BlockDetailsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(BlockDetailsActivity.EXTRA_URL, url);
        intent.putExtra(BlockDetailsActivity.EXTRA_REASON, reason);
        intent.putExtra(BlockDetailsActivity.EXTRA_REDIRECT, redirect);

        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so the extras
        // from this block replace those of the last one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        // On Android 8 and later the notification is shown only if a channel with this id has been
        // created.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notif_block_channel")
                .setSmallIcon(R.drawable.ic_notif_block)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // The fixed id makes each new block notification replace the previous one instead of
        // stacking.
        notificationManager.notify(9999, builder.build());
        // Recorded only after a successful notify, so suppressed calls do not extend the 5 second
        // window.
        setNotificationMemory(url, reason, now);

        return true;
    }

    public static void resetNotificationMemory() {
        lastUrl = "";
        lastReason = null;
        lastNotif = 0;
    }

    private static void setNotificationMemory(String url, ValidationResult.ValidationReason reason, long now) {
        lastUrl = url;
        lastReason = reason;
        lastNotif = now;
    }

    public static void removeNotifications(Context context) {
        // Removes every notification this app has posted, not just the block notification.
        NotificationManagerCompat.from(context).cancelAll();
    }
}
