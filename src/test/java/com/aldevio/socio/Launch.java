/*
 * Chooses the intent from system properties: the app's launch intent, or a share intent when
 * share.text or share.files is set. It sends log lines to standard output and, for a share, waits
 * as ShareTest does for the copied payload before printing it.
 */
package com.aldevio.socio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric, its host here, and prints its log:
 * mvn -q test -Dtest=Launch [-Dshare.text=…] [-Dshare.files=a,b]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws InterruptedException {
        ShadowLog.stream = System.out;
        final String text = System.getProperty("share.text");
        final String paths = System.getProperty("share.files");
        final Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager()
            .getLaunchIntentForPackage(context.getPackageName());
        // Either property makes a share; share.text alone gives a SEND with text and no stream.
        final boolean sharing = text != null || paths != null;
        if (sharing) {
            final ArrayList<Uri> uris = new ArrayList<>();
            if (paths != null) {
                // Paths are split on commas and trimmed, so "a, b" gives two file URIs, each made
                // absolute against the working directory.
                for (final String path : paths.split(",")) {
                    uris.add(Uri.fromFile(new File(path.trim()).getAbsoluteFile()));
                }
            }
            // Two or more paths need SEND_MULTIPLE with a URI list; a single path goes in as one
            // EXTRA_STREAM, and no path adds no stream.
            intent = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND)
                .setType("*/*")
                .putExtra(Intent.EXTRA_TEXT, text);
            if (uris.size() > 1) {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            } else if (!uris.isEmpty()) {
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            }
        }
        final MainActivity activity =
            Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Prints null if the payload doesn't arrive within awaitMedia's wait.
        if (sharing) System.out.println("pendingMedia: " + ShareTest.awaitMedia(activity));
    }
}
