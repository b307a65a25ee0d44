/*
 * Keeps an active call running while the app is in the background. onCreate registers the
 * low-importance "socio_active_call" channel and takes a partial wake lock. onStartCommand then
 * posts an ongoing call notification on that channel and promotes the service to the foreground.
 * onDestroy releases the lock. The service lifecycle runs onCreate before onStartCommand, so the
 * channel already exists when the notification is built.
 */
package com.aldevio.socio;

import notifications.NotificationBuilder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public class CallForegroundService extends Service {

    /**
     * A fixed ID means repeated start commands replace the same foreground notification instead of
     * adding new ones.
     */
    private static final int NOTIFICATION_ID = 4102;

    public PowerManager.WakeLock wakeLock;

    @Override
    public final void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                "socio_active_call", "Active call",
                NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Keeps an active call running");
            channel.setShowBadge(false);
            final NotificationManager manager =
                getSystemService(NotificationManager.class);
            if (manager != null) manager.createNotificationChannel(channel);
        }
        final PowerManager powerManager =
            (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "Socio:ActiveCall"
            );
            // The lock is acquired without a timeout, so the CPU stays awake until onDestroy
            // releases it.
            wakeLock.acquire();
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        final int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT
            | PendingIntent.FLAG_IMMUTABLE;
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front instead of
        // stacking a new one, and that activity receives the intent through onNewIntent.
        final Intent openIntent = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent contentIntent =
            PendingIntent.getActivity(this, 0, openIntent, pendingFlags);
        final NotificationBuilder builder =
            new NotificationBuilder(this, "socio_active_call");
        builder.notification.icon = R.mipmap.ic_launcher;
        builder.contentTitle =
            NotificationBuilder.limitLength("Socio call in progress");
        builder.contentText =
            NotificationBuilder.limitLength("Tap to return to the call");
        builder.contentIntent = contentIntent;
        builder.category = Notification.CATEGORY_CALL;
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.silent = true;
        final Notification notification = builder.build();
        startForeground(NOTIFICATION_ID, notification);
        // START_STICKY asks the system to recreate the service after killing it, which calls
        // onStartCommand again, possibly with a null intent; this method never reads the intent.
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        // The isHeld check avoids releasing a lock that was never acquired or is already released,
        // since that release would throw.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        super.onDestroy();
    }
}
