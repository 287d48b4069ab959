/*
 * Exercises conversion end to end from MainActivity. The PDF to Word and Word to PDF menu items
 * start a picker whose result is converted, and item 1 of a row's popup converts that listed file.
 * Background work runs on the PausedExecutorService from Fixtures.taskExecutor, so each test calls
 * runTasks before it checks output files, the list and the ACTION_VIEW intent. Failures are read
 * from the latest AlertDialog's message through failure(). Further tests cover size limits and the
 * cellular question, a missing network, names that cannot be converted, and service or auth
 * failures.
 */
package com.talletia.easypdfcloud;

import static com.talletia.easypdfcloud.Fixtures.appFolder;
import static com.talletia.easypdfcloud.Fixtures.download;
import static com.talletia.easypdfcloud.Fixtures.installViewer;
import static com.talletia.easypdfcloud.Fixtures.listedNames;
import static com.talletia.easypdfcloud.Fixtures.popupItem;
import static com.talletia.easypdfcloud.Fixtures.read;
import static com.talletia.easypdfcloud.Fixtures.result;
import static com.talletia.easypdfcloud.Fixtures.runTasks;
import static com.talletia.easypdfcloud.Fixtures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;

import conversionservice.ConversionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** PDF to Word and to PDF from the menu, and Convert from a row's popup. */
@RunWith(RobolectricTestRunner.class)
public class ConversionTest {

    private ConversionService service;
    /**
     * Holds background tasks until runTasks releases them, so the assertions see the state after
     * the conversion has finished.
     */
    private PausedExecutorService tasks;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        service = ConversionService.start(Fixtures.APP_PROPERTIES);
        tasks = Fixtures.taskExecutor();
        // Built after the service has started; tests that write files first rebuild it so that the
        // list includes those files.
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private Intent nextViewer() {
        // After the tasks have run, the result is opened through the next started activity, which
        // must be an ACTION_VIEW.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        return viewer;
    }

    private String failure() {
        // Reads the message of the newest AlertDialog, where both conversion failures and the
        // Wi-Fi question appear.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void pdfToWordFromTheMenuConvertsThePickedPdf() throws Exception {
        installViewer("application/msword");
        // Copies the bundled easyPDF-info.pdf next to the downloads as report.pdf, so the
        // conversion receives a real PDF.
        File picked = write(new File(download("x", "").getParentFile(), "report.pdf"), java.nio.file.Files.readAllBytes(new File("src/main/assets/easyPDF-info.pdf").toPath()));

        shadowOf(activity).clickMenuItem(R.id.action_pdf2word);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("application/pdf", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result(Uri.fromFile(picked)));
        runTasks(tasks);

        File output = new File(appFolder(), "report.doc");
        // The expected size is the picked file's length; in this Word output the parentheses are
        // not escaped, unlike in the PDF outputs.
        assertTrue(read(output).contains("Converted from report.pdf (" + picked.length() + " bytes)"));
        // The picked PDF is also copied into the app folder, beside its output.
        assertTrue(new File(appFolder(), "report.pdf").exists());
        assertTrue(listedNames(activity).contains("report.doc"));
        Intent viewer = nextViewer();
        // The viewer receives a file: URI of the output and the Word MIME type installed above.
        assertEquals(Uri.fromFile(output), viewer.getData());
        assertEquals("application/msword", viewer.getType());
    }

    @Test
    public void wordToPdfFromTheMenuConvertsAPickedContentFile() throws Exception {
        installViewer("application/pdf");
        Uri picked = Fixtures.provide(write(new File(activity.getCacheDir(), "notes.txt"), "Meeting notes"));

        shadowOf(activity).clickMenuItem(R.id.action_word2pdf);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result(picked));
        runTasks(tasks);

        File output = new File(appFolder(), "notes.pdf");
        assertTrue(read(output).startsWith("%PDF-"));
        // 13 is the length of "Meeting notes"; the parentheses are escaped inside PDF text.
        assertTrue(read(output).contains("Converted from notes.txt \\(13 bytes\\)"));
        assertTrue(listedNames(activity).contains("notes.pdf"));
        assertEquals("application/pdf", nextViewer().getType());
    }

    @Test
    public void convertFromTheRowPopupConvertsTheListedFile() throws Exception {
        installViewer("application/pdf");
        write(new File(appFolder(), "letter.docx"), "PK letter");
        // Rebuilt so the new file is listed before its popup is used.
        activity = Robolectric.setupActivity(MainActivity.class);

        // Opens the popup for the letter.docx row and clicks its item at position 1, the convert
        // action.
        popupItem(activity, "letter.docx", 1);
        runTasks(tasks);

        assertTrue(read(new File(appFolder(), "letter.pdf")).contains("Converted from letter.docx \\(9 bytes\\)"));
        assertTrue(listedNames(activity).contains("letter.pdf"));
        assertEquals(Uri.fromFile(new File(appFolder(), "letter.pdf")), nextViewer().getData());

        // converted again, the output takes the first free name, whatever order the folder lists in
        for (String taken : new String[] { "letter0.pdf", "letter01.pdf", "letter012.pdf" }) {
            // Each candidate name adds the next counter digit to the previous candidate: letter,
            // letter0, letter01 and letter012 are all taken, so the output must land on
            // letter0123.pdf and leave the others untouched.
            write(new File(appFolder(), taken), "kept");
        }
        popupItem(activity, "letter.docx", 1);
        runTasks(tasks);
        assertTrue(read(new File(appFolder(), "letter0123.pdf")).contains("Converted from letter.docx"));
        assertEquals("kept", read(new File(appFolder(), "letter01.pdf")));
        assertEquals("kept", read(new File(appFolder(), "letter012.pdf")));
    }

    @Test
    public void sizeLimitsRefuseLargeFilesAndAskOnCellular() throws Exception {
        // 10000001 bytes must be refused as over the 10MB limit; 2000000 bytes is accepted but
        // triggers the question when the network is not Wi-Fi.
        sized("large.txt", 10000001);
        sized("medium.txt", 2000000);
        activity = Robolectric.setupActivity(MainActivity.class);

        popupItem(activity, "large.txt", 1);
        assertEquals("Conversion failed!File is too large. Your file size must be 10MB or less.", failure());

        // With the default network not on Wi-Fi, the medium file opens a question instead of
        // converting; OK goes ahead with the conversion.
        popupItem(activity, "medium.txt", 1);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(failure().startsWith("Wifi is off."));
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runTasks(tasks);
        assertTrue(new File(appFolder(), "medium.pdf").exists());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Once the active network is Wi-Fi, the same file converts without a question.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Deleted so the check proves a new conversion ran, and so the output takes the name
        // medium.pdf again rather than a numbered one.
        new File(appFolder(), "medium.pdf").delete();
        popupItem(activity, "medium.txt", 1);
        runTasks(tasks);
        assertTrue(new File(appFolder(), "medium.pdf").exists());
    }

    private static void sized(String name, long size) throws Exception {
        appFolder().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(new File(appFolder(), name), "rw")) {
            // Extends the file to the exact size without writing any content.
            file.setLength(size);
        }
    }

    @Test
    public void withoutANetworkNothingIsConverted() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: the popup action must stop with a toast before any dialog is shown.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        popupItem(activity, "easyPDF-info.pdf", 1);

        assertEquals("Network error. Retry later.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void namesThatCannotBeConvertedAreRefused() throws Exception {
        // A .zip has no conversion, and ".pdf" has an empty base name; both must end in failure
        // dialogs after the tasks run.
        write(new File(appFolder(), "archive.zip"), "PK");
        write(new File(appFolder(), ".pdf"), "%PDF-1.4");
        activity = Robolectric.setupActivity(MainActivity.class);

        popupItem(activity, "archive.zip", 1);
        runTasks(tasks);
        assertEquals("Conversion failed! Unrecognized file format", failure());

        popupItem(activity, ".pdf", 1);
        runTasks(tasks);
        assertEquals("Conversion failed! File name cannot be empty", failure());
    }

    @Test
    public void serviceFailuresEndInTheFailureDialog() throws Exception {
        // a job that fails: the upload is not a PDF
        write(new File(appFolder(), "fake.pdf"), "not a pdf");
        // Rebuilt so fake.pdf is listed; its content is not a PDF, so the service's job fails and
        // no .doc is written.
        activity = Robolectric.setupActivity(MainActivity.class);
        popupItem(activity, "fake.pdf", 1);
        runTasks(tasks);
        assertEquals("Conversion failed! The file is not a PDF document", failure());
        assertFalse(new File(appFolder(), "fake.doc").exists());

        // a cached workflow id that the service no longer knows
        write(new File(activity.getFilesDir(), "PDF to Word"), "0123456789abcdef");
        // With the stale id planted, the dialog must show the service's "Workflow not found"
        // message.
        popupItem(activity, "easyPDF-info.pdf", 1);
        runTasks(tasks);
        assertEquals("Conversion failed! Workflow not found", failure());

        // a service that does not accept the app's client secret
        service.stop();
        Properties settings = Fixtures.settings();
        // Restarted on the same API port with the same two workflows but another secret, so the
        // app's credentials are rejected and the dialog shows "Unauthorized".
        service = new ConversionService(Uri.parse(settings.getProperty("epc.apiBaseUrl")).getPort(),
                settings.getProperty("epc.clientID"), "another secret", "PDF to Word", "Convert to PDF");
        service.start();
        popupItem(activity, "easyPDF-info.pdf", 1);
        runTasks(tasks);
        assertEquals("Conversion failed! Unauthorized", failure());

        // a job that ends cancelled, with no error reported
        service.stop();
        // One canned 200 JSON answer for every request: it holds the token fields and a finished
        // job whose status is cancelled, with no error field.
        HttpServer cancelling = Fixtures.answering(Uri.parse(settings.getProperty("epc.apiBaseUrl")).getPort(), 200,
                "{\"access_token\":\"t\",\"token_type\":\"bearer\",\"expires_in\":3600,\"scope\":\"epc.api\","
                        + "\"jobID\":\"1\",\"finished\":true,\"status\":\"cancelled\"}");
        try {
            popupItem(activity, "easyPDF-info.pdf", 1);
            runTasks(tasks);
            // With no error from the service, the app's own generic message is shown.
            assertEquals("Conversion failed! Failed to convert the document.", failure());
        } finally {
            // Stopped in finally, so the port is freed even if the assertion fails.
            cancelling.stop(0);
        }
    }
}
