/*
 * Service that keeps a static count of its live instances and returns a ServiceBinder holding a
 * weak reference to itself to bound clients. It can move itself to the foreground using the shared
 * foreground-services notification.
 */
package com.bd.android.shared.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bd.android.shared.R;
import com.bd.android.shared.notifications.NotificationsUtils;

public class ForegroundService extends Service {
    private static int mCountForegroundServices = 0;
    private final ServiceBinder<ForegroundService> mServiceBinder = new ServiceBinder<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with the decrement in onDestroy, so the count equals the instances created but
        // not yet destroyed in this process.
        mCountForegroundServices++;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCountForegroundServices--;
    }

    @Override
    public IBinder onBind(Intent intent) {
        mServiceBinder.onBind(this);
        return mServiceBinder;
    }

    /**
     * Starts the service for the given intent, then promotes this instance. Both forceForeground
     * methods use notification id 9999, so each one replaces the same notification.
     */
    public void forceForeground(Intent intent) {
        ContextCompat.startForegroundService(this, intent);
        //updates the notification when the service goes foreground
        startForeground(9999, NotificationsUtils.getForegroundServicesNotification(this, R.color.notification_icon_color).build());
    }

    /**
     * Promotes any service with a notification the caller has already built.
     */
    public static void forceForeground(Service service, NotificationCompat.Builder fgndServicesNotification) {
        service.startForeground(9999, fgndServicesNotification.build());
    }

    public static int getCountInstances() {
        return mCountForegroundServices;
    }
}
