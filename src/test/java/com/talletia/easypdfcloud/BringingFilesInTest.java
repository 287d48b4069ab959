/*
 * Drives the three picker activities and ReceiveNConvertActivity through Robolectric. Each one is
 * started with a sort position and handed a picked or shared URI. It must then copy the content
 * into the app folder and start MainActivity, whose list is checked with Fixtures.listedNames. The
 * pick helper answers the picker's first request for a result with RESULT_OK, and mainStartedBy
 * builds the MainActivity from the intent the picker started. Further tests cover names with
 * special characters, unreadable picks, names that leave the folder, and content without a usable
 * name.
 */
package com.talletia.easypdfcloud;

import static com.talletia.easypdfcloud.Fixtures.appFolder;
import static com.talletia.easypdfcloud.Fixtures.download;
import static com.talletia.easypdfcloud.Fixtures.listedNames;
import static com.talletia.easypdfcloud.Fixtures.provide;
import static com.talletia.easypdfcloud.Fixtures.read;
import static com.talletia.easypdfcloud.Fixtures.result;
import static com.talletia.easypdfcloud.Fixtures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The upload dialog's pickers, and files that other apps open with this app. */
@RunWith(RobolectricTestRunner.class)
public class BringingFilesInTest {

    /**
     * Position 2 of SortDialogFragment's options; it is passed to the pickers, and the photo test
     * checks that the MainActivity they start lists in this order.
     */
    private static final int NEWEST_FIRST = 2;

    /** The app has run before: its folder is there. */
    @Before
    public void setUp() {
        // Creating the folder up front means the pickers copy into a directory that already
        // exists, as after a first run.
        appFolder().mkdirs();
    }

    private static Intent withPosition(Class<? extends Activity> picker) {
        // The same extra name SortDialogFragment reads its checked row from.
        return new Intent(RuntimeEnvironment.getApplication(), picker).putExtra("position", NEWEST_FIRST);
    }

    /** Starts the picker, hands it the picked URI, and opens the MainActivity that it starts. */
    private static Activity pick(Class<? extends Activity> picker, Uri picked) {
        Activity activity = Robolectric.buildActivity(picker, withPosition(picker)).setup().get();
        // During setup the picker starts its own document or image request; that request is taken
        // here and answered as if a file had been chosen.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result(picked));
        return activity;
    }

    private static MainActivity mainStartedBy(Activity activity) {
        Intent main = shadowOf(activity).getNextStartedActivity();
        // The target is checked first, so a picker that started some other screen fails here
        // rather than inside buildActivity.
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    @Test
    public void uploadDialogStartsThePickers() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Class<?>[] pickers = { RequestPhotoActivity.class, RequestDocumentActivity.class };
        for (int item = 0; item < 2; item++) {
            // Each pass reopens the dialog, since clicking a list item closes it; idling the main
            // looper runs posted work, so the dialog is showing when it is read.
            shadowOf(main).clickMenuItem(R.id.action_upload);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog offers two items: item 0 starts RequestPhotoActivity and item 1 starts
            // RequestDocumentActivity.
            assertEquals(2, dialog.getListView().getAdapter().getCount());
            shadowOf(dialog).clickOnItem(item);
            Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(pickers[item].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void aPickedPhotoIsCopiedIntoTheFolder() throws Exception {
        // The modification time is set to 1000000000000 ms so that, newest first, this file sorts
        // after the photo copied now.
        write(new File(appFolder(), "a-old.txt"), "old").setLastModified(1000000000000L);
        File photo = write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "holiday.jpg"), "jpeg bytes");
        Activity picker = pick(RequestPhotoActivity.class, provide(photo));

        assertEquals("jpeg bytes", read(new File(appFolder(), "holiday.jpg")));
        // The expected list also fixes that the folder holds exactly these three files.
        MainActivity main = mainStartedBy(picker);
        // the sort position is kept: newest first
        assertEquals(Arrays.asList("easyPDF-info.pdf", "holiday.jpg", "a-old.txt"), listedNames(main));
    }

    @Test
    public void aPickedDocumentIsCopiedIntoTheFolder() throws Exception {
        Uri picked = provide(write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "plan.docx"), "PK plan"));
        // Built by hand rather than through pick, so the outgoing request can be checked before it
        // is answered.
        Activity picker = Robolectric.buildActivity(RequestDocumentActivity.class, withPosition(RequestDocumentActivity.class)).setup().get();
        Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
        // ACTION_OPEN_DOCUMENT, with the .docx MIME type from getDocumentType.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", request.getType());
        shadowOf(picker).receiveResult(request, Activity.RESULT_OK, result(picked));

        assertEquals("PK plan", read(new File(appFolder(), "plan.docx")));
        assertTrue(listedNames(mainStartedBy(picker)).contains("plan.docx"));
    }

    @Test
    public void aPickedPdfIsCopiedIntoTheFolder() throws Exception {
        // A file: URI from Fixtures.download, while the other picks use content URIs from provide.
        Activity picker = pick(RequestPDFUploadActivity.class, Uri.fromFile(download("manual.pdf", "%PDF-1.4 manual")));

        assertEquals("%PDF-1.4 manual", read(new File(appFolder(), "manual.pdf")));
        assertTrue(listedNames(mainStartedBy(picker)).contains("manual.pdf"));
        // the main screen is started once: before it there is only the picker's own request
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(picker).getNextStartedActivity().getAction());
        assertEquals(null, shadowOf(picker).getNextStartedActivity());
    }

    private static Activity openWithTheApp(Uri data) {
        // An ACTION_VIEW intent aimed at ReceiveNConvertActivity, as when another app opens a file
        // with this one.
        Intent view = new Intent(Intent.ACTION_VIEW).setData(data);
        view.setClass(RuntimeEnvironment.getApplication(), ReceiveNConvertActivity.class);
        return Robolectric.buildActivity(ReceiveNConvertActivity.class, view).setup().get();
    }

    @Test
    public void aFileOpenedWithTheAppIsCopiedIntoTheFolder() throws Exception {
        Activity receiver = openWithTheApp(Uri.fromFile(download("invoice.pdf", "%PDF-1.4 invoice")));
        assertEquals("%PDF-1.4 invoice", read(new File(appFolder(), "invoice.pdf")));
        assertTrue(listedNames(mainStartedBy(receiver)).contains("invoice.pdf"));
    }

    @Test
    public void contentOpenedWithTheAppIsCopiedIntoTheFolder() throws Exception {
        Uri shared = provide(write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "minutes.txt"), "minutes"));
        Activity receiver = openWithTheApp(shared);
        assertEquals("minutes", read(new File(appFolder(), "minutes.txt")));
        assertTrue(listedNames(mainStartedBy(receiver)).contains("minutes.txt"));
    }

    @Test
    public void namesWithPercentOrPlusAreKeptAsTheyAre() throws Exception {
        // Characters that URL decoding would change: '%' starts an escape and '+' reads as a
        // space, so any extra decoding would alter the name or fail on it.
        String name = "50% off+more";
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        pick(RequestPhotoActivity.class, provide(write(new File(cache, name + ".jpg"), "jpeg bytes")));
        assertEquals("jpeg bytes", read(new File(appFolder(), name + ".jpg")));

        pick(RequestPDFUploadActivity.class, provide(write(new File(cache, name + ".pdf"), "%PDF-1.4 sale")));
        assertEquals("%PDF-1.4 sale", read(new File(appFolder(), name + ".pdf")));

        // a file under /data, opened with the app
        File shared = write(new File(cache, "shared.txt"), "sale notes");
        // The name is encoded into the file URI, so the receiver must decode the path exactly once
        // to get back "50% off+more.txt"; the copied bytes must be those of shared.
        openWithTheApp(Fixtures.supply(Uri.parse("file:///data/local/tmp/" + Uri.encode(name + ".txt")), shared));
        assertEquals("sale notes", read(new File(appFolder(), name + ".txt")));
    }

    @Test
    public void unreadablePicksAreReported() throws Exception {
        // a picker that returns no data
        Activity pdfPicker = Robolectric.buildActivity(RequestPDFUploadActivity.class, withPosition(RequestPDFUploadActivity.class)).setup().get();
        Intent request = shadowOf(pdfPicker).getNextStartedActivityForResult().intent;
        // An empty result Intent carries no URI; it must end in the access toast.
        shadowOf(pdfPicker).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertEquals("Could not access the file", ShadowToast.getTextOfLatestToast());

        // a photo whose MediaStore path can't be read
        File gone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.jpg");
        Activity photoPicker = pick(RequestPhotoActivity.class, provide(gone));
        assertEquals("Could not access the file", ShadowToast.getTextOfLatestToast());
        // The photo picker finishes itself after the failure and copies nothing.
        assertTrue(photoPicker.isFinishing());
        assertFalse(new File(appFolder(), "gone.jpg").exists());
    }

    @Test
    public void aNameOutsideTheFolderIsRefused() throws Exception {
        File outside = write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "evil.pdf"), "%PDF-1.4");
        // A name of "../evil.pdf" would resolve into the folder's parent; the copy must be refused
        // with the reading-problem toast.
        openWithTheApp(provide("../evil.pdf", outside));
        assertEquals("Problem occured while reading the file", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(appFolder().getParentFile(), "evil.pdf").exists());
    }

    @Test
    public void contentWithoutANameGetsTheNextFreeNewDocName() throws Exception {
        // With NewDoc taken, the copy must go to NewDoc0 and leave NewDoc as it was.
        write(new File(appFolder(), "NewDoc"), "taken");
        File content = write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "blob"), "unnamed content");
        pick(RequestPDFUploadActivity.class, provide("unnamed-blob", content));
        assertEquals("unnamed content", read(new File(appFolder(), "NewDoc0")));
        assertEquals("taken", read(new File(appFolder(), "NewDoc")));
    }
}
