/*
 * Hosts the app UI and connects it to native call and media features. Incoming share intents are
 * gathered into a deduplicated URI list and handed to a background task. While callActive is set,
 * back presses and screen-off stops become events on eventSink, and a user-leave hint switches to
 * picture-in-picture. lastSequence tracks the highest alert sequence seen, and stopCallAlerts
 * tears down the ringtone, vibration and tones. onActivityResult routes request codes 7013 and
 * 7012 to pending callbacks, and saveToGallery copies a file into shared storage through
 * MediaStore or a public directory, depending on API level.
 */
package com.aldevio.socio;

import base.BaseActivity;

import app.bridge.MotionSensorListener;
import app.bridge.PhoneHintRequest;

import identity.SignInClients;

import messaging.DartChannel;

import reply.ReplyCallback;

import tasks.BackgroundTask;

import android.app.PictureInPictureParams;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Rational;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class MainActivity extends BaseActivity {

    public DartChannel methodChannel;
    /**
     * Both channels are created by name in onCreate; eventSink carries events to the UI such as
     * "hardwareBack" and "screenOff".
     */
    public DartChannel eventSink;

    /**
     * Request waiting for the 7013 phone number hint result.
     */
    public PhoneHintRequest pendingFileCallback;
    public HashMap pendingMedia;
    /**
     * Held until a 7012 result arrives; onActivityResult clears it before replying, so each
     * callback answers only once.
     */
    public ReplyCallback pendingResult;

    public Ringtone ringtone;
    public Vibrator vibrator;
    public ToneGenerator toneGenerator;

    public boolean callActive = false;
    public boolean backDisabled = false;

    public MotionSensorListener lifecycleListener;
    /**
     * Highest sequence accepted so far. resolveSequence hands out values above it, and
     * stopCallAlerts raises it.
     */
    public long lastSequence = 0L;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing FLAG_SECURE as both value and mask blocks screenshots and screen recording of
        // the window and hides its content in the recent-apps preview.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        );
        methodChannel = new DartChannel("com.aldevio.socio/methods");
        eventSink = new DartChannel("com.aldevio.socio/events");
        // Handles the share intent that launched the activity; later shares arrive through
        // onNewIntent.
        handleShareIntent(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent instead of the one that launched the
        // activity.
        setIntent(intent);
        handleShareIntent(intent);
    }

    public final void handleShareIntent(final Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        // Only ACTION_SEND and ACTION_SEND_MULTIPLE are handled; any other action returns here.
        if (!Intent.ACTION_SEND.equals(action)
            && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;

        final String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        final String baseMime = intent.getType();
        final ArrayList<Uri> uris = new ArrayList<>();
        // URIs are collected from the single EXTRA_STREAM, the EXTRA_STREAM list and ClipData, in
        // that order. Keying the seen set on toString means a URI that appears both as
        // EXTRA_STREAM and in ClipData is passed only once, in the position where it was first
        // seen.
        final HashSet<String> seen = new HashSet<>();

        final Uri single = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (single != null && seen.add(single.toString())) uris.add(single);

        final ArrayList<Uri> multiple = intent.getParcelableArrayListExtra(
            Intent.EXTRA_STREAM
        );
        if (multiple != null) {
            for (final Uri uri : multiple) {
                if (uri != null && seen.add(uri.toString())) uris.add(uri);
            }
        }

        final ClipData clip = intent.getClipData();
        if (clip != null) {
            for (int index = 0; index < clip.getItemCount(); index++) {
                final Uri uri = clip.getItemAt(index).getUri();
                if (uri != null && seen.add(uri.toString())) uris.add(uri);
            }
        }

        // The method returns only when there is neither non-blank text nor any URI;
        // whitespace-only text with one URI still goes on.
        if ((text == null || text.trim().isEmpty()) && uris.isEmpty()) return;

        // Shared text and files are handled off the main thread.
        new Thread(
            new BackgroundTask(this, uris, text, baseMime, 9, false)
        ).start();
    }

    @Override
    public final void onBackPressed() {
        // During a call, unless backDisabled is set, back is reported to the UI as "hardwareBack"
        // and the activity is not finished; in every other case the default handling applies.
        if (callActive && !backDisabled && eventSink != null) {
            eventSink.invoke("hardwareBack", null, null);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onStop() {
        super.onStop();
        // The listener is stopped on every stop, whether or not a call is active.
        if (lifecycleListener != null) lifecycleListener.stopListening();
        final PowerManager power =
            (PowerManager) getSystemService(POWER_SERVICE);
        // isInteractive is false when the screen has gone off, so this stop came from the display
        // turning off rather than from navigation; only that case during a call is reported as
        // "screenOff".
        if (callActive && power != null && !power.isInteractive()
            && eventSink != null) {
            eventSink.invoke("screenOff", null, null);
        }
    }

    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving through home or recents during a call shrinks the call into picture-in-picture
        // instead of hiding it.
        if (callActive) enterPictureInPicture();
    }

    public final boolean enterPictureInPicture() {
        // Returns false below Android O or on devices without the picture-in-picture feature.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || !getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_PICTURE_IN_PICTURE
            )) return false;
        try {
            // Uses a 9:16 portrait aspect ratio. The return value reports whether the system
            // entered the mode, and an IllegalStateException from the call is turned into false.
            return enterPictureInPictureMode(
                new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(9, 16))
                    .build()
            );
        } catch (IllegalStateException ignored) {
            return false;
        }
    }

    /**
     * A number of any boxed type is truncated to a long, so 7.9 becomes 7. Anything else,
     * including null, yields the next sequence after lastSequence.
     */
    public final long asLongOrNext(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return lastSequence + 1L;
    }

    public final long resolveSequence(Object value) {
        // Never returns less than lastSequence + 1. With lastSequence at 5, an input of 3 gives 6,
        // an input of 10 gives 10, and a non-number gives 6. lastSequence itself is not updated
        // here.
        return Math.max(lastSequence + 1L, asLongOrNext(value));
    }

    public final void stopCallAlerts(long sequence) {
        // Math.max only raises lastSequence, so a lower sequence arriving late cannot roll it
        // back.
        lastSequence = Math.max(lastSequence, sequence);
        // Each alert is stopped and then nulled. A repeat call therefore leaves the alerts alone
        // but still updates lastSequence.
        if (ringtone != null) {
            if (ringtone.isPlaying()) ringtone.stop();
            ringtone = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            // release frees the generator's native resources, so it cannot be reused and is
            // dropped.
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode,
        Intent data) {
        final PhoneHintRequest request = pendingFileCallback;
        // 7013: phone number hint picker
        if (request != null && requestCode == 7013) {
            // The request is completed once on every path: with the extracted number, or with null
            // on cancel, on missing data or on any exception while reading the number.
            if (resultCode == RESULT_OK && data != null) {
                try {
                    request.complete(
                        SignInClients.forActivity(
                            request.activity
                        ).phoneNumberFromIntent(data)
                    );
                    return;
                } catch (Exception ignored) {
                    request.complete(null);
                    return;
                }
            }
            request.complete(null);
            return;
        }
        // 7012: request answered with a plain success flag
        if (requestCode == 7012) {
            // With no pending result, a 7012 result falls through to super instead of being
            // dropped.
            final ReplyCallback result = pendingResult;
            if (result != null) {
                pendingResult = null;
                result.success(resultCode == RESULT_OK);
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Validates the source, picks a display name and MIME type, then writes the file into
     * Pictures/Socio or Movies/Socio. On Android Q and later it returns the MediaStore content URI
     * string; below Q it returns the absolute file path. Every failure is raised as an IOException
     * with a short code as its message.
     */
    public final String saveToGallery(String sourcePath, String fileName,
        String mediaType, String mimeType) throws IOException {
        if (sourcePath == null || sourcePath.trim().isEmpty()) {
            throw new IOException("source_path_missing");
        }
        final File source = new File(sourcePath);
        if (!source.exists() || source.length() == 0L) {
            throw new IOException("source_file_missing");
        }
        // A blank fileName falls back to the source file's name. Each of \ / : * ? " < > | becomes
        // an underscore, so "a/b:c.png" gives "a_b_c.png", and a name left empty after trimming
        // becomes "socio_media".
        String name = (fileName == null || fileName.trim().isEmpty()
            ? source.getName()
            : fileName).replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        if (name.isEmpty()) name = "socio_media";
        final boolean isVideo = "video".equals(mediaType);
        // An explicit MIME type is kept as given. Otherwise the extension decides first and
        // mediaType second: "clip.mov" is video/quicktime for any mediaType, "x.bin" with
        // mediaType "video" is video/mp4, and "x.bin" otherwise is image/jpeg.
        if (mimeType == null || mimeType.trim().isEmpty()) {
            final String lower = name.toLowerCase();
            if (lower.endsWith(".png")) {
                mimeType = "image/png";
            } else if (lower.endsWith(".webp")) {
                mimeType = "image/webp";
            } else if (lower.endsWith(".gif")) {
                mimeType = "image/gif";
            } else if (lower.endsWith(".mov")) {
                mimeType = "video/quicktime";
            } else if (isVideo) {
                mimeType = "video/mp4";
            } else {
                mimeType = "image/jpeg";
            }
        }
        final String directoryType = isVideo
            ? Environment.DIRECTORY_MOVIES
            : Environment.DIRECTORY_PICTURES;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final ContentResolver resolver = getContentResolver();
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                directoryType + "/Socio");
            // IS_PENDING set to 1 hides the entry from other apps while its bytes are written; it
            // is cleared only after a successful copy.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            final Uri collection = isVideo
                ? MediaStore.Video.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY)
                : MediaStore.Images.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY);
            final Uri uri = resolver.insert(collection, values);
            if (uri == null) {
                throw new IOException("media_store_insert_failed");
            }
            // The catch also covers the null-stream case, so any failure deletes the inserted row
            // before the exception is rethrown.
            try (OutputStream stream = resolver.openOutputStream(uri)) {
                if (stream == null) {
                    throw new IOException("media_store_output_failed");
                }
                copyFile(source, stream);
            } catch (IOException e) {
                // Drop the half-written entry before rethrowing.
                resolver.delete(uri, null, null);
                throw e;
            }
            // Clearing values first means the update sends only the IS_PENDING change.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return uri.toString();
        }

        // Below Q, the file goes straight into the public Socio folder, and the media scanner is
        // told about it afterwards.
        final File directory = new File(
            Environment.getExternalStoragePublicDirectory(directoryType),
            "Socio"
        );
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("gallery_directory_create_failed");
        }
        File target = new File(directory, name);
        if (target.exists()) {
            // Append _1, _2, ... before the extension until the name is free.
            final int dot = name.lastIndexOf('.');
            final String base;
            final String extension;
            // Requiring dot > 0 keeps a leading-dot name such as ".nomedia" whole, giving
            // ".nomedia_1". A name like "photo.png" tries "photo_1.png", then "photo_2.png", and
            // so on until one is free.
            if (dot > 0) {
                base = name.substring(0, dot);
                extension = name.substring(dot);
            } else {
                base = name;
                extension = "";
            }
            int counter = 1;
            do {
                target = new File(directory,
                    base + "_" + counter + extension);
                counter++;
            } while (target.exists());
        }
        try (FileOutputStream stream = new FileOutputStream(target)) {
            copyFile(source, stream);
        }
        // Scanning registers the new file with the media database so galleries can list it. The
        // null callback means the path is returned without waiting for the scan.
        MediaScannerConnection.scanFile(
            this,
            new String[]{target.getAbsolutePath()},
            new String[]{mimeType},
            null
        );
        return target.getAbsolutePath();
    }

    /**
     * Streams the file in 64 KiB chunks and flushes. The input is closed here, but the output is
     * left open for the caller's try-with-resources to close.
     */
    public static void copyFile(File source, OutputStream output)
        throws IOException {
        try (FileInputStream input = new FileInputStream(source)) {
            final byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
        }
    }

    /**
     * Reads the file in 8 KiB chunks and renders each of the 32 digest bytes as two lowercase hex
     * digits, giving a 64-character string. %02x prints a byte's unsigned value, so -1 becomes
     * "ff".
     */
    public static String sha256Hex(File file)
        throws IOException, NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        final byte[] buffer = new byte[8192];
        try (FileInputStream input = new FileInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        final StringBuilder builder = new StringBuilder();
        for (final byte value : digest.digest()) {
            builder.append(String.format(Locale.US, "%02x", value));
        }
        return builder.toString();
    }
}
