/*
 * Builds and posts Android notifications through NotificationManagerCompat, and only posts when
 * notifications are enabled globally and for the target channel. Each public show method first
 * calls isNotificationChannelEnabled. It then takes the shared title, text, icon, color and
 * intents from the private getBuilder and adds its own extras: a full-screen intent, action
 * buttons or a progress bar. Finally it notifies under the caller's uniqueId. A separate builder
 * makes the ongoing foreground-service notification on the FGND_SERVICES channel. Other helpers
 * read channel importance, count disabled channels, and check or request the POST_NOTIFICATIONS
 * runtime permission.
 */
package com.bd.android.shared.notifications;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.BigTextStyle;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.R;

import java.util.List;

public final class NotificationsUtils {
    /**
     * Group key set on every foreground-service notification built here; this class never posts a
     * summary notification for that group.
     */
    private static final String GROUP_FOREGROUND_TRICK = "GroupWithoutSummaryTrick";
    public static final String TAG = NotificationsUtils.class.getSimpleName();
    /**
     * Channel id used by getForegroundServicesNotification; it must match a channel registered
     * with the system for the notification to appear on Android O and later.
     */
    public static final String FOREGROUND_SERVICES_ID = "FGND_SERVICES";

    /**
     * Posts only when isNotificationChannelEnabled is true, and otherwise just logs. Posting again
     * with the same uniqueId replaces the notification already shown under that id instead of
     * adding a second one.
     */
    @SuppressLint("MissingPermission")
    public static void showNotification(Context context, String channelId, int uniqueId, String title, String message,
                                        int smallIconResId, int colorId, boolean autoCancel, boolean onGoing,
                                        boolean setAsLowPriority, PendingIntent contentIntent,
                                        PendingIntent deletePendingIntent) {
        if (isNotificationChannelEnabled(channelId, context)) {
            NotificationManagerCompat notificationManagerHelper = NotificationManagerCompat.from(context);
            Notification notification = getBuilder(context, channelId, title, message, smallIconResId,
                    colorId,
                    autoCancel, onGoing, setAsLowPriority, contentIntent, deletePendingIntent).build();
            notificationManagerHelper.notify(uniqueId, notification);
        } else {
            BDUtils.logDebugInfo(TAG, "Not showing showNotification. Notifications or Channel are not enabled");
        }
    }

    /**
     * Same as the overload above, but when canShowFullScreen is true it raises priority to high
     * and reuses contentIntent as the full-screen intent. The high-priority flag passed with it is
     * required for the full-screen launch.
     */
    @SuppressLint("MissingPermission")
    public static void showNotification(Context context, String channelId, int uniqueId, String title, String message,
                                        int smallIconResId, int colorId, boolean autoCancel, boolean onGoing,
                                        boolean setAsLowPriority, PendingIntent contentIntent,
                                        PendingIntent deletePendingIntent, boolean canShowFullScreen) {
        if (isNotificationChannelEnabled(channelId, context)) {
            NotificationCompat.Builder builder = getBuilder(context, channelId, title, message, smallIconResId,
                    colorId,
                    autoCancel, onGoing, setAsLowPriority, contentIntent, deletePendingIntent);
            if (canShowFullScreen) {
                // Sets the default configuration needed so the full screen intent is triggered
                builder.setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setFullScreenIntent(contentIntent, true);
            }
            NotificationManagerCompat notificationManagerHelper = NotificationManagerCompat.from(context);
            Notification notification = builder.build();
            notificationManagerHelper.notify(uniqueId, notification);
        } else {
            BDUtils.logDebugInfo(TAG, "Not showing showNotification. Notifications or Channel are not enabled");
        }
    }

    /**
     * Shared base for every show method. The message is used both as the collapsed text and as the
     * BigTextStyle expanded text, so long messages stay readable when the notification is
     * expanded. Priority is changed only for low-priority requests; otherwise the builder default
     * applies.
     */
    private static NotificationCompat.Builder getBuilder(Context context, String channelId, String title, String message, int smallIconResId, int colorId, boolean autoCancel, boolean onGoing, boolean setAsLowPriority, PendingIntent contentIntent, PendingIntent deletePendingIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new BigTextStyle().bigText(message))
                .setSmallIcon(smallIconResId)
                .setAutoCancel(autoCancel)
                .setOngoing(onGoing);
        // A colorId of 0 means no color, and it is skipped because ContextCompat.getColor would
        // throw for resource id 0. Even a real color is applied only when the IS_NOTIF_COLORIZED
        // resource flag is true.
        if(colorId != 0) {
            boolean isNotificationColorizationIsAllowed = context.getResources().getBoolean(R.bool.IS_NOTIF_COLORIZED);
            if(isNotificationColorizationIsAllowed) {
                builder.setColor(ContextCompat.getColor(context, colorId));
            }
        }
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        } else {
            // Use a blank content intent when none is given
            Intent i = new Intent();
            // FLAG_IMMUTABLE satisfies the Android 12+ rule that every PendingIntent declare its
            // mutability. With request code 0 and an empty Intent, all blank intents made here
            // resolve to the same PendingIntent.
            PendingIntent blankContent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(blankContent);
        }
        if (deletePendingIntent != null) {
            builder.setDeleteIntent(deletePendingIntent);
        }
        // PRIORITY_MIN only takes effect before Android O; from O on, the channel's importance
        // decides how the notification is shown.
        if (setAsLowPriority) {
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
        }
        return builder;
    }

    /**
     * Returns a builder without posting it; the caller builds it and passes the result to
     * startForeground. Tapping the notification opens the app's launch activity, and CLEAR_TOP
     * with SINGLE_TOP reuses an existing instance of it instead of stacking a new one.
     */
    public static NotificationCompat.Builder getForegroundServicesNotification(Context context, int colorId) {
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, FOREGROUND_SERVICES_ID);
        String content = context.getString(R.string.notification_fg_service_content);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent is null when the package has no launcher activity. In that case the
        // flags are skipped and a blank intent stands in.
        if(null != intent) intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        else intent = new Intent();
        PendingIntent contentPI = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Swaps the literal {company_name} token in the title resource for the company_name
        // string; a title without the token is left unchanged.
        String title = context.getString(R.string.notification_fg_service_title)
                .replace("{company_name}", context.getString(R.string.company_name));
        // Priority -1 is PRIORITY_LOW, and setShowWhen(false) hides the timestamp.
        notification
                .setOngoing(true)
                .setContentTitle(title)
                .setContentText(content)
                .setPriority(-1)
                .setStyle(new BigTextStyle().bigText(content))
                .setSmallIcon(R.drawable.notification_app_logo)
                .setShowWhen(false)
                .setContentIntent(contentPI)
                .setGroup(GROUP_FOREGROUND_TRICK)
                // alert only for the group summary
                .setGroupAlertBehavior(1);
        if(colorId != 0) {
            boolean isNotificationColorizationIsAllowed = context.getResources().getBoolean(R.bool.IS_NOTIF_COLORIZED);
            if(isNotificationColorizationIsAllowed) {
                notification.setColor(ContextCompat.getColor(context, colorId));
            }
        }

        return notification;
    }

    /**
     * Scans the app's channels linearly and returns the importance of the first channel whose id
     * matches, skipping null entries. It returns IMPORTANCE_UNSPECIFIED when none matches, which
     * includes releases before Android O, where the channel list is empty.
     */
    public static int getNotificationChannelImportance(String channelId, Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        List<NotificationChannel> channelList = notificationManager.getNotificationChannels();
        for (NotificationChannel channel : channelList) {
            if (channel != null && channel.getId().equals(channelId)) {
                return channel.getImportance();
            }
        }
        return NotificationManager.IMPORTANCE_UNSPECIFIED;
    }

    public static boolean hasNotificationsEnabled(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        return notificationManager.areNotificationsEnabled();
    }

    /**
     * There are three outcomes. If notifications are globally off, the result is false. If a
     * matching channel exists, the result is false only when its importance is IMPORTANCE_NONE. If
     * no channel matches, the result is true. Example: a channel at IMPORTANCE_LOW gives true, an
     * unknown id gives true, and any id gives false once the user turns off all notifications.
     */
    public static boolean isNotificationChannelEnabled(String channelId, Context context) {
        if (hasNotificationsEnabled(context)) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            List<NotificationChannel> channelList = notificationManager.getNotificationChannels();
            for (NotificationChannel channel : channelList) {
                if (channel != null && channel.getId().equals(channelId)) {
                    return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                }
            }
        } else {
            return false; // if the global notification status is disabled return false;
        }
        return true; // if channel not found should behave as if this option is enabled
    }

    /**
     * Only an exact PERMISSION_GRANTED result counts as granted.
     */
    public static boolean isNotificationPermissionGranted(Context context) {
        // POST_NOTIFICATIONS is a runtime permission
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Counts channels for which isNotificationChannelEnabled is false, and each of those checks
     * re-reads the channel list. When notifications are globally off, every non-null channel
     * counts. Example: with 3 channels and one set to NONE, the result is 1 with notifications on
     * and 3 with them off.
     */
    public static int numberOfChannelsDisabled(Context context) {
        int numberOfDisabledChannels = 0;
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        List<NotificationChannel> channelList = notificationManager.getNotificationChannels();
        for (NotificationChannel channel : channelList) {
            if (channel != null && !isNotificationChannelEnabled(channel.getId(), context)) {
                numberOfDisabledChannels++;
            }
        }
        return numberOfDisabledChannels;
    }

    /**
     * Requests the notification permission if it is not granted yet.
     *
     * @return true if it does not have the permission and is asking for it. Otherwise it will return false
     */
    public static boolean requestNotificationPermission(Activity activity, int requestCode) {
        // Returns true as soon as the request is issued; the user's answer arrives later in the
        // activity's onRequestPermissionsResult under the same requestCode.
        if (!isNotificationPermissionGranted(activity)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the base builder with normal priority, then adds action buttons in array order. A null
     * array and null entries are skipped, so the notification may end up with no buttons at all.
     */
    @SuppressLint("MissingPermission")
    public static void showNotificationWithActionButtons(Context context, String channelId, int uniqueId, String title, String message,
                                                         int smallIconResId, int colorId, boolean autoCancel, boolean onGoing,
                                                         PendingIntent contentIntent, NotificationCompat.Action[] actionButtons, PendingIntent deletePendingIntent) {
        if (isNotificationChannelEnabled(channelId, context)) {
            NotificationCompat.Builder builder = getBuilder(context, channelId, title, message, smallIconResId,
                    colorId, autoCancel, onGoing, false, contentIntent, deletePendingIntent);
            if (actionButtons != null) {
                for (NotificationCompat.Action action : actionButtons) {
                    if (action != null) {
                        builder.addAction(action);
                    }
                }
            }

            NotificationManagerCompat notificationManagerHelper = NotificationManagerCompat.from(context);
            notificationManagerHelper.notify(uniqueId, builder.build());
        } else {
            BDUtils.logDebugInfo(TAG, "Not showing showNotificationWithActionButtons. Notifications or Channel are not enabled");
        }
    }

    /**
     * Reposting with the same uniqueId and a new progressCurrentValue updates the bar in place.
     * Example: max 100 and current 40 draw a bar 40% full, while progressIndeterminate true
     * ignores both values and shows an animated bar. These notifications are never ongoing and
     * never carry a delete intent, and the subtext is shown as content info.
     */
    @SuppressLint("MissingPermission")
    public static void showProgressNotification(Context context, String channelId, int uniqueId,
                                                String title, String message, String notificationSubtext, int smallIconResId,
                                                int colorId, boolean autoCancel, PendingIntent contentIntent,
                                                int progressMaxValue, int progressCurrentValue,
                                                boolean progressIndeterminate) {
        if (isNotificationChannelEnabled(channelId, context)) {
            NotificationCompat.Builder builder = getBuilder(context, channelId, title, message, smallIconResId,
                    colorId, autoCancel, false, false, contentIntent, null)
                    .setProgress(progressMaxValue, progressCurrentValue, progressIndeterminate)
                    .setContentInfo(notificationSubtext);
            NotificationManagerCompat notificationManagerHelper = NotificationManagerCompat.from(context);
            notificationManagerHelper.notify(uniqueId, builder.build());
        } else {
            BDUtils.logDebugInfo(TAG, "Not showing showProgressNotification. Notifications or Channel are not enabled");
        }
    }
}
