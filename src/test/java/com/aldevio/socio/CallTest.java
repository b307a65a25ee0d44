/*
 * Robolectric tests of MainActivity's call handling, its call foreground service and the motion
 * listener. They check through Android shadows and through the lines the DartChannel stub logs.
 * Dart never answers here, so each message to Dart is counted with ShareTest's logged helper.
 */
package com.aldevio.socio;

import static com.aldevio.socio.ShareTest.logged;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.ToneGenerator;
import android.os.PowerManager;
import android.os.Vibrator;

import app.bridge.MotionSensorListener;
import app.bridge.PhoneHintRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

    /**
     * Built in a field initializer, so JUnit's new instance per test gives every test a fresh,
     * set-up activity; tests move its lifecycle on through controller.
     */
    private final ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    @Test
    public void callServiceHoldsAWakeLockAndAnOngoingNotification() {
        // Creating the service must alone create the channel and take a wake lock; onStartCommand
        // is then called by hand to get the foreground notification.
        final ServiceController<CallForegroundService> service =
            Robolectric.buildService(CallForegroundService.class).create();
        final NotificationChannel channel = service.get()
            .getSystemService(NotificationManager.class)
            .getNotificationChannel("socio_active_call");
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertFalse(channel.canShowBadge());
        assertNotNull(channel.getDescription());
        final PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // A null intent is passed, as the system does when it restarts a sticky service, and
        // START_STICKY must come back.
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 1));
        final ShadowService shadow = shadowOf(service.get());
        assertEquals(4102, shadow.getLastForegroundNotificationId());
        final Notification notification = shadow.getLastForegroundNotification();
        assertEquals(R.mipmap.ic_launcher, notification.icon);
        assertEquals("socio_active_call", notification.getChannelId());
        assertEquals("Socio call in progress",
            notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("Tap to return to the call",
            notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(Notification.CATEGORY_CALL, notification.category);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent)
            .getSavedIntent().getComponent().getClassName());

        // Destroying the service must release the same wake lock it took on create.
        service.destroy();
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void backInACallGoesToDartUnlessDisabled() {
        // During a call, back goes to Dart as hardwareBack on the events channel and the activity
        // stays open.
        activity.callActive = true;
        activity.onBackPressed();
        assertEquals(1, logged("com.aldevio.socio/events hardwareBack"));
        assertFalse(activity.isFinishing());

        // backDisabled wins over the call: no second hardwareBack is logged (the count stays 1)
        // and the activity finishes as on a normal back.
        activity.backDisabled = true;
        activity.onBackPressed();
        assertEquals(1, logged("com.aldevio.socio/events hardwareBack"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stopEndsMotionAndTellsDartOnlyOfScreenOff() {
        final SensorManager sensors = activity.getSystemService(SensorManager.class);
        // The shadow manager has no sensors until one is added; the listener's constructor then
        // finds this one as the default accelerometer.
        final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        final MotionSensorListener listener =
            new MotionSensorListener(sensors, activity.eventSink);
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(accelerometer, new float[] {1f, 2f, 3f}).build());
        assertEquals(1, logged("com.aldevio.socio/events motion [1.0, 2.0, 3.0]"));
        // Handing the listener to the activity is what lets the stop below unregister it.
        activity.lifecycleListener = listener;
        activity.callActive = true;

        // The screen still counts as interactive here, so stopping ends motion but logs no
        // screenOff.
        controller.pause().stop();
        assertFalse(shadowOf(sensors).hasListener(listener));
        assertEquals(0, logged("com.aldevio.socio/events screenOff"));

        // Once the shadow PowerManager reports a non-interactive screen, the next stop during the
        // call logs exactly one screenOff.
        shadowOf(activity.getSystemService(PowerManager.class)).setIsInteractive(false);
        controller.restart().stop();
        assertEquals(1, logged("com.aldevio.socio/events screenOff"));
    }

    @Test
    public void homeInACallEntersPictureInPictureWhereTheDeviceCan() {
        final PackageManager packages = activity.getPackageManager();
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false);
        // Without the picture-in-picture feature, the call reports false instead of entering the
        // mode.
        assertFalse(activity.enterPictureInPicture());

        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        activity.callActive = true;
        // userLeaving is the callback for the user leaving, as on home. With the feature and an
        // active call, the activity must then be in picture-in-picture.
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test
    public void sequencesOnlyGrowAndAlertsStop() {
        activity.lastSequence = 5;
        // 3 and null both give 6, one above lastSequence 5. The repeated 6 shows the first call
        // did not raise lastSequence. 9, being higher, comes back unchanged.
        assertEquals(6, activity.resolveSequence(3));
        assertEquals(6, activity.resolveSequence(null));
        assertEquals(9, activity.resolveSequence(9));

        activity.ringtone = new Ringtone(activity, true);
        final Vibrator vibrator = activity.getSystemService(Vibrator.class);
        vibrator.vibrate(60000);
        activity.vibrator = vibrator;
        activity.toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
        // Stopping alerts for sequence 8 must stop the vibration started above and drop all three
        // alert objects.
        activity.stopCallAlerts(8);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertNull(activity.ringtone);
        assertNull(activity.vibrator);
        assertNull(activity.toneGenerator);
        // A lower sequence after that leaves lastSequence at 8.
        activity.stopCallAlerts(2);
        assertEquals(8, activity.lastSequence);
    }

    @Test
    public void activityResultsAnswerTheirPendingCallOnce() {
        final List<Object> answers = new ArrayList<>();
        // answers::add stands in for the reply. PhoneHintRequest.complete clears
        // pendingFileCallback before answering, so the repeated result below adds nothing.
        activity.pendingFileCallback = new PhoneHintRequest(activity, answers::add);
        final Intent picked = new Intent().putExtra("phone_number", "+15550100");
        activity.onActivityResult(7013, Activity.RESULT_OK, picked);
        activity.onActivityResult(7013, Activity.RESULT_OK, picked);
        activity.pendingFileCallback = new PhoneHintRequest(activity, answers::add);
        // A cancelled pick answers null.
        activity.onActivityResult(7013, Activity.RESULT_CANCELED, null);
        activity.pendingFileCallback = new PhoneHintRequest(activity, answers::add);
        // A result without a phone_number extra also answers null, although the stub client throws
        // IllegalArgumentException for it.
        activity.onActivityResult(7013, Activity.RESULT_OK, new Intent());

        activity.pendingResult = answers::add;
        // Code 7012 answers pendingResult with true. The second such result finds nothing pending,
        // so the list ends with a single true.
        activity.onActivityResult(7012, Activity.RESULT_OK, null);
        activity.onActivityResult(7012, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("+15550100", null, null, true), answers);
    }
}
