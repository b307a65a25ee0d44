package io.flutter.plugin.editing;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;

/** The call's notification channel and the picture-in-picture parameters. */
public final class j {

    public static NotificationChannel a() {
        return new NotificationChannel("socio_active_call", "Active call",
            NotificationManager.IMPORTANCE_LOW);
    }

    public static void q(NotificationChannel channel) {
        channel.setDescription("Keeps an active call running");
    }

    public static void p() {
        // Nothing to prepare before picture-in-picture.
    }

    public static PictureInPictureParams.Builder d() {
        return new PictureInPictureParams.Builder();
    }
}
