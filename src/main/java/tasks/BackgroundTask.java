/*
 * Turns a share into one payload for Dart. It takes at most maxFiles of the URIs in order, streams
 * each into the cache's shared folder, hashes the copy, and records its path, name, type, size and
 * SHA-256. A copy is deleted and left out when its stream can't be read or, unless allowDuplicates
 * is set, when its hash repeats an earlier kept copy. The text and file list are then put on the
 * activity's pendingMedia and sent as sharedMedia, both inside one runOnUiThread block.
 */
package tasks;

import android.content.ContentResolver;
import android.net.Uri;

import com.aldevio.socio.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Copies a share's streams into the cache and hands the text and the copies to Dart as
 * sharedMedia.
 */
public class BackgroundTask implements Runnable {

    private final MainActivity activity;
    private final ArrayList<Uri> uris;
    private final String text;
    private final String mimeType;
    private final int maxFiles;
    private final boolean allowDuplicates;

    public BackgroundTask(MainActivity activity, ArrayList<Uri> uris, String text,
        String mimeType, int maxFiles, boolean allowDuplicates) {
        this.activity = activity;
        this.uris = uris;
        this.text = text;
        this.mimeType = mimeType;
        this.maxFiles = maxFiles;
        this.allowDuplicates = allowDuplicates;
    }

    @Override
    public void run() {
        final ContentResolver resolver = activity.getContentResolver();
        final File directory = new File(activity.getCacheDir(), "shared");
        directory.mkdirs();
        final ArrayList<HashMap<String, Object>> files = new ArrayList<>();
        final HashSet<String> hashes = new HashSet<>();
        // min caps the work at maxFiles: with ten URIs and a cap of nine, the tenth is never
        // opened. A skipped item still uses up its index.
        for (int index = 0; index < Math.min(uris.size(), maxFiles); index++) {
            final Uri uri = uris.get(index);
            final String name = uri.getLastPathSegment();
            // The index prefix keeps two sources with the same last path segment from writing into
            // one file.
            final File copy = new File(directory, index + "_" + name);
            final String sha256;
            try {
                try (InputStream input = resolver.openInputStream(uri);
                     FileOutputStream output = new FileOutputStream(copy)) {
                    final byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                }
                // The digest is taken from the copy on disk after try-with-resources has closed
                // both streams, so it covers every byte written.
                sha256 = MainActivity.sha256Hex(copy);
            } catch (IOException | NoSuchAlgorithmException e) {
                // A stream that can't be read is skipped.
                copy.delete();
                continue;
            }
            // hashes.add returns false for a digest already seen, so with a.txt and b.txt both
            // holding abc, the later b.txt copy is deleted and a.txt stays.
            if (!allowDuplicates && !hashes.add(sha256)) {
                copy.delete();
                continue;
            }
            final String type = resolver.getType(uri);
            final HashMap<String, Object> file = new HashMap<>();
            file.put("path", copy.getAbsolutePath());
            file.put("name", name);
            // The resolver's type for this URI is used when it has one; otherwise the share's
            // overall type is used.
            file.put("mimeType", type != null ? type : mimeType);
            file.put("size", copy.length());
            file.put("sha256", sha256);
            files.add(file);
        }
        final HashMap<String, Object> payload = new HashMap<>();
        payload.put("text", text);
        payload.put("files", files);
        // The field and the channel call are set together on the UI thread; while methodChannel is
        // null the payload only stays in pendingMedia.
        activity.runOnUiThread(() -> {
            activity.pendingMedia = payload;
            if (activity.methodChannel != null) {
                activity.methodChannel.invoke("sharedMedia", payload, null);
            }
        });
    }
}
