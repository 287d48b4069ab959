package com.talletia.easypdfcloud;

import static com.talletia.easypdfcloud.Fixtures.appFolder;
import static com.talletia.easypdfcloud.Fixtures.installViewer;
import static com.talletia.easypdfcloud.Fixtures.listedNames;
import static com.talletia.easypdfcloud.Fixtures.popupItem;
import static com.talletia.easypdfcloud.Fixtures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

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

/** The row popup's Open, Share and Delete, and the menu's search, sort, refresh and feedback. */
@RunWith(RobolectricTestRunner.class)
public class FileListTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        write(new File(appFolder(), "Report.pdf"), "%PDF-1.4 report");
        write(new File(appFolder(), "notes.txt"), "notes, the longest of the four files");
        write(new File(appFolder(), "myreport.docx"), "PK docx");
        new File(appFolder(), "Report.pdf").setLastModified(1000000000000L);
        new File(appFolder(), "notes.txt").setLastModified(1300000000000L);
        new File(appFolder(), "myreport.docx").setLastModified(1200000000000L);
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    private static int drawableOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rowClickShowsThePopupAndTurnsTheArrowUntilItCloses() {
        ListView list = activity.findViewById(R.id.filelist);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(0);
        ImageView arrow = row.findViewById(R.id.i_more);
        assertEquals(R.drawable.br_down, drawableOf(arrow));

        list.performItemClick(row, 0, 0);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(R.drawable.kdevelop_down, drawableOf(arrow));
        ViewGroup items = (ViewGroup) popup.getContentView();
        assertEquals(4, items.getChildCount());
        String[] titles = { "Open", "Convert", "Share", "Delete" };
        for (int i = 0; i < 4; i++) {
            TextView item = (TextView) items.getChildAt(i);
            assertEquals(titles[i], item.getText().toString());
            assertTrue(item.getCompoundDrawables()[1] != null);
        }

        popup.dismiss();
        assertEquals(R.drawable.br_down, drawableOf(arrow));
    }

    @Test
    public void openStartsAViewerForTheFileType() throws Exception {
        installViewer("application/pdf");
        popupItem(activity, "Report.pdf", 0);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals(Uri.fromFile(new File(appFolder(), "Report.pdf")), viewer.getData());

        // only the app itself takes text: no viewer
        popupItem(activity, "notes.txt", 0);
        assertEquals("No viewer applications found", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openTypesAFileWithoutExtensionByItsHeader() throws Exception {
        write(new File(appFolder(), "scan"), "%PDF-1.7\nbody");
        write(new File(appFolder(), "sheet"), "PK\u0003\u0004 office");
        write(new File(appFolder(), "memo"), "{\\rtf1\\ansi memo}");
        write(new File(appFolder(), "plain"), "just text");
        activity = Robolectric.setupActivity(MainActivity.class);
        for (String type : new String[] { "application/pdf", "application/msword", "application/rtf", "text/plain" }) {
            installViewer(type);
        }

        String[][] expected = { { "scan", "application/pdf" }, { "sheet", "application/msword" }, { "memo", "application/rtf" } };
        for (String[] file : expected) {
            popupItem(activity, file[0], 0);
            assertEquals(file[1], shadowOf(activity).getNextStartedActivity().getType());
        }

        popupItem(activity, "plain", 0);
        AlertDialog openAs = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, openAs.getListView().getAdapter().getCount());
        shadowOf(openAs).clickOnItem(0);
        assertEquals("Files without extension might not open properly in other apps.", ShadowToast.getTextOfLatestToast());
        assertEquals("text/plain", shadowOf(activity).getNextStartedActivity().getType());
    }

    @Test
    public void shareStartsTheChooserWithTheFileAttached() throws Exception {
        popupItem(activity, "notes.txt", 2);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(new File(appFolder(), "notes.txt").getCanonicalFile(), new File(stream.getPath()).getCanonicalFile());
    }

    @Test
    public void deleteRemovesTheFileButNotTheExample() {
        popupItem(activity, "notes.txt", 3);
        assertFalse(new File(appFolder(), "notes.txt").exists());
        assertFalse(listedNames(activity).contains("notes.txt"));
        assertEquals("File notes.txt deleted.", ShadowToast.getTextOfLatestToast());

        popupItem(activity, "easyPDF-info.pdf", 3);
        assertTrue(new File(appFolder(), "easyPDF-info.pdf").exists());
        assertTrue(listedNames(activity).contains("easyPDF-info.pdf"));
        assertEquals("Sorry this file cannot be deleted.", ShadowToast.getTextOfLatestToast());
    }

    /** Types the query into the menu's search view and waits for the filtered list to have count rows. */
    private void search(String query, int count) throws InterruptedException {
        ((SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        ListView list = activity.findViewById(R.id.filelist);
        for (int i = 0; i < 100 && list.getAdapter().getCount() != count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, list.getAdapter().getCount());
    }

    @Test
    public void searchFiltersByNamePrefixIgnoringCase() throws Exception {
        search("REP", 1);
        assertEquals(Arrays.asList("Report.pdf"), listedNames(activity));
        search("", 4);
    }

    @Test
    public void searchMatchesTheCurrentListInTheChosenOrder() throws Exception {
        search("n", 1);
        popupItem(activity, "notes.txt", 3);
        search("", 3);
        assertFalse(listedNames(activity).contains("notes.txt"));

        write(new File(appFolder(), "Report.png"), "png");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        search("rep", 2);

        AlertDialog dialog = sortDialog();
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        search("", 4);
        assertEquals(Arrays.asList("Report.png", "Report.pdf", "myreport.docx", "easyPDF-info.pdf"), listedNames(activity));
    }

    private AlertDialog sortDialog() {
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void sortDialogAppliesEachOfTheFourOrders() {
        String[][] orders = {
                { "easyPDF-info.pdf", "myreport.docx", "notes.txt", "Report.pdf" },
                { "Report.pdf", "notes.txt", "myreport.docx", "easyPDF-info.pdf" },
                { "easyPDF-info.pdf", "notes.txt", "myreport.docx", "Report.pdf" },
                { "myreport.docx", "Report.pdf", "notes.txt", "easyPDF-info.pdf" } };
        for (int order = 0; order < 4; order++) {
            AlertDialog dialog = sortDialog();
            assertEquals(4, dialog.getListView().getAdapter().getCount());
            shadowOf(dialog).clickOnItem(order);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList(orders[order]), listedNames(activity));
            assertEquals(order, sortDialog().getListView().getCheckedItemPosition());
        }
    }

    @Test
    public void refreshListsNewFiles() throws Exception {
        write(new File(appFolder(), "later.png"), "png");
        assertFalse(listedNames(activity).contains("later.png"));
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertTrue(listedNames(activity).contains("later.png"));
    }

    @Test
    public void feedbackStartsTheMailChooser() {
        shadowOf(activity).clickMenuItem(R.id.action_feedback);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }
}
