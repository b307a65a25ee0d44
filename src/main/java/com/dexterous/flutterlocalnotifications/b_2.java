package com.dexterous.flutterlocalnotifications;

import android.app.NotificationChannel;

public final class b_2 {

    /** The call's channel shows no badge on the app icon. */
    public static void p(NotificationChannel channel) {
        channel.setShowBadge(false);
    }
}
