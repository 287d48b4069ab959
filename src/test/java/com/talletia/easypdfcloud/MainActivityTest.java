/*
 * Checks the first start of MainActivity: the bundled example PDF is copied byte for byte from the
 * assets into the app folder and listed as the only row, with its name, size and modification
 * time, and the ad banner is shown.
 */
package com.talletia.easypdfcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startCopiesTheExampleIntoTheFolderAndListsIt() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        File example = new File(Environment.getExternalStorageDirectory(), "Android/data/com.easypdf.doc/easyPDF-info.pdf");
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/easyPDF-info.pdf").toPath()),
                Files.readAllBytes(example.toPath()));
        ListView list = activity.findViewById(R.id.filelist);
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("easyPDF-info.pdf", ((TextView) row.findViewById(R.id.t_name)).getText().toString());
        // The expected size text comes from the same bytesToHuman method, so the row is checked
        // against that formatting rather than against fixed text.
        assertEquals(new FileMetadata("x", example.length(), 0).bytesToHuman(example.length()),
                ((TextView) row.findViewById(R.id.fileSize)).getText().toString());
        // Formatted in the default time zone and locale, as the row is expected to be.
        assertEquals(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(example.lastModified()),
                ((TextView) row.findViewById(R.id.datecreated)).getText().toString());
        // The banner view starts hidden and only loadAd shows it, so VISIBLE means the activity
        // requested an ad.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }
}
