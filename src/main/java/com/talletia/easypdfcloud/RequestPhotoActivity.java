/*
 * Lets the user pick a JPEG image, looks up its file-system path through MediaStore, copies the
 * file by that path into the app folder on external storage, and then reopens MainActivity.
 * onCreate stores the incoming "position" extra in a static field and launches the picker through
 * requestFile. onActivityResult resolves the path with getPath, checks the target name with
 * resolveInAppFolder and copies with copyFile.
 */
package com.talletia.easypdfcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RequestPhotoActivity extends Activity {

    private static final String APP_SD_PATH = "/Android/data/com.easypdf.doc/"; //$NON-NLS-1$
	
	private Intent requestPhotoIntent;
	
	private AlertDialog.Builder builder;
	
	/**
	 * Destination of the last copy, set in onActivityResult just before copyFile runs.
	 */
	private String targetPath;
	
	/**
	 * Static and shared by all instances; it is returned to MainActivity under the "position" key.
	 */
	private static int position = 0;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
        position = extras.getInt("position");
        
        requestPhotoIntent = new Intent(Intent.ACTION_PICK);
        requestPhotoIntent.setType("image/jpeg");//$NON-NLS-1$
        
        requestFile();
	}
	
	/**
	 * The type here is image/jpeg, so the Word-type retry never applies, and a missing picker goes
	 * straight to the failure dialog.
	 */
	protected void requestFile() {
        //check for compatible types
        try {
            startActivityForResult(requestPhotoIntent, 0);
        } catch (ActivityNotFoundException e) {
            if (requestPhotoIntent.getType() != null && requestPhotoIntent.getType()
                    .equalsIgnoreCase(
                            "application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {//$NON-NLS-1$
                requestPhotoIntent.setType("application/msword");//$NON-NLS-1$
                try {
                    startActivityForResult(requestPhotoIntent, 0);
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
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        // Only a successful pick that carries an intent is handled. A cancel or any other result
        // leaves this activity open, with no return to MainActivity.
        if (resultCode == RESULT_OK && returnIntent != null) {
            try {
                Uri fileUri;
                fileUri = returnIntent.getData();
            	String selectedImagePath = getPath(fileUri);
            	// A null path, which getPath returns when the query gives no cursor, is reported
            	// as "Could not access the file".
            	if (selectedImagePath == null) {
            		throw new FileNotFoundException();
            	}
            	File file = new File(selectedImagePath);
            	String fileName = file.getName();
            	// The image keeps its own file name, so a file of that name already in the folder
            	// is replaced. A name that resolveInAppFolder refuses lands in the same
            	// FileNotFoundException handler.
            	targetPath = resolveInAppFolder(fileName).getPath();
            	copyFile(selectedImagePath,targetPath);
            	
            	fileUri.getLastPathSegment();
            	
            	Intent mainActivity = new Intent(this, MainActivity.class);
        		mainActivity.putExtra("position", position);
                startActivity(mainActivity);
                finish();
            } catch (FileNotFoundException e) {
                Toast.makeText(this.getApplicationContext(), "Could not access the file", Toast.LENGTH_SHORT).show();
                finish();
            } catch (IOException e) {
                Toast.makeText(this.getApplicationContext(), "Problem occured while reading the file", Toast.LENGTH_SHORT).show();
                finish();
            }

        }
    }
	
	private static File resolveInAppFolder(String name) throws IOException {
		File base = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + APP_SD_PATH);
		File file = new File(base, name);
		if (!file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
			throw new FileNotFoundException(name);
		}
		return file;
	}

	/**
	 * Reads the MediaStore DATA column, which holds a file-system path, from the first row of the
	 * query instead of reading the content through the resolver.
	 */
	public String getPath(Uri uri) {
		String filePath = null;
	    String[] projection = { MediaStore.Images.Media.DATA };
	    Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
	    if (cursor != null) {
	    	int column_index = 
		    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
					if (column_index >= 0) {
						filePath = cursor.getString(column_index);
					}
					cursor.close();
		}
		return filePath;	
	}
	
	/**
	 * Copies in 1 KB chunks until read reports the end of the stream. The source is opened first,
	 * so a missing source throws before the target is created. An existing target is truncated.
	 * Both streams are closed in finally, whichever step fails.
	 */
	public void copyFile(String selectedImagePath, String targetFilePath) throws IOException{
    	InputStream in = null; 
    	OutputStream out = null;
    	try {
    		 in = new FileInputStream(selectedImagePath);        
    		 out = new FileOutputStream(targetFilePath);                                
    		 byte[] buf = new byte[1024];
    		 int len;
	         while ((len = in.read(buf)) > 0){
	             out.write(buf, 0, len);
	         	}
    	}
    	finally {
    		if (in != null) {
    			in.close();
    		}
    		if (out != null) {
    			out.close();
    		}
    	}
    }
}
