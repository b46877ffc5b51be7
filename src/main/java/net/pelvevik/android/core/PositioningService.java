/*
 * Keeps the app running as a foreground service while the SDK scans: each start command builds an
 * ongoing, low-importance notification from the text and icon extras that Core.startService puts
 * in the intent, then calls startForeground with it.
 */
package net.pelvevik.android.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Keeps the app running in the foreground while the SDK scans, with the notification text and
 * icon given by ConfigurationBuilder.withServiceNotificationInfo.
 */
public final class PositioningService extends Service {

    static final String EXTRA_ICON = "icon";

    private static final String CHANNEL_ID = "positioning";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist from Android 8.0 on; creating a channel whose id exists
        // already adds no second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getApplicationInfo().loadLabel(getPackageManager()),
                    NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentText(intent.getStringExtra(Intent.EXTRA_TEXT))
                .setSmallIcon(intent.getIntExtra(EXTRA_ICON, 0))
                .setOngoing(true)
                .build();
        // Core starts this service with startForegroundService, so startForeground must follow
        // soon or the system stops the app.
        startForeground(NOTIFICATION_ID, notification);
        // If the system kills the service, it is not recreated until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
