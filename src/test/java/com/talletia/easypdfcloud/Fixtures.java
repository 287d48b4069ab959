/*
 * Shared helpers for the Robolectric tests: file helpers rooted at the app folder on emulated
 * external storage, readers of the main screen's list and its row popup, control over when
 * AsyncTasks run, a registered outside viewer, a local HTTP server with a fixed answer, and a
 * content provider for picked files. The static PickedFiles.files map is the state that provide()
 * fills and the provider reads when the resolver queries it. taskExecutor must be installed before
 * the app starts its tasks so that they wait on the paused executor, and runTasks then drains
 * them.
 */
package com.talletia.easypdfcloud;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the app's tests share: the app folder, files to pick, a content provider, the popup. */
final class Fixtures {

    /**
     * The path is relative, so it resolves against the working directory, which is the project
     * root that the tests' other "src/main/..." paths also rely on.
     */
    static final String APP_PROPERTIES = "src/main/assets/app.properties";

    private Fixtures() {
    }

    /**
     * The file is loaded again on every call; a missing or unreadable file throws the IOException
     * to the calling test.
     */
    static Properties settings() throws IOException {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(APP_PROPERTIES)) {
            settings.load(in);
        }
        return settings;
    }

    /**
     * The folder that the activity lists and copies its example PDF into, so files written here
     * before setupActivity show up as rows.
     */
    static File appFolder() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.easypdf.doc");
    }

    static File write(File file, String text) throws IOException {
        return write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    static File write(File file, byte[] data) throws IOException {
        // Creating missing parents lets a test write into the app folder before any activity has
        // created it; mkdirs' result is ignored, so a failure surfaces as the IOException from
        // Files.write, which otherwise replaces any existing content.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Decodes as UTF-8, the same charset write(File, String) encodes with, so text round-trips.
     */
    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A file elsewhere on external storage, as a picker would hand it over. */
    static File download(String name, String text) throws IOException {
        return write(new File(Environment.getExternalStorageDirectory(), "Download/" + name), text);
    }

    /**
     * Reads the adapter rather than the list's child views, so the names follow the current filter
     * and sort order and include rows that are not laid out.
     */
    static List<String> listedNames(MainActivity activity) {
        ListView list = activity.findViewById(R.id.filelist);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FileMetadata) list.getAdapter().getItem(i)).getFileName());
        }
        return names;
    }

    /** Clicks the row of the listed file and then the popup's item at the given position. */
    static void popupItem(MainActivity activity, String fileName, int item) {
        ListView list = activity.findViewById(R.id.filelist);
        // The file must be listed; indexOf gives -1 for a name that is not, and no row is then
        // clicked.
        int row = listedNames(activity).indexOf(fileName);
        // Lets pending main-thread work such as a list update finish before the row is built, so
        // the index matches what the adapter holds.
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh row view from the adapter works for any position, whereas the list's children
        // exist only for laid-out rows.
        View rowView = list.getAdapter().getView(row, null, list);
        list.performItemClick(rowView, row, row);
        // The click shows a new popup, which Robolectric records as the latest one; its items are
        // in the order Open 0, Convert 1, Share 2, Delete 3, as FileListTest checks.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((ViewGroup) content).getChildAt(item).performClick();
        // Runs what the item posted, such as toasts, dialogs and list refreshes, so the caller can
        // assert on them right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the AsyncTasks that the app starts through the returned executor. */
    static PausedExecutorService taskExecutor() {
        // Tasks submitted to this executor wait until runAll, so a test can check the state before
        // a task runs.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        return executor;
    }

    static void runTasks(PausedExecutorService executor) {
        // Idling first lets main-thread work submit its tasks, runAll then runs them, and the
        // second idle delivers the results they post back to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers another app's viewer for the type, so that the app's own activity is not the only one. */
    static void installViewer(String mimeType) throws Exception {
        // The component is only registered with the shadow package manager and never started, so
        // no such class is needed.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only file: URIs match, which is the data that Open sends as Uri.fromFile.
        filter.addDataScheme("file");
        filter.addDataType(mimeType);
        // If the activity is already present, only another filter is added, so calling this once
        // per type gives one component that takes every type installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /**
     * A server on this machine that gives every request the same answer: the status, a
     * Content-Disposition naming answer.pdf, and the body sent chunked, without a length (none when
     * null).
     */
    static HttpServer answering(int port, int status, String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            // Reads the whole upload before answering, so the client finishes sending before it
            // sees the status.
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"answer.pdf\"");
            // A length of 0 sends the body chunked with no Content-Length, and -1 sends no body at
            // all; for example, body "x" is sent as one chunk.
            exchange.sendResponseHeaders(status, body == null ? -1 : 0);
            if (body != null) {
                exchange.getResponseBody().write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Closing the exchange ends the chunked body, so the client's read reaches its end.
            exchange.close();
        });
        // Serving happens on the server's own thread; the caller must stop the server, or the port
        // stays bound for the tests that follow.
        server.start();
        return server;
    }

    /**
     * The Intent that a picker's activity result carries, with nothing but the data URI set.
     */
    static Intent result(Uri data) {
        return new Intent().setData(data);
    }

    /**
     * Serves the file as content://files/NAME, as another app's provider would; a NAME that
     * starts with "unnamed" has no display name.
     */
    static Uri provide(String name, File file) {
        // Encoding keeps a name with spaces or slashes in one path segment, which
        // getLastPathSegment decodes back to the map key.
        Uri uri = Uri.parse("content://files/" + Uri.encode(name));
        // Entries are never removed, so providing the same name again replaces the file behind it.
        PickedFiles.files.put(name, file);
        // Each call sets up a new provider for the "files" authority, and every instance reads the
        // same static map.
        Robolectric.setupContentProvider(PickedFiles.class, "files");
        return supply(uri, file);
    }

    /** Lets the content resolver open the URI, reading the file. */
    static Uri supply(Uri uri, File file) {
        // Each open gets a new stream on the file, so the URI can be read more than once; a file
        // that is missing by then throws IllegalStateException rather than FileNotFoundException.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    static Uri provide(File file) {
        return provide(file.getName(), file);
    }

    /** Answers the provided files' display name, MediaStore DATA path and type. */
    public static class PickedFiles extends ContentProvider {
        /**
         * Static, because Robolectric creates the provider instances itself and provide() has no
         * handle on them.
         */
        static final Map<String, File> files = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String name = uri.getLastPathSegment();
            MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, MediaStore.Images.Media.DATA });
            // A name starting with "unnamed" gives a cursor with the columns but no row, so
            // callers find neither a display name nor a path.
            if (!name.startsWith("unnamed")) {
                // The name must have been provided; for any other name, files.get returns null and
                // the query throws.
                cursor.addRow(new Object[] { name, files.get(name).getAbsolutePath() });
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            String name = uri.getLastPathSegment();
            // The extension is the text after the last dot, for example "txt" from "notes.txt"; a
            // name with no dot passes the whole name as the extension.
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Insert, delete and update change nothing: insert gives no URI and the others report
            // zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
