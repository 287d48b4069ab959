package com.talletia.easypdfcloud;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import org.apache.commons.io.IOUtils;

/**
 * Receives the input files from other apps and saves it to the easypdf
 * directory.
 * 
 */
public class ReceiveNConvertActivity extends Activity {

	/**
	 * Reassigned by every copy. It refers to the stream from the most recent copy only.
	 */
	private InputStream fileInputStream;
	private static final String APP_SD_PATH = "/Android/data/com.easypdf.doc/";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String filePath;
		Intent intent = getIntent();

		// With no data, or a URI pointing into the app folder, nothing is copied and MainActivity
		// opens. This path does not call finish().
		if (intent.getData() != null && !intent.getData().getEncodedPath()
				.contains(Constants.PACKAGE_NAME)) {
			Uri data = intent.getData();

			// Branches are tested in this order against the encoded path. A path under external
			// storage therefore matches before the scheme-prefix checks.
			if (data.getEncodedPath().startsWith(
					Environment.getExternalStorageDirectory()
							.getAbsolutePath())) {
				try {
					filePath = data.getEncodedPath();
					File f = new File(filePath);
					String fileName = f.getName();
					// The encoded path keeps percent escapes, so the name is decoded before use.
					// URLDecoder also turns '+' into a space.
					fileName = URLDecoder.decode(fileName, "UTF-8");
					// Rejects names that resolve outside the app folder before any file is opened
					// for writing.
					File inputDir = fileInAppFolder(fileName);
					BufferedOutputStream fout = new BufferedOutputStream(
							new FileOutputStream(inputDir));
					try {
						byte[] buffer = new byte[8192];
						int bytesread;
						// Bytes are read through the ContentResolver from the original URI, not from
						// filePath. An existing file of the same name is truncated and overwritten.
						fileInputStream = getContentResolver().openInputStream(data);
						while ((bytesread = fileInputStream.read(buffer)) != -1) {
							fout.write(buffer, 0, bytesread);
						}
						fout.flush();
					} catch (IOException e) {
						// A copy that fails is not left half written in the folder.
						inputDir.delete();
						throw e;
					} finally {
						IOUtils.closeQuietly(fileInputStream);
						fout.close();
					}
					Intent mainActivity = new Intent(this,
							MainActivity.class);
					startActivity(mainActivity);
					finish();
				} catch (FileNotFoundException e) {
					Toast.makeText(getApplicationContext(),
							"File not found", Toast.LENGTH_SHORT).show();
					finish();
				} catch (IOException e) {
					Toast.makeText(getApplicationContext(),
							"Problem occured while reading the file",
							Toast.LENGTH_SHORT).show();
					finish();
				}

			} else if (data.getEncodedPath().startsWith("file:")) {
				try {
					filePath = data.getEncodedPath();
					File f = new File(filePath);
					String fileName = f.getName();
					fileName = URLDecoder.decode(fileName, "UTF-8");
					File inputDir = fileInAppFolder(fileName);
					BufferedOutputStream fout = new BufferedOutputStream(
							new FileOutputStream(inputDir));
					try {
						byte[] buffer = new byte[8192];
						int bytesread;
						fileInputStream = getContentResolver().openInputStream(data);
						while ((bytesread = fileInputStream.read(buffer)) != -1) {
							fout.write(buffer, 0, bytesread);
						}
						fout.flush();
					} catch (IOException e) {
						// A copy that fails is not left half written in the folder.
						inputDir.delete();
						throw e;
					} finally {
						IOUtils.closeQuietly(fileInputStream);
						fout.close();
					}
					Intent mainActivity = new Intent(this,
							MainActivity.class);
					startActivity(mainActivity);
					finish();
				} catch (FileNotFoundException e) {
					Toast.makeText(getApplicationContext(),
							"File not found", Toast.LENGTH_SHORT).show();
					finish();
				} catch (IOException e) {
					Toast.makeText(getApplicationContext(),
							"Problem occured while reading the file",
							Toast.LENGTH_SHORT).show();
					finish();
				}
			} else if (data.getEncodedPath().startsWith("content:")) {
				try {
					Cursor returnCursor = getContentResolver().query(data,
							null, null, null, null);
					// Used when the cursor has no rows or no DISPLAY_NAME column.
					String selectedFileName = "NewDoc";
					// With a null cursor, nothing is copied, no message is shown and the activity
					// stays open.
					if (returnCursor != null) {
						if ((returnCursor != null)
								&& (returnCursor.getCount() > 0)) {
							if (returnCursor.moveToFirst()) {
								int nameIndex = returnCursor
										.getColumnIndex(OpenableColumns.DISPLAY_NAME);

								if (nameIndex >= 0) {
									selectedFileName = returnCursor
											.getString(nameIndex);
								}
							}
						}
						returnCursor.close();
						// The display name is a plain name, used as given.
						File inputDir = fileInAppFolder(selectedFileName);
						// Returns false if the file exists. The stream below truncates it either
						// way.
						inputDir.createNewFile();
						BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(inputDir));
						try {
							byte[] buffer = new byte[8192];
							int bytesread;
							fileInputStream = getContentResolver().openInputStream(data);
							while ((bytesread = fileInputStream.read(buffer)) != -1) {
								fout.write(buffer, 0, bytesread);
							}
							fout.flush();
						} catch (IOException e) {
							// A copy that fails is not left half written in the folder.
							inputDir.delete();
							throw e;
						} finally {
							IOUtils.closeQuietly(fileInputStream);
							fout.close();
						}

						Intent mainActivity = new Intent(this, MainActivity.class);
						startActivity(mainActivity);
						finish();
					}
				} catch (IOException e) {
					// Unlike the first two branches, a failure here shows a message but leaves the
					// activity open.
					Toast.makeText(getApplicationContext(),
							"Problem occured while reading the file",
							Toast.LENGTH_SHORT).show();
				}

			} else if (data.getEncodedPath().startsWith("/data")) {
				try {
					// getPath() returns the already decoded path, so the name is used as it is.
					filePath = data.getPath();
					File f = new File(filePath);
					String fileName = f.getName();
					File inputDir = fileInAppFolder(fileName);
					BufferedOutputStream fout = new BufferedOutputStream(
							new FileOutputStream(inputDir));
					try {
						byte[] buffer = new byte[8192];
						int bytesread;
						fileInputStream = getContentResolver().openInputStream(data);
						while ((bytesread = fileInputStream.read(buffer)) != -1) {
							fout.write(buffer, 0, bytesread);
						}
						fout.flush();
					} catch (IOException e) {
						// A copy that fails is not left half written in the folder.
						inputDir.delete();
						throw e;
					} finally {
						IOUtils.closeQuietly(fileInputStream);
						fout.close();
					}
					
					Intent mainActivity = new Intent(this,
							MainActivity.class);
					startActivity(mainActivity);
					finish();
				} catch (IOException e) {
					Toast.makeText(getApplicationContext(),
							"Problem occured while reading the file",
							Toast.LENGTH_SHORT).show();

				}

			} else {
				try {
					String fileName = getContentName(getContentResolver(),
							data);
					// getContentName returns "" when no name is available. In that case nothing is
					// written and the user is sent to MainActivity with a message.
					if (fileName != null && !fileName.isEmpty()) {
						File inputDir = fileInAppFolder(fileName);
						inputDir.createNewFile();
						BufferedOutputStream fout = new BufferedOutputStream(
								new FileOutputStream(inputDir));
						try {
							byte[] buffer = new byte[8192];
							int bytesread;
							fileInputStream = getContentResolver().openInputStream(data);
							while ((bytesread = fileInputStream.read(buffer)) != -1) {
								fout.write(buffer, 0, bytesread);
							}
							fout.flush();
						} catch (IOException e) {
							// A copy that fails is not left half written in the folder.
							inputDir.delete();
							throw e;
						} finally {
							IOUtils.closeQuietly(fileInputStream);
							fout.close();
						}
						
						Intent mainActivity = new Intent(this,
								MainActivity.class);
						startActivity(mainActivity);
						finish();
					} else {
						Toast.makeText(getApplicationContext(),
								"Could not open the file",
								Toast.LENGTH_SHORT).show();

						Intent mainActivity = new Intent(this,
								MainActivity.class);
						startActivity(mainActivity);
						finish();
					}
				} catch (IOException e) {
					Toast.makeText(getApplicationContext(),
							"Problem occured while reading the file",
							Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			Intent mainIntent = new Intent(getApplicationContext(),
					MainActivity.class);
			startActivity(mainIntent);
		}
	}

	/**
	 * Resolves a file name inside the application input data directory
	 * 
	 * @param fileName
	 * @return file inside the application input data directory
	 * @throws IOException if the name points outside that directory
	 */
	private File fileInAppFolder(String fileName) throws IOException {
		// The trailing separator makes the check reject the base folder itself and sibling folders
		// sharing its prefix. For example, "" or "../x" throws IOException.
		File base = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + APP_SD_PATH);
		File target = new File(base, fileName);
		if (!target.getCanonicalPath().startsWith(
				base.getCanonicalPath() + File.separator)) {
			throw new IOException("Invalid file name");
		}
		return target;
	}

	/**
	 * Get the file name of the file to be imported
	 * 
	 * @param resolver
	 * @param uri
	 * @return filename
	 */
	public String getContentName(ContentResolver resolver, Uri uri) {
		// Returns "" when the cursor is null, has no rows or lacks DISPLAY_NAME.
		String fileName = "";
		Cursor cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME },
				null, null, null);
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			int nameIndex = cursor
					.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			if(nameIndex >= 0) {
				fileName = cursor.getString(nameIndex);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return fileName;
	}
	
	/**
	 * Check if the file name exists in the application input data directory
	 * 
	 * @param selectedFileName
	 * @return filename
	 */
	public String checkIfFileNameExists(String selectedFileName) {
		// Compares names case-insensitively, ignoring directories. Each match appends the counter
		// j before the extension and starts the listing over, so the result is free whatever the
		// listing order. For example, with "NewDoc" present, "NewDoc" becomes "NewDoc0". If the
		// folder cannot be listed, the name is returned unchanged.
		File folder = new File (Environment
				.getExternalStorageDirectory().getAbsolutePath() + APP_SD_PATH);
		File[] listOfFiles = folder.listFiles();
		int j = 0; 
		if (listOfFiles != null) {
			for (int i = 0; i < listOfFiles.length; i++) 
			{
				if (listOfFiles[i].isFile()){
					if ((listOfFiles[i] != null) && (listOfFiles[i].getName().equalsIgnoreCase(selectedFileName)))
					{
						if (selectedFileName.lastIndexOf('.') >= 0) {
							String fName = selectedFileName.substring(0, selectedFileName.lastIndexOf('.'));
							String extension = selectedFileName.substring(selectedFileName.lastIndexOf('.'));
							selectedFileName = fName + j + extension;
							j++;
						} else {
							selectedFileName = selectedFileName + j;
							j++;
						}
						i = -1;
					}
				}
			}
		} 

		return selectedFileName;
	}

	/**
	 * Copies the picked file to the easypdf application folder
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent returnIntent) {
		 // Only RESULT_OK is handled, and requestCode is not checked.
		 if (resultCode == RESULT_OK) {
			 try {
				Uri fileUri = returnIntent.getData();
				Cursor returnCursor = getContentResolver().query(fileUri, null, null, null, null);
					String selectedFileName = "NewDoc";
						if ((returnCursor != null)
								&& (returnCursor.getCount() > 0)) {
							if (returnCursor.moveToFirst()) {
								int nameIndex = returnCursor
										.getColumnIndex(OpenableColumns.DISPLAY_NAME);

								if (nameIndex >= 0) {
									selectedFileName = returnCursor
											.getString(nameIndex);
								}
							}
						}
						if (returnCursor != null) {
							returnCursor.close();
						}
						// The placeholder, or a found display name, is made unique in the folder.
						selectedFileName = checkIfFileNameExists(selectedFileName);
						File inputDir = fileInAppFolder(selectedFileName);
						inputDir.createNewFile();
						BufferedOutputStream fout = new BufferedOutputStream(
								new FileOutputStream(inputDir));
						try {
							byte[] buffer = new byte[8192];
							int bytesread;
							fileInputStream = getContentResolver().openInputStream(fileUri);
							while ((bytesread = fileInputStream.read(buffer)) != -1) {
								fout.write(buffer, 0, bytesread);
							}
							fout.flush();
						} catch (IOException e) {
							// A copy that fails is not left half written in the folder.
							inputDir.delete();
							throw e;
						} finally {
							IOUtils.closeQuietly(fileInputStream);
							fout.close();
						}
						Intent mainActivity = new Intent(this, MainActivity.class);
						// On success the activity is not finished. It is finished only on failure.
						startActivity(mainActivity);
			 } catch (IOException e) {
					Toast.makeText(getApplicationContext(),
							"Problem occured while reading the file", Toast.LENGTH_SHORT)
							.show();
					finish();
			 }
		 }
	}
}
