/*
 * Runs the app outside a test suite: main starts the conversion service on the port and
 * credentials from the app's properties file, then runs MainScreen's one test under JUnit, which
 * prints each row of the main screen. Afterwards it stops the service, prints any failure traces
 * and exits with 0 only when the run succeeded.
 */
package com.talletia.easypdfcloud;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import conversionservice.ConversionService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: the conversion service stand-in, then MainActivity under Robolectric, the
 * phone's stand-in here, and prints what the main screen lists.
 * Run with: mvn -q test-compile exec:exec@start
 */
public class StartApp {

    public static void main(String[] args) throws Exception {
        ConversionService service = ConversionService.start("src/main/assets/app.properties");
        // runClasses collects failures in the Result instead of throwing them, so the service is
        // always stopped before they are printed.
        Result result = JUnitCore.runClasses(MainScreen.class);
        service.stop();
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit status lets a script tell a failed run from a good one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class MainScreen {
        @Test
        public void show() {
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            ListView list = activity.findViewById(R.id.filelist);
            System.out.println("easyPDF: " + list.getCount() + " file(s)");
            for (int i = 0; i < list.getCount(); i++) {
                // Rows come from the adapter, not the list's children, so every file prints even
                // when no layout pass has happened.
                View row = list.getAdapter().getView(i, null, list);
                System.out.println("  " + text(row, R.id.t_name) + "  " + text(row, R.id.fileSize) + "  "
                        + text(row, R.id.datecreated));
            }
        }

        /**
         * The id must name a TextView in the row, or the cast throws.
         */
        private static String text(View row, int id) {
            return ((TextView) row.findViewById(id)).getText().toString();
        }
    }
}
