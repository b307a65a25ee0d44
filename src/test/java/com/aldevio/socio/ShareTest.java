/*
 * Robolectric tests of how MainActivity takes in shares and saves to the gallery, plus two helpers
 * that CallTest and Launch also use. Shares are checked through the payload the copy task leaves
 * in pendingMedia and through DartChannel's log lines. Saves are checked through the shadow
 * content resolver's recorded inserts, updates and output streams, and, below API 29, through the
 * files written and scanned.
 */
package com.aldevio.socio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a real file with the given text into the per-test temporary folder and returns its
     * file URI; the rule deletes the folder after the test.
     */
    private Uri file(String name, String content) throws IOException {
        final File file = folder.newFile(name);
        Files.write(file.toPath(), content.getBytes());
        return Uri.fromFile(file);
    }

    /** Waits, with a time limit, for the share's task to hand its payload to the UI thread. */
    static HashMap awaitMedia(MainActivity activity) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds. Idling the main looper runs the
        // runOnUiThread block that sets pendingMedia. On time-out the method returns null.
        for (int i = 0; i < 100 && activity.pendingMedia == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity.pendingMedia;
    }

    /**
     * The stub logs each call as channel name, method and arguments, so a prefix picks out one
     * channel and method, optionally with the start of its arguments.
     */
    static long logged(String prefix) {
        return ShadowLog.getLogsForTag("DartChannel").stream()
            .filter(item -> item.msg.startsWith(prefix)).count();
    }

    @Test
    public void launchKeepsTheWindowSecure() {
        final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.aldevio.socio");
        final MainActivity activity =
            Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The launched activity's window must carry FLAG_SECURE.
        assertTrue((activity.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void sendKeepsOneCopyOfEachReadableStream() throws Exception {
        final Uri first = file("a.txt", "abc");
        // Three streams: a.txt, b.txt with the same bytes, and a file never created. Only a.txt
        // should be kept, since b.txt repeats its hash and the missing file can't be opened.
        final ClipData clip = ClipData.newRawUri("", first);
        clip.addItem(new ClipData.Item(file("b.txt", "abc")));
        clip.addItem(new ClipData.Item(Uri.fromFile(new File(folder.getRoot(), "gone"))));
        final Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "hello").putExtra(Intent.EXTRA_STREAM, first);
        intent.setClipData(clip);

        final HashMap media = awaitMedia(
            Robolectric.buildActivity(MainActivity.class, intent).setup().get());

        assertEquals("hello", media.get("text"));
        final List<Map> files = (List<Map>) media.get("files");
        // The duplicate and the unreadable stream are both dropped.
        assertEquals(1, files.size());
        assertEquals("a.txt", files.get(0).get("name"));
        // size is a Long from File.length, so the literal must be 3L; a plain 3 would box to
        // Integer and not be equal.
        assertEquals(3L, files.get(0).get("size"));
        // The test expects the share's type, text/plain.
        assertEquals("text/plain", files.get(0).get("mimeType"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            files.get(0).get("sha256"));
        assertEquals(1, logged("com.aldevio.socio/methods sharedMedia"));
    }

    @Test
    public void sendMultipleToTheRunningActivityTakesNineFiles() throws Exception {
        final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();
        final ArrayList<Uri> uris = new ArrayList<>();
        // Ten files with distinct contents, so no hash repeats and only the cap can drop one.
        for (int i = 0; i < 10; i++) uris.add(file(i + ".txt", "file " + i));
        // newIntent delivers the share to the already running activity instead of at launch.
        controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));

        final List<Map> files = (List<Map>) awaitMedia(controller.get()).get("files");
        // Nine of ten are kept and the last kept is 8.txt, so the first nine are taken in order.
        assertEquals(9, files.size());
        assertEquals("8.txt", files.get(8).get("name"));
    }

    @Test
    public void blankShareStartsNoTask() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "  ")).setup().get();
        // Whitespace-only text with no stream must start nothing; the sleep and idle give a
        // wrongly started task time to post a payload.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.pendingMedia);
    }

    @Test
    public void saveToGalleryGoesThroughMediaStore() throws Exception {
        final MainActivity activity =
            Robolectric.buildActivity(MainActivity.class).setup().get();
        final ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        final Uri movies =
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The test expects the insert to return movies/1 and registers an output stream there to
        // catch the bytes written.
        resolver.registerOutputStream(Uri.withAppendedPath(movies, "1"), written);

        assertEquals(movies + "/1", activity.saveToGallery(
            file("clip.bin", "abc").getPath(), "clip.mov", "video", null));

        assertEquals("abc", written.toString());
        assertEquals(movies, resolver.getInsertStatements().get(0).getUri());
        final ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("clip.mov", values.get(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("video/quicktime", values.get(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Movies/Socio", values.get(MediaStore.MediaColumns.RELATIVE_PATH));
        // The row is inserted with IS_PENDING 1, and the first update sets it to 0 after the bytes
        // are written.
        assertEquals(1, values.get(MediaStore.MediaColumns.IS_PENDING));
        assertEquals(0, resolver.getUpdateStatements().get(0).getContentValues()
            .get(MediaStore.MediaColumns.IS_PENDING));

        // A blank path gives source_path_missing. An existing but empty file gives
        // source_file_missing. Both come as IOException messages.
        assertEquals("source_path_missing", saveError(activity, " "));
        assertEquals("source_file_missing", saveError(activity, folder.newFile().getPath()));
    }

    /**
     * Returns the IOException's message, or null if the save succeeds.
     */
    private static String saveError(MainActivity activity, String path) {
        try {
            activity.saveToGallery(path, null, "image", null);
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    /**
     * With sdk 28 the save writes a file under the public Pictures folder itself instead of
     * inserting through MediaStore.
     */
    @Test
    @Config(sdk = 28)
    public void saveToGalleryBelowApi29WritesAFileAndScansIt() throws Exception {
        final MainActivity activity =
            Robolectric.buildActivity(MainActivity.class).setup().get();
        final String source = file("photo.png", "abc").getPath();

        // The slash and colon in the name become underscores. Saving the same name again adds _1
        // before the extension instead of overwriting.
        final String first = activity.saveToGallery(source, "a/b:c.png", "image", null);
        final String second = activity.saveToGallery(source, "a/b:c.png", "image", null);

        final File pictures = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES), "Socio");
        assertEquals(new File(pictures, "a_b_c.png").getPath(), first);
        assertEquals(new File(pictures, "a_b_c_1.png").getPath(), second);
        assertEquals("abc", new String(Files.readAllBytes(new File(second).toPath())));
        // Each written file must be handed to the media scanner with the type image/png.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(first));
        assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("image/png"));
    }
}
