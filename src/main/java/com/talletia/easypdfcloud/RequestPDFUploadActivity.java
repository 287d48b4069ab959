/*
 * Lets the user pick a PDF with the system document picker, copies it into the app folder on
 * external storage, then reopens MainActivity. onCreate stores the incoming "position" extra in a
 * static field, builds the picker intent and calls requestFile, and the picker's answer arrives in
 * onActivityResult. URIs whose path looks like a storage path are copied under their own decoded
 * file name. Other URIs are named from the provider's DISPLAY_NAME and made unique with
 * checkIfFileNameExists. Both kinds of copy go through resolveInAppFolder, and the stored position
 * is handed back to MainActivity when the activity closes.
 */
package com.talletia.easypdfcloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import org.apache.commons.io.IOUtils;

public class RequestPDFUploadActivity extends Activity {

    /**
     * Folder below the external storage root that receives each copy. It starts and ends with a
     * separator, so it can be appended straight to the root path.
     */
    private static final String APP_SD_PATH = "/Android/data/com.easypdf.doc/"; //$NON-NLS-1$

    private Intent requestDocumentIntent;

    private InputStream fileInputStream;
    private AlertDialog.Builder builder;
    
    /**
     * Static, so it is shared by every instance of this activity. onCreate overwrites it, and
     * onActivityResult sends it back to MainActivity under the same "position" key.
     */
    private static int position = 0;

    @SuppressLint("InlinedApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	
        Bundle extras = getIntent().getExtras();
        // getInt returns 0 when the key is absent.
        position = extras.getInt("position");
        super.onCreate(savedInstanceState);
        
        // ACTION_OPEN_DOCUMENT exists only from API 19. Older releases fall back to
        // ACTION_GET_CONTENT, and both branches ask for openable files of getDocumentType().
        if (Build.VERSION.SDK_INT < 19) {
			requestDocumentIntent = new Intent(Intent.ACTION_GET_CONTENT);
	        requestDocumentIntent.setType(getDocumentType());
	        requestDocumentIntent.addCategory(Intent.CATEGORY_OPENABLE);
		} else {
			requestDocumentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			requestDocumentIntent.setType(getDocumentType());
			requestDocumentIntent.addCategory(Intent.CATEGORY_OPENABLE);
		}

        // Starts the picker at once; no layout is set, and the activity only waits for
        // onActivityResult.
        requestFile();

    }

    /**
     * The type that the picker asks for.
     */
    protected String getDocumentType() {
        return "application/pdf";//$NON-NLS-1$
    }

    /**
     * If no app answers the intent, a Word .docx type is retried once as application/msword before
     * the failure dialog is shown. Any other type, including the PDF type from getDocumentType,
     * goes straight to the dialog.
     */
    protected void requestFile() {
        //check for compatible types
        try {
            startActivityForResult(requestDocumentIntent, 0);
        } catch (ActivityNotFoundException e) {
            if (requestDocumentIntent.getType() != null && requestDocumentIntent.getType()
                    .equalsIgnoreCase(
                            "application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {//$NON-NLS-1$
                requestDocumentIntent.setType("application/msword");//$NON-NLS-1$
                try {
                    startActivityForResult(requestDocumentIntent, 0);
                } catch (ActivityNotFoundException e1) {
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle("Failure").setMessage("No applications found! Please convert the file by directly opening the file using easyPDF app."); //$NON-NLS-1$
                    builder.create().show();
                }
            } else {
                builder = new AlertDialog.Builder(this);
                builder.setTitle("Failure").setMessage("No applications found! Please convert the file by directly opening the file using easyPDF app."); //$NON-NLS-1$
                builder.create().show();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, and the key still goes to the superclass so the default
        // handling also runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the file for name inside the app folder and refuses any name whose canonical path
     * leaves it. The trailing separator matters: "../com.easypdf.doc2/x.pdf" would pass a bare
     * prefix test against the folder, but it fails this one. The refusal is a
     * FileNotFoundException, so callers handle it like a missing file.
     */
    private static File resolveInAppFolder(String name) throws IOException {
        File base = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + APP_SD_PATH);
        File file = new File(base, name);
        if (!file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
            throw new FileNotFoundException(name);
        }
        return file;
    }

    /**
     * Makes a name unique against the files in the app folder, ignoring case. The counter goes
     * before the last dot: with "a.pdf" present the result is "a0.pdf", and with "a0.pdf" present
     * too it becomes "a01.pdf". Each match starts the listing over, so the order of the listing
     * does not matter. The name is returned unchanged if the folder cannot be listed.
     */
    public String checkIfFileNameExists(String filename) {
        File externalFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + APP_SD_PATH);
        String finalPath = filename;
        File[] listOfFiles = externalFile.listFiles();
        int j = 0;
        if (listOfFiles != null) {
            for (int i = 0; i < listOfFiles.length; i++) {
                // Only regular files count, so a directory with the same name causes no rename.
                if (listOfFiles[i].isFile()) {
                    if (listOfFiles[i] != null
                            && listOfFiles[i].getName().equalsIgnoreCase(finalPath)) { //if duplicate file exists change the name
                        if (finalPath.lastIndexOf('.') >= 0) {
                            finalPath = finalPath.substring(0, finalPath.lastIndexOf('.')) + j + finalPath
                                    .substring(finalPath.lastIndexOf('.'));
                        } else { //change the file name
                            finalPath = finalPath + j;
                        }
                        // j keeps rising across matches and is appended to the already changed
                        // name, which is why counters pile up as in a01.pdf.
                        j++;
                        i = -1;
                    }
                }
            }
        }
        return finalPath;
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        // Cancelling returns to MainActivity without the position extra.
        if (resultCode == RESULT_CANCELED) {
            Intent mainActivity = new Intent(this, MainActivity.class);
            startActivity(mainActivity);
            finish();
        } else if (resultCode == RESULT_OK) {
            try {
                Uri fileUri;
                fileUri = returnIntent.getData();
                if (fileUri != null) {
                	fileUri.getLastPathSegment();
                	// A path under the storage root, /storage or /mnt is treated as a local file,
                	// and its last component becomes the target name. The encoded path keeps
                	// percent escapes, so the name is URL-decoded:
                	// /storage/emulated/0/My%20Doc.pdf gives "My Doc.pdf". checkIfFileNameExists
                	// is not called here, so FileOutputStream replaces any file of that name
                	// already in the folder.
                	if (fileUri.getEncodedPath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()) ||
                			fileUri.getEncodedPath().startsWith("/storage") || fileUri.getEncodedPath().startsWith("/mnt")) {
                		try {
	                		String filePath = fileUri.getEncodedPath();
	                		String fName = URLDecoder.decode(new File(filePath).getName(),"UTF-8");
                			File file = resolveInAppFolder(fName);
	                        // The target is opened before the source. If openInputStream then
	                        // throws FileNotFoundException, the catch below deletes the empty
	                        // target and rethrows, and the outer handler shows "File not found".
	                        BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(file));
	                        try {
	                            byte[] bufferdata = new byte[8192];
	                            int bytesread;
	                            fileInputStream = getContentResolver().openInputStream(fileUri);
	                            //assumption if filepath is present it is in local
	                            while ((bytesread = fileInputStream.read(bufferdata)) != -1) {
	                                fout.write(bufferdata, 0, bytesread);
	                            }
	                            fout.flush();
	                        } catch (IOException e) {
	                            // A copy that fails is not left half written in the folder.
	                            file.delete();
	                            throw e;
	                        } finally {
	                            // closeQuietly accepts a null stream, which is what it gets when
	                            // openInputStream failed.
	                            IOUtils.closeQuietly(fileInputStream);
	                            fout.close();
	                        }
	                        } catch (FileNotFoundException e) {
                            // Both toasts in this branch are followed by the return to
                            // MainActivity below.
                            Toast.makeText(this.getApplicationContext(), "File not found", Toast.LENGTH_SHORT).show();
	                    } catch (IOException e) {
                            Toast.makeText(this.getApplicationContext(), "Problem occured while reading the file", Toast.LENGTH_SHORT).show();
	                    }
                	}
                	else {
                		
                        // For content URIs the provider's DISPLAY_NAME is used, as given and made
                        // unique in the folder. The de-duplicated "NewDoc" is kept only when there
                        // is no row or no such column.
                        Cursor returnCursor = getContentResolver().query(fileUri, null, null, null, null);
                        String name = "NewDoc";
                        if (returnCursor != null) {
                            if (returnCursor.getCount() > 0) {
                                if (returnCursor.moveToFirst()) {
                                    int columnIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                    if (columnIndex >= 0) {
                                        name = returnCursor.getString(columnIndex);
                                    }
                                }
                            }
                            returnCursor.close();
                            name = checkIfFileNameExists(name);
                            File file = resolveInAppFolder(name);
                            // The result is not checked; the FileOutputStream below creates or
                            // truncates the file either way.
                            file.createNewFile();
                            BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(file));
                            try {
                                byte[] bufferdata = new byte[8192];
                                int bytesread;
                                fileInputStream = getContentResolver().openInputStream(fileUri);
                                while ((bytesread = fileInputStream.read(bufferdata)) != -1) {
                                    fout.write(bufferdata, 0, bytesread);
                                }
                                fout.flush();
                            } catch (IOException e) {
                                // A copy that fails is not left half written in the folder.
                                file.delete();
                                // This rethrow is not caught in this branch. It reaches the outer
                                // handler, which shows a toast and finishes without returning to
                                // MainActivity.
                                throw e;
                            } finally {
                                IOUtils.closeQuietly(fileInputStream);
                                fout.close();
                            }
                        }
                        else {
                            // Without a cursor nothing is copied, but control still falls through
                            // to the return to MainActivity.
                            Toast.makeText(this.getApplicationContext(), "Could not access the file", Toast.LENGTH_SHORT).show();
                        }  
                	}
                	
                	// Reached after either branch, including the handled failures of the
                	// local-path branch.
                	Intent mainActivity = new Intent(this, MainActivity.class);
            		mainActivity.putExtra("position", position);
                    startActivity(mainActivity);
                    finish();
                    
                } else {
                    Toast.makeText(this.getApplicationContext(), "Could not access the file", Toast.LENGTH_SHORT).show();
                    Intent mainActivity = new Intent(this, MainActivity.class);
            		mainActivity.putExtra("position", position);
                    startActivity(mainActivity);
                    finish();
                }

            } catch (IOException e) {
                Toast.makeText(this.getApplicationContext(), "Problem occured while reading the file", Toast.LENGTH_SHORT).show();
                finish();
            }

        }
    }
}
