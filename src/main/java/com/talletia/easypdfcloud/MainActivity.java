/*
 * Lists the files in an app folder on external storage and lets the user open, convert, share or
 * delete each one from a popup action menu. onCreate prepares the folder (creating it and copying
 * a bundled example PDF), fills the adapter from getListData and wires the listeners. A row tap
 * stores mSelectedRow, which every popup action then reads. Files picked in other apps through the
 * menu come back in onActivityResult, are copied into the folder and passed to ConvertFileTask,
 * which runs the cloud conversion off the UI thread, reloads the list and tries to open the
 * output. The static position holds the sort choice, and onPositiveClick reapplies it after each
 * reload, delete, search filter or conversion.
 */
package com.talletia.easypdfcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.talletia.easypdfcloud.adapter.FileListCustomAdapter;
import com.talletia.easypdfcloud.app.CustomHTTPStatusMessage;
import com.talletia.easypdfcloud.helper.EasyPDFCloudHelper;
import com.talletia.easypdfcloud.utilities.NetworkAuthenticator;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Receives the sort choice from SortDialogFragment through onPositiveClick, which other code paths
 * in this class also call to reapply the current order.
 */
public class MainActivity extends Activity implements
		SortDialogFragment.AlertPositiveListener {

	/**
	 * List view bound to listAdapter; onPositiveClick sets the adapter on it again after each
	 * sort.
	 */
	private ListView fileList;
	/**
	 * Index into the adapter that the Open, Convert, Share and Delete actions act on. The row
	 * click listener writes it just before showing the popup, so each action reads the item of the
	 * row that opened the popup.
	 */
	private int mSelectedRow = 1; // Associated list row
	/**
	 * Request codes passed to startActivityForResult. onActivityResult handles all three the same
	 * way; PHOTOINTENTACTIVITY is used by the retry that swaps the DOCX type for
	 * application/msword.
	 */
	private static final int PHOTOINTENTACTIVITY = 0;
	private static final int PDFUPLOADINTENTACTIVITY = 1;
	private static final int MSWORDUPLOADINTENTACTIVITY = 2;
	private FileListCustomAdapter listAdapter;
	private ProgressDialog progressDialog;
	private AssetManager assetManager;
	/**
	 * Appended to the external storage root to form the app folder. It ends with a slash, so a
	 * file name can be concatenated straight onto the folder path, as the action handlers do.
	 */
	private static final String APP_SD_PATH = "/Android/data/com.easypdf.doc/";
	/**
	 * Compared with the package of each resolved activity to detect the case where this app is the
	 * only viewer for an intent.
	 */
	public static final String EASYPDF_PACKAGE = "com.talletia.easypdfcloud";
	private DialogFragment uploadFragment;
	/**
	 * Sort choice from 0 to 3, matching the cases in onPositiveClick. It is static, so a new
	 * instance of this screen starts with the last choice made.
	 */
	private static int position = 0;
	/**
	 * Arrow image of the row whose popup is open. Set in the row click listener and reset to the
	 * down arrow by the popup's dismiss listener.
	 */
	private ImageView mMoreIv = null;
	/**
	 * Ids given to the four ActionItems and matched in the popup click listener.
	 */
	private static final int ID_OPEN = 1;
	private static final int ID_CONVERT = 2;
	private static final int ID_SHARE = 3;
	private static final int ID_DELETE = 4;
	final Context context = this;
	private ImageView imgView;
	/**
	 * Orders by file name, ignoring case, A to Z.
	 */
	public static Comparator<FileMetadata> StringAscComparator = new Comparator<FileMetadata>() {

		@Override
		public int compare(FileMetadata app1, FileMetadata app2) {
			String fileName1 = app1.getFileName();
			String fileName2 = app2.getFileName();
			// ascending order
			return fileName1.compareToIgnoreCase(fileName2);
		}
	};

	/**
	 * Orders by file name, ignoring case, Z to A, by swapping the two names in
	 * compareToIgnoreCase.
	 */
	public static Comparator<FileMetadata> StringDescComparator = new Comparator<FileMetadata>() {

		@Override
		public int compare(FileMetadata app1, FileMetadata app2) {
			String fileName1 = app1.getFileName();
			String fileName2 = app2.getFileName();
			// descending order
			return fileName2.compareToIgnoreCase(fileName1);
		}
	};
	/**
	 * Orders by the creation date stored in FileMetadata, newest first, by comparing the second
	 * argument against the first. For dates 100 and 200, compare(100, 200) returns a positive
	 * value, so the entry dated 200 comes first.
	 */
	public static Comparator<FileMetadata> LastModifiedDateComparator = new Comparator<FileMetadata>() {

		@Override
		public int compare(FileMetadata app1, FileMetadata app2) {

			Long date1 = app2.getCreationDate();
			Long date2 = app1.getCreationDate();

			// newest first
			return date1.compareTo(date2);
		}
	};
	/**
	 * Orders by file size, smallest first.
	 */
	public static Comparator<FileMetadata> FileSizeComparator = new Comparator<FileMetadata>() {

		@Override
		public int compare(FileMetadata app1, FileMetadata app2) {

			Long size1 = app1.getFileSize();
			Long size2 = app2.getFileSize();

			// ascending order
			return size1.compareTo(size2);
		}
	};
	/**
	 * One builder shared by the share failure and the conversion failure; each use sets title and
	 * message again before create().
	 */
	private AlertDialog.Builder builder;
	/**
	 * Set by setUpAppStorageSpace when the example PDF is present. onCreate reads it only after
	 * that call, so the call order matters.
	 */
	private boolean testFileExists = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// A single progress dialog reused by every ConvertFileTask for its spinner.
		progressDialog = new ProgressDialog(this);
		assetManager = getResources().getAssets();
		builder = new AlertDialog.Builder(this);
		// Setup App storage space
		setUpAppStorageSpace();
		// Files in the app folder, in listing order until a sort is applied.
		List<FileMetadata> filePaths = getListData();
		fileList = (ListView) findViewById(R.id.filelist);
		// Create the adapter for the file list.
		listAdapter = new FileListCustomAdapter(this, filePaths);
		fileList.setAdapter(listAdapter);
		// Same folder path that getListData and the action handlers build; storageDataPath below
		// captures it for the listeners.
		String storageInputDataPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath().concat(APP_SD_PATH);
		// Check if the example PDF file exists, then show admob
		String testfilepath = storageInputDataPath + File.separator
				+ "easyPDF-info.pdf";
		File tstFile = new File(testfilepath);

		// The banner ad is loaded only when setup found the example PDF and the file is still
		// there now.
		if (testFileExists) {
			// Load Admob unit
			if (tstFile.exists()) {
				// Banner ad unit
				AdView mAdView = (AdView) findViewById(R.id.adView);

				// Request for Ads
				AdRequest adRequest = new AdRequest.Builder()

				.build();

				// Load ads into Banner Ads
				mAdView.loadAd(adRequest);
			}
		}
		// The four popup actions, added in this order; the click listener branches on their ids,
		// not on their positions.
		ActionItem openAction = new ActionItem(ID_OPEN, "Open", getResources()
				.getDrawable(R.drawable.glyphicons_351_book_open));
		ActionItem convertDocAction = new ActionItem(ID_CONVERT, "Convert",
				getResources().getDrawable(R.drawable.glyphicons_359_file_export));
		ActionItem shareDocAction = new ActionItem(ID_SHARE, "Share",
				getResources().getDrawable(R.drawable.glyphicons_326_share));
		ActionItem deleteDocAction = new ActionItem(ID_DELETE, "Delete",
				getResources().getDrawable(R.drawable.glyphicons_016_bin));
		imgView = (ImageView) findViewById(R.id.i_more);
		final String storageDataPath = storageInputDataPath;
		final QuickAction mQuickAction = new QuickAction(this);
		mQuickAction.addActionItem(openAction);
		mQuickAction.addActionItem(convertDocAction);
		mQuickAction.addActionItem(shareDocAction);
		mQuickAction.addActionItem(deleteDocAction);
		// The adapter receives the popup so that it can use it for its rows.
		listAdapter.setmQuickAction(mQuickAction);
		// Bundle to store the position for sorting preference
		Bundle b = getIntent().getExtras();
		// When the launching intent carries extras, the stored "position" is applied as the sort
		// order at once; getInt gives 0, name ascending, if the extras lack that key.
		if (b != null) {
			position = b.getInt("position");
			onPositiveClick(position);
		}
		mQuickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction quickAction, int pos,
							int actionId) {
						ActionItem actionItem = quickAction.getActionItem(pos);

						// here we can filter which action item was clicked
						if (actionId == ID_OPEN) {
							// The full path is built by appending the selected file name to the
							// app folder path.
							String filefullPath = storageDataPath
									.concat(listAdapter.getItem(mSelectedRow)
											.getFileName());
							final File openFile = new File(
									filefullPath);
							String fileName = openFile.getName();
							final Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							MimeTypeMap map = null;
							String mimeType = null;
							// A name with a dot gets its MIME type from the extension; for an
							// extension that MimeTypeMap does not know, mimeType stays null and
							// the intent is sent with a null type.
							if (fileName != null
									&& fileName.lastIndexOf('.') >= 0) {
								map = MimeTypeMap.getSingleton();
								mimeType = map.getMimeTypeFromExtension(MimeTypeMap
										.getFileExtensionFromUrl(
												filefullPath.substring(filefullPath.lastIndexOf('.'))).toLowerCase());
								intent.setDataAndType(Uri.fromFile(openFile), mimeType);
								callIntentViewer(intent,
										mimeType, openFile);

							} else {
								final File inputFile = new File(filefullPath);
								// Check if the file is a PDF
								boolean isPDF = CheckFileType
										.checkIfPDF(inputFile);
								if (isPDF) {
									mimeType = "application/pdf";
									intent.setDataAndType(Uri.fromFile(openFile),
											mimeType);
									callIntentViewer(intent,
											mimeType, openFile);
								} else {
									boolean isDoc = CheckFileType
											.checkIFOfficeDoc(inputFile);
									if (isDoc) {
										mimeType = "application/msword";
										intent.setDataAndType(
												Uri.fromFile(openFile),
												mimeType);
										callIntentViewer(intent,
												mimeType, openFile);
									} else {
										boolean checkIfRTF = CheckFileType
												.checkIfRTF(inputFile);
										if (checkIfRTF) {
											mimeType = "application/rtf";
											intent.setDataAndType(
													Uri.fromFile(openFile),
													mimeType);
											callIntentViewer(intent,
													mimeType, openFile);
										} else {
											// Local builder that hides the shared field, so the
											// shared failure dialog is not affected by this
											// chooser.
											AlertDialog.Builder builder = new AlertDialog.Builder(
													MainActivity.this);
											builder.setTitle(R.string.openas)
													.setItems(
															R.array.open_as_options,
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	// The 'which'
																	// argument
																	// contains
																	// the index
																	// position of
																	// the
																	// selected
																	// item
																	switch (which) {
																	case 0:
																		String mimeType = "text/plain";
																		Toast toast = Toast
																				.makeText(
																						getBaseContext(),
																						"Files without extension might not open properly in other apps.",
																						Toast.LENGTH_LONG);
																		toast.setGravity(
																				Gravity.CENTER,
																				0,
																				0);
																		toast.show();
																		intent.setDataAndType(
																				Uri.fromFile(openFile),
																				mimeType);
																		callIntentViewer(
																				intent,
																				mimeType,
																				openFile);
																		break;
																	case 1:
																		mimeType = "image/jpeg";
																		Toast customToast = Toast
																				.makeText(
																						getBaseContext(),
																						"Files without extension might not open properly in other apps.",
																						Toast.LENGTH_LONG);
																		customToast
																				.setGravity(
																						Gravity.CENTER,
																						0,
																						0);
																		customToast
																				.show();
																		intent.setDataAndType(
																				Uri.fromFile(openFile),
																				mimeType);
																		callIntentViewer(
																				intent,
																				mimeType,
																				openFile);
																		break;

																	}
																}
															});
											builder.create().show();

										}
									}
								}
							}
							// Runs as soon as the viewer is launched or the chooser dialog is
							// shown, not after the user picks an option, and reapplies the current
							// sort.
							onPositiveClick(position);
						} else if (actionId == ID_CONVERT) {
							// Conversion needs a network connection; without one the message from
							// NetworkAuthenticator is shown if it gives one.
							if (NetworkAuthenticator
									.checkConnection(getApplicationContext())) {
								FileMetadata fileMetadata = listAdapter
										.getItem(mSelectedRow);
								final String name = fileMetadata
										.getFileName();
								final AlertDialog.Builder alertFileSize = new AlertDialog.Builder(
										context);
								// Size rules in bytes: above 10,000,000 is refused outright;
								// without wifi, 2,000,000 or more asks for confirmation first. For
								// example, 3,000,000 bytes on cellular data shows the dialog, on
								// wifi converts directly, and 12,000,000 bytes fails either way.
								if (fileMetadata.getFileSize() > 10000000) {
									alertFileSize
											.setTitle("Failure")
											.setMessage(
													"Conversion failed!File is too large. Your file size must be 10MB or less.");
									alertFileSize.create().show();
								} else if (!NetworkAuthenticator.isWifi
										&& fileMetadata.getFileSize() >= 2000000) {
									alertFileSize
											.setMessage(
													"Wifi is off. The device is connected to the network with cellular data. Click yes if you would still like to convert the file of size "
															+ fileMetadata
																	.bytesToHuman(fileMetadata
																			.getFileSize())
															+ "?")
											.setPositiveButton(
													R.string.ok,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int id) {

															// The path is rebuilt from the captured name when OK
															// is tapped; the selected row may have changed by
															// then, but name was fixed when the dialog opened.
															String filefullPath = storageDataPath
																	.concat(name);
															final ConvertFileTask convertFileTask = new ConvertFileTask();
															convertFileTask
																	.execute(filefullPath);
															// Runs right after execute, before the task
															// finishes; the list is reloaded from disk in
															// onPostExecute.
															listAdapter
																	.notifyDataSetChanged();
														}
													});
									alertFileSize
											.setNegativeButton(
													R.string.cancel,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int id) {
															dialog.dismiss();
														}
													});
									alertFileSize.create().show();
								} else {
									String filefullPath = storageDataPath
											.concat(name);
									final ConvertFileTask convertFileTask = new ConvertFileTask();
									convertFileTask.execute(filefullPath);
									listAdapter.notifyDataSetChanged();
								}
							} else {
								String message = NetworkAuthenticator.noConnectionToast();
								if (message != null) {
									Toast.makeText(getApplicationContext(),
											message, Toast.LENGTH_LONG).show();
								}
							}
						} else if (actionId == ID_SHARE) {
							String fileName = listAdapter
									.getItem(mSelectedRow)
									.getFileName();
							String filefullPath = storageDataPath
									.concat(fileName);
							Uri uri = Uri.parse("file:///" + filefullPath);
							Intent sendIntent = new Intent();
							sendIntent.setAction(android.content.Intent.ACTION_SEND);
							sendIntent.putExtra(Intent.EXTRA_TEXT,
									"EasyPDF App: Your file \"" + fileName
											+ "\" is attached");
							sendIntent.putExtra(Intent.EXTRA_EMAIL, "");
							sendIntent.putExtra(Intent.EXTRA_CC, "");
							sendIntent.putExtra(Intent.EXTRA_SUBJECT,
									"Attachment: " + fileName);
							// Set to text/plain together with the attached stream, so the chooser
							// offers apps that accept text.
							sendIntent.setType("text/plain");
							if (uri != null) {
								sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
							}
							// If no app accepts the share intent, the shared builder shows a
							// failure dialog instead.
							try {
								startActivity(Intent.createChooser(sendIntent,
										getResources().getText(
												R.string.share_via)));
							} catch (ActivityNotFoundException e) {
								builder.setTitle("Failure")
										.setMessage(
												"No appropriate sharing applications found! Please choose an email application to share the file.");
								builder.create().show();
							}
						} else if (actionId == ID_DELETE) {
							String fName = listAdapter
									.getItem(mSelectedRow)
									.getFileName();
							String selectedFilePath = storageDataPath
									.concat(fName);
							File file = new File(selectedFilePath);
							// The example PDF file must not be deleted
							if (fName.contains("easyPDF-info")) {
								Toast.makeText(getApplicationContext(),
										"Sorry this file cannot be deleted.",
										Toast.LENGTH_SHORT).show();
							} else {
								// A file that cannot be removed is reported as such
								Toast.makeText(getApplicationContext(),
										"File " + fName + (file.delete() ? " deleted." : " could not be deleted."),
										Toast.LENGTH_SHORT).show();
							}
							// After deleting, the list is reloaded from disk and the current sort
							// reapplied so the removed row disappears in the right order.
							listAdapter.notifyDataSetChanged();
							listAdapter.setListData(getListData());
							onPositiveClick(position);
						}
					}
				});
		mQuickAction
				.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						// mMoreIv is set in the row click listener before the popup opens, so it
						// refers to the tapped row when the popup closes.
						mMoreIv.setImageResource(R.drawable.br_down);
					}
				});

		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Select the list row to get the file name to convert later
				mSelectedRow = position;
				mQuickAction.show(view);
				mMoreIv = (ImageView) view.findViewById(R.id.i_more);
				mMoreIv.setImageResource(R.drawable.kdevelop_down);
			}

		});

	}

	/**
	 * Asks the package manager which activities can handle the intent. No match, or a single match
	 * from this app itself, gives a toast; otherwise the viewer is started. If starting throws
	 * ActivityNotFoundException, a DOCX type is retried once as application/msword and any other
	 * type gets the toast.
	 */
	private void callIntentViewer(Intent intent, String mimeType, File openFile) {
		try {
			List<ResolveInfo> activities = getPackageManager().queryIntentActivities(
					intent, 0);
			boolean isIntentSafe = activities.size() > 0;
			if (isIntentSafe) {
				int listsize = activities.size();
				// Only this app can handle the file
				if (listsize == 1
						&& activities.get(0).activityInfo.packageName
								.equals(EASYPDF_PACKAGE)) {
					Toast.makeText(getApplicationContext(),
							"No viewer applications found",
							Toast.LENGTH_SHORT).show();
				} else {
					startActivity(intent);
				}
			} else {
				Toast.makeText(getApplicationContext(),
						"No viewer applications found", Toast.LENGTH_SHORT)
						.show();
			}

		} catch (android.content.ActivityNotFoundException exception) {
			if (mimeType != null && mimeType
					.equalsIgnoreCase("application/vnd.openxmlformats-officedocument"
							+ ".wordprocessingml.document")) {
				mimeType = "application/msword";
				intent.setDataAndType(Uri.fromFile(openFile),
						mimeType);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e2) {
					Toast.makeText(getApplicationContext(),
							"No viewer applications found",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(),
						"No viewer applications found", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Builds one FileMetadata for each entry that listFiles returns from the app folder, with
	 * name, length and last-modified time. A missing or unreadable folder makes listFiles return
	 * null, which gives an empty list.
	 */
	private List<FileMetadata> getListData() {
		final String storageInputDataPath = Environment
				.getExternalStorageDirectory().getAbsolutePath()
				.concat(APP_SD_PATH);
		List<FileMetadata> filedata = new ArrayList<FileMetadata>();
		final File inputFilePath = new File(storageInputDataPath);
		// Get the list of files from the directory
		File[] inputFiles = inputFilePath.listFiles();
		if (inputFiles != null) {
			for (int i = 0; i < inputFiles.length; i++) {
				FileMetadata fm = new FileMetadata(inputFiles[i].getName(),
						inputFiles[i].length(), inputFiles[i].lastModified());
				filedata.add(fm);
			}
		}
		return filedata;
	}

	/**
	 * Warns when external storage is not mounted but carries on and tries to create the folder
	 * anyway. The example file is copied and testFileExists set only when the folder exists
	 * afterwards.
	 */
	public void setUpAppStorageSpace() {
		if (!isExternalStorageState()) {
			Toast.makeText(this, "Please make sdcard available for this app!",
					Toast.LENGTH_LONG).show();
		}
		String storageInputDataPath = Environment
				.getExternalStorageDirectory().getAbsolutePath()
				.concat(APP_SD_PATH);

		// Create the input/output directories
		createDirectories(storageInputDataPath);
		File dir = new File(storageInputDataPath);
		if (dir.exists()) {
			// Copy the example file into the folder if it is not there yet
			copyTestFile(storageInputDataPath);
			// Check if the example PDF file exists
			String testFilePath = storageInputDataPath + File.separator
					+ "easyPDF-info.pdf";
			File testFile = new File(testFilePath);
			if (testFile.exists()) {
				testFileExists = true;
			}
		}
	}

	/**
	 * Copies the bundled example only when it is missing, so a file already in place is never
	 * overwritten. IOExceptions are only printed, after a partial copy is closed and removed so
	 * that the next start copies it again.
	 */
	private void copyTestFile(String path) {
		// Extract the example file from the assets
		String testFilePath = path + File.separator + "easyPDF-info.pdf";
		File testFile = new File(testFilePath);
		if (!testFile.exists()) {
			InputStream in = null;
			OutputStream os = null;
			try {
				in = assetManager.open("easyPDF-info.pdf");
				// Read in and write out
				os = new FileOutputStream(testFile);
				copyFromAssestToSD(in, os);
				if (os != null) {
					os.flush();
					os.close();
				}
				if (in != null) {
					in.close();
				}

			} catch (IOException e) {
				IOUtils.closeQuietly(os);
				IOUtils.closeQuietly(in);
				testFile.delete();
				e.printStackTrace();
			}

		}
	}

	/**
	 * Copies in 5,120-byte chunks until read returns -1 at the end of the stream. A 12,000-byte
	 * asset is written as 5,120, 5,120 and 1,760 bytes.
	 */
	private void copyFromAssestToSD(InputStream in, OutputStream os)
			throws IOException {
		byte[] buffer = new byte[1024 * 5];
		int length = in.read(buffer);
		while (length > 0) {
			os.write(buffer, 0, length);
			length = in.read(buffer);
		}
	}

	/**
	 * Creates the folder and any missing parents; the result of mkdirs is not checked here, and
	 * the caller tests dir.exists() instead.
	 */
	private void createDirectories(String storagePath) {
		// Create the app storage directory
		File dir = new File(storagePath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * True only for MEDIA_MOUNTED; a read-only mount or missing media gives false.
	 */
	private boolean isExternalStorageState() {
		String state = Environment.getExternalStorageState();
		// Mounted means external storage can be read and written.
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Inflates the menu and wires the search field to filter the adapter on every change in the
	 * typed text and on submit.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		// Associate searchable configuration with the SearchView
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// The action view must be the support SearchView declared for action_search in the menu,
		// or this cast fails.
		SearchView searchView = (SearchView) menu.findItem(R.id.action_search)
				.getActionView();
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getComponentName()));

		// Expand the search view and request focus
		searchView.setIconifiedByDefault(false);
		searchView.requestFocus();

		// Listen to search view query text change
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			// Reapplies the chosen sort to the rows that the search brings back
			private final Filter.FilterListener sortResults = new Filter.FilterListener() {
				@Override
				public void onFilterComplete(int count) {
					onPositiveClick(position);
				}
			};

			@Override
			public boolean onQueryTextChange(String newText) {
				// Filter the file list by the typed text
				listAdapter.getFilter().filter(newText, sortResults);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				listAdapter.getFilter().filter(query, sortResults);
				return true;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// The upload dialog gets the current sort choice as its "position" argument.
		case R.id.action_upload:
			uploadFragment = new UploadFilesDialogFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			// set Fragmentclass Arguments
			uploadFragment.setArguments(bundle);
			uploadFragment.show(getFragmentManager(), "upload_file");
			// Update the listview to reflect the converted files
			listAdapter.notifyDataSetChanged();
			return true;
		// Asks another app for a PDF to convert to Word. Both branches build the same GET_CONTENT
		// intent for openable PDFs, and the result comes back to onActivityResult with
		// PDFUPLOADINTENTACTIVITY.
		case R.id.action_pdf2word:
			// Check if there's a way to handle this request
			Intent requestDocumentIntent;
			if (Build.VERSION.SDK_INT < 19) {
				requestDocumentIntent = new Intent(
						Intent.ACTION_GET_CONTENT);
				requestDocumentIntent.setType("application/pdf");
				requestDocumentIntent
						.addCategory(Intent.CATEGORY_OPENABLE);
			} else {
				requestDocumentIntent = new Intent(
						Intent.ACTION_GET_CONTENT);
				requestDocumentIntent.setType("application/pdf");
				requestDocumentIntent
						.addCategory(Intent.CATEGORY_OPENABLE);
			}
			try {
				startActivityForResult(requestDocumentIntent,
						PDFUPLOADINTENTACTIVITY);
			} catch (ActivityNotFoundException exception) {
				// When no app handles the request, a DOCX type is retried once as
				// application/msword under PHOTOINTENTACTIVITY; any other type, or a second
				// failure, shows a dialog pointing the user to open the file inside this app.
				boolean altIntent = false;
				if (requestDocumentIntent.getType() != null) {
					if (requestDocumentIntent.getType()
							.equalsIgnoreCase(
									"application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
						altIntent = true;
					}
				}
				if (altIntent) {
					requestDocumentIntent.setType("application/msword");
					try {
						startActivityForResult(requestDocumentIntent,
								PHOTOINTENTACTIVITY);
					} catch (ActivityNotFoundException exception2) {
						AlertDialog.Builder failureBuilder = new AlertDialog.Builder(this);
						failureBuilder.setTitle("Failure")
								.setMessage(
										"No applications found! Please convert the file by directly opening the file using easyPDF app.");
						failureBuilder.create().show();
					}
				} else {
					AlertDialog.Builder failureBuilder = new AlertDialog.Builder(this);
					failureBuilder.setTitle("Failure")
							.setMessage(
									"No applications found! Please convert the file by directly opening the file using easyPDF app.");
					failureBuilder.create().show();
				}
			}
			return true;
		// Asks for a document to convert to PDF. From API 19 the intent also carries
		// EXTRA_MIME_TYPES so pickers can offer Office, text and image files; below 19 it asks
		// only for DOCX.
		case R.id.action_word2pdf:
			Intent requestWordDocumentIntent;
			// Check if there's a way to handle this request
			if (Build.VERSION.SDK_INT < 19) {
				requestWordDocumentIntent = new Intent(
						Intent.ACTION_GET_CONTENT);
				requestWordDocumentIntent
						.setType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
				requestWordDocumentIntent
						.addCategory(Intent.CATEGORY_OPENABLE);

			} else {
				requestWordDocumentIntent = new Intent(
						Intent.ACTION_GET_CONTENT);
				requestWordDocumentIntent
						.setType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
				// Most of these types have an entry in getMimeType, which adds the extension when
				// a picked file's name has none.
				String[] mimetypes = { "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
						"application/msword", "application/vnd.ms-word.template.macroEnabled.12",
						"application/vnd.openxmlformats-officedocument.wordprocessingml.template",
						"application/vnd.ms-powerpoint", "application/vnd.ms-powerpoint.presentation.macroEnabled.12",
						"application/vnd.openxmlformats-officedocument.presentationml.presentation",
						"application/vnd.ms-excel.addin.macroEnabled.12",
						"application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
						"image/tiff", "text/plain", "image/gif", "image/jpeg", "image/png", "image/x-tiff",
						"text/rtf"};
				requestWordDocumentIntent
						.addCategory(Intent.CATEGORY_OPENABLE);
				requestWordDocumentIntent
						.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
			}
			try {
				startActivityForResult(requestWordDocumentIntent,
						MSWORDUPLOADINTENTACTIVITY);
			} catch (ActivityNotFoundException exception) {
				boolean altIntent = false;
				if (requestWordDocumentIntent.getType() != null) {
					if (requestWordDocumentIntent.getType()
							.equalsIgnoreCase(
									"application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
						altIntent = true;
					}
				}
				// Same fallback as the PDF request: DOCX is retried as application/msword,
				// everything else ends in the failure dialog.
				if (altIntent) {
					requestWordDocumentIntent.setType("application/msword");
					try {
						startActivityForResult(requestWordDocumentIntent,
								PHOTOINTENTACTIVITY);
					} catch (ActivityNotFoundException exception2) {
						AlertDialog.Builder failureBuilder = new AlertDialog.Builder(this);
						failureBuilder.setTitle("Failure")
								.setMessage(
										"No applications found! Please convert the file by directly opening the file using easyPDF app.");
						failureBuilder.create().show();
					}
				} else {
					AlertDialog.Builder failureBuilder = new AlertDialog.Builder(this);
					failureBuilder.setTitle("Failure")
							.setMessage(
									"No applications found! Please convert the file by directly opening the file using easyPDF app.");
					failureBuilder.create().show();
				}
			}
			return true;
		// Reloads the folder from disk and reapplies the current sort.
		case R.id.action_refresh:
			listAdapter.notifyDataSetChanged();
			listAdapter.setListData(getListData());
			onPositiveClick(position);
			return true;
		// The search item is handled by its action view, so the tap itself is simply consumed.
		case R.id.action_search:
			return true;
		case R.id.action_sort:
			// The dialog starts on the current choice; the new one comes back through
			// onPositiveClick.
			SortDialogFragment sortDialog = new SortDialogFragment();
			Bundle b = new Bundle();
			b.putInt("position", position);
			sortDialog.setArguments(b);
			FragmentManager manager = getFragmentManager();
			sortDialog.show(manager, "sort_dialog_radio");
			return true;
		case R.id.action_feedback:
			// Compose a feedback e-mail with the device details
			final Intent emailIntent = new Intent();
			emailIntent.setAction(android.content.Intent.ACTION_SENDTO);
			String androidRelease = Build.VERSION.RELEASE;
			String androidVersion = Integer
					.toString(Build.VERSION.SDK_INT);
			String androidManufacturer = Build.MANUFACTURER;
			String androidModel = Build.MODEL;
			String dev_det = "Android Version: " + androidVersion + "\n"
					+ "Release: " + androidRelease + "\n" + "Manufacturer: "
					+ androidManufacturer + "\n" + "Model: " + androidModel
					+ "\n" + "--------------------------------------------"
					+ "\n\n";
			String puprose = "Purpose of this feedback:\n[Ask for help]\n\n Please type your message below: \n";
			String URI = "mailto:feedback@support-mail.example?subject="
					+ Uri.encode("easyPDF Android feedback") + "&body="
					+ Uri.encode(dev_det + puprose);
			Uri uri = Uri.parse(URI);
			emailIntent.setData(uri);

			// Without an app that handles the mailto intent, a dialog gives a web address for
			// feedback instead.
			try {
				startActivity(Intent.createChooser(emailIntent, getResources().getText(R.string.send_from)));
			} catch (android.content.ActivityNotFoundException ex) {
				AlertDialog.Builder failureBuilder = new AlertDialog.Builder(this);
				failureBuilder.setTitle("Failure")
						.setMessage(
								"Sorry no email applications found. You can share your feedback at this link: https://www.feedback-portal.example/home/feedback");
				failureBuilder.create().show();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only successful results for the three request codes are handled; anything else is
		// ignored.
		if (resultCode == RESULT_OK) {
			// if document selected then get the file URI and copy it into the app folder
			if ((requestCode == MSWORDUPLOADINTENTACTIVITY)
					|| (requestCode == PDFUPLOADINTENTACTIVITY)
					|| (requestCode == PHOTOINTENTACTIVITY)) {
				File dest = null;
				InputStream is = null;
				OutputStream os = null;
				try {
					// A null intent or URI, a bad name or a stream error all end in the catch
					// below, which removes any partial copy and shows a toast.
					Uri fileUri = intent.getData();
					if (fileUri != null) {
						// A URI whose encoded path contains "com.easypdf.doc" points into the app
						// folder itself and is skipped, so a file is never copied onto itself.
						if (!fileUri.getEncodedPath().contains(
								"com.easypdf.doc")) {
							// A path under the external storage root is treated as a plain file
							// path and its name taken from it; other URIs are asked for a display
							// name through the content resolver.
							if (fileUri
									.getEncodedPath()
									.startsWith(
											Environment
													.getExternalStorageDirectory()
													.getAbsolutePath())) {
								// Try to get file info
								String filePath = fileUri.getPath();
								File fileP = new File(filePath);
								String fName = fileP.getName();

								// A name with no dot gets an extension from the provider's MIME
								// type, so "scan" reported as image/png becomes "scan.png"; an
								// unknown type appends nothing.
								if (!checkIfFileNameContainsExt(fName)) {
									String mimeType = getMimeType(fileUri);
									fName += mimeType;
								}
								String destPath = Environment
										.getExternalStorageDirectory()
										.getAbsolutePath()
										.concat(APP_SD_PATH).concat(fName);
								// Throws IOException for a name that would resolve outside the app
								// folder, before any output file is opened.
								dest = fileInAppFolder(destPath);
								os = new FileOutputStream(dest);
								byte[] buffer = new byte[8192];
								int bytesread;
								is = getContentResolver()
										.openInputStream(fileUri);
								while ((bytesread = is.read(buffer)) != -1) {
									os.write(buffer, 0, bytesread);
								}
								is.close();
								// Passing in the input file string for conversion
								ConvertFileTask convertFileTask = new ConvertFileTask();
								convertFileTask.execute(dest.getAbsolutePath());
							} else {
								// Queries the provider for the file's columns to read its display
								// name.
								Cursor returnCursor = getContentResolver()
										.query(fileUri, null, null, null, null);
								if (returnCursor != null) {
									// Fallback name used when the provider gives no display name.
									// This default and a provider name are both made unique
									// against the folder.
									String selectedFileName = "NewDoc";
									if (returnCursor.getCount() > 0
											&& returnCursor.moveToFirst()) {
										// this will only be called when uri
										// scheme is content://
										int nameIndex = returnCursor
												.getColumnIndex(OpenableColumns.DISPLAY_NAME);
										// if the column does not exist,
										// getColumnIndex returns -1
										if (nameIndex >= 0) {
											selectedFileName = returnCursor
													.getString(nameIndex);
										}
										if (selectedFileName != null) {
											// Keeps only the last path segment of the provider's
											// name, so "a/b/report.pdf" becomes "report.pdf".
											selectedFileName = new File(
													selectedFileName).getName();
										}
									}
									// Check if it exist in the folder
									selectedFileName = checkIfFileNameExists(selectedFileName);
									if (!checkIfFileNameContainsExt(selectedFileName)) {
										String mimeType = getMimeType(fileUri);
										selectedFileName += mimeType;
									}
									String destPath = Environment
											.getExternalStorageDirectory()
											.getAbsolutePath()
											.concat(APP_SD_PATH).concat(
													selectedFileName);
									dest = fileInAppFolder(destPath);
									// The empty file is created first, and the copy only goes
									// ahead if it now exists.
									dest.createNewFile();
									if (dest.exists()) {
										os = new FileOutputStream(dest);
										byte[] buffer = new byte[8192];
										int bytesread;
										is = getContentResolver()
												.openInputStream(fileUri);
										while ((bytesread = is.read(buffer)) != -1) {
											os.write(buffer, 0, bytesread);
										}
										is.close();
										// Passing in the input file string for conversion
										ConvertFileTask convertFileTask = new ConvertFileTask();
										convertFileTask.execute(dest.getAbsolutePath());
									}
								}
								// Runs right after the task starts, so the new copy shows in the
								// list before its conversion finishes.
								listAdapter.notifyDataSetChanged();
								listAdapter.setListData(getListData());
							}
						}
					}
				} catch (Exception e) {
					if (dest != null) {
						dest.delete();
					}
					Toast.makeText(getApplicationContext(),
							"File not found", Toast.LENGTH_SHORT)
							.show();
				} finally {
					// Streams are closed here whether or not the copy succeeded; close errors are
					// ignored.
					if (is != null) {
						try {
							is.close();
						} catch (IOException e1) {
						}
					}
					if (os != null) {
						try {
							os.close();
						} catch (IOException e1) {
						}
					}
				}
			}
		}
	}

	/**
	 * Resolves both the app folder and the target to canonical form, which removes ".." parts and
	 * follows links, and accepts the target only if its parent is the folder itself. For a name of
	 * "../x.pdf" the parent resolves to Android/data, so IOException is thrown.
	 */
	private File fileInAppFolder(String destPath) throws IOException {
		File base = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath().concat(APP_SD_PATH)).getCanonicalFile();
		File target = new File(destPath);
		File parent = target.getCanonicalFile().getParentFile();
		if (parent == null || !parent.equals(base)) {
			throw new IOException("Invalid file name");
		}
		return target;
	}

	/**
	 * Any dot counts as an extension, so ".hidden" and "name." both return true; null returns
	 * false.
	 */
	public boolean checkIfFileNameContainsExt(String fileName) {
		boolean containExt = false;
		if (fileName != null && fileName.lastIndexOf('.') >= 0) {
			containExt = true;
		}
		return containExt;
	}

	/**
	 * Compares names case-insensitively with the folder listing. On each match it inserts the
	 * counter before the last dot and starts the listing over. For example, "a.pdf" becomes
	 * "a0.pdf", and if "a0.pdf" is there too, that becomes "a01.pdf", whatever the listing order.
	 * A name with no dot gets the counter appended, so "NewDoc" becomes "NewDoc0". An unreadable
	 * or missing folder returns the name unchanged.
	 */
	public String checkIfFileNameExists(String fileName) {
		// Check if it exist in the folder
		String storageInputDataPath = Environment
				.getExternalStorageDirectory().getAbsolutePath()
				.concat(APP_SD_PATH);
		File folder = new File(storageInputDataPath);
		int count = 0;
		File[] listOfFiles = folder.listFiles();
		if (listOfFiles != null) {
			for (int i = 0; i < listOfFiles.length; i++) {
				// Only regular files are compared, so a folder entry with the same name does not
				// cause a rename.
				if (listOfFiles[i].isFile()) {
					if (listOfFiles[i] != null) {
						if (listOfFiles[i].getName().equalsIgnoreCase(fileName)) {
							if (fileName.lastIndexOf('.') >= 0) {
								String filename = fileName.substring(0,
										fileName.lastIndexOf('.'))
										+ count
										+ fileName.substring(fileName
												.lastIndexOf('.'));
								fileName = filename;
								count++;
							} else {
								fileName += count;
								count++;
							}
							// Set to -1 so that the loop increment brings it back to 0 and the
							// whole listing is checked again against the new name.
							i = -1;
						}
					}
				}
			}
		}
		return fileName;
	}

	/**
	 * Stores the choice in the static position, sorts the adapter's list in place with the
	 * matching comparator, sets the adapter again and notifies it. Values outside 0 to 3 are
	 * stored but sort nothing.
	 */
	@Override
	public void onPositiveClick(int position) {

		MainActivity.position = position;
		switch (position) {
		case 0:
			Collections.sort(listAdapter.getListViewData(),
					StringAscComparator);
			fileList.setAdapter(listAdapter);
			listAdapter.notifyDataSetChanged();
			break;
		case 1:
			Collections.sort(listAdapter.getListViewData(),
					StringDescComparator);
			fileList.setAdapter(listAdapter);
			listAdapter.notifyDataSetChanged();
			break;
		case 2:
			Collections.sort(listAdapter.getListViewData(),
					LastModifiedDateComparator);
			fileList.setAdapter(listAdapter);
			listAdapter.notifyDataSetChanged();
			break;
		case 3:
			Collections.sort(listAdapter.getListViewData(),
					FileSizeComparator);
			fileList.setAdapter(listAdapter);
			listAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	/**
	 * Converts one file in the app folder through EasyPDFCloudHelper on a worker thread.
	 * doInBackground sets success and message, and onPostExecute reads them on the UI thread after
	 * it returns. isPDF2Word records whether the input was a PDF; it sets the conversion direction
	 * and the fallback MIME type for the output.
	 */
	private class ConvertFileTask extends
			AsyncTask<String, Integer, CustomHTTPStatusMessage> {
		private boolean success = false;
		private CustomHTTPStatusMessage message;
		boolean isPDF2Word = false;

		// can use UI thread here
		@Override
		protected void onPreExecute() {
			// The spinner cannot be cancelled by the user, so it stays up until the task dismisses
			// it.
			progressDialog.setTitle("Please wait...");
			progressDialog.setMessage("Converting file");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setProgress(0);
			progressDialog.setMax(20);
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		// automatically done on worker thread (separate from UI thread)
		@Override
		protected CustomHTTPStatusMessage doInBackground(String... params) {
			String filepath = params[0];
			if (params.length != 0) {
				InputStream inputStream = null;
				try {
					// The properties asset is opened here and handed to EasyPDFCloudHelper for the
					// conversion call, and closed when the task ends.
					inputStream = assetManager
							.open("app.properties");
					// Checks the name after the last '/'. A leading dot is rejected, and an
					// extension outside the list fails, so "notes.md" gives "Unrecognized file
					// format". A name without a dot, or one ending in a dot, skips this check.
					if (filepath != null && filepath.lastIndexOf(".") >= 0) {
						String fName = filepath.substring(filepath
								.lastIndexOf('/') + 1);
						int dot = fName.lastIndexOf(".");
						 if (dot == 0) {
							// first character is . - hidden file
							success = false;
							throw new Exception("File name cannot be empty");
						}
						else if (dot > 0) {
							String ext = fName.substring(dot + 1);
							if (!ext.isEmpty()) {
								if (!(ext
										.equalsIgnoreCase("pdf")
										|| ext.equalsIgnoreCase("docx")
										|| ext.equalsIgnoreCase("doc")
										|| ext.equalsIgnoreCase("rtf")
										|| ext.equalsIgnoreCase("txt")
										|| ext.equalsIgnoreCase("jpeg")
										|| ext.equalsIgnoreCase("jpg")
										|| ext.equalsIgnoreCase("png")
										|| ext.equalsIgnoreCase("xls") || ext.equalsIgnoreCase("xlsx")
										|| ext.equalsIgnoreCase("pptx") || ext.equalsIgnoreCase("ppt")
										|| ext.equalsIgnoreCase("tif") || ext.equalsIgnoreCase("tiff")
										|| ext.equalsIgnoreCase("gif") || ext.equalsIgnoreCase("bmp")
												)) {
									success = false;
									throw new Exception(
											"Unrecognized file format");
								}
							}
						}
					}
					File inputFile = new File(filepath);
					long fileSize = inputFile.length();
					long lastModifiedDate = inputFile.lastModified();
					// put the above details in an object list for displaying
					// on app
					FileMetadata file = new FileMetadata(inputFile.getName(),
							fileSize, lastModifiedDate);

					// A "pdf" extension marks the job as PDF to Word; FileMetadata's own
					// unknown-type check can still reject the file here.
					if (file.getFileExt() != null
							&& !file.getFileExt().isEmpty()) {
						if (file.getFileExt().equalsIgnoreCase("pdf")) {
							isPDF2Word = true;
						}
						if (file.isUnknown()) {
							success = false;
							throw new Exception("Unrecognized file format");
						}
					}
					EasyPDFCloudHelper epcHelper = new EasyPDFCloudHelper(
							inputStream);
					// The conversion counts as successful only when the returned message equals
					// "success", ignoring case.
					message = epcHelper.convert(
							getApplicationContext(), file, isPDF2Word);
					if (message.getMessage().equalsIgnoreCase("success")) {
						success = true;
					} else {
						success = false;
					}
				} catch (Exception e) {
					success = false;
					message = new CustomHTTPStatusMessage(e.getMessage());
				} finally {
					// The properties stream is closed and the spinner dismissed whether the
					// conversion worked or not.
					IOUtils.closeQuietly(inputStream);
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}
			return message;
		}

		@Override
		protected void onPostExecute(CustomHTTPStatusMessage result) {
			// On failure the shared builder shows the message returned by doInBackground after
			// "Conversion failed!".
			if (!success) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				builder.setTitle("Failure").setMessage(
						"Conversion failed! " + result.getMessage());
				builder.create().show();
			} else {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Update the listview to reflect the converted files
				listAdapter.notifyDataSetChanged();
				listAdapter.setListData(getListData());
				onPositiveClick(position);
				String mimeTypeforIntent;
				MimeTypeMap map = MimeTypeMap.getSingleton();
				String outputFileName = result.getOutputFileName();
				// Nothing is opened when the result carries no output file name.
				if (outputFileName != null) {
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					File file = new File(outputFileName);
					String ext = MimeTypeMap
							.getFileExtensionFromUrl(outputFileName);
					// The MIME type comes from the output's extension; if MimeTypeMap does not
					// know it, a PDF input falls back to application/msword and any other input to
					// application/pdf.
					mimeTypeforIntent = map.getMimeTypeFromExtension(ext);
					if (mimeTypeforIntent != null) {
						intent.setDataAndType(Uri.fromFile(file),
								mimeTypeforIntent);
					} else if (isPDF2Word) {
						mimeTypeforIntent = "application/msword";
						intent.setDataAndType(Uri.fromFile(file),
								mimeTypeforIntent);
					} else if (!isPDF2Word) {
						mimeTypeforIntent = "application/pdf";
						intent.setDataAndType(Uri.fromFile(file),
								mimeTypeforIntent);
					} else {
						boolean isPDF = CheckFileType.checkIfPDF(file);
						if (isPDF) {
							mimeTypeforIntent = "application/pdf";
							intent.setDataAndType(Uri.fromFile(file),
									mimeTypeforIntent);
						} else {
							boolean isDoc = CheckFileType.checkIFOfficeDoc(file);
							if (isDoc) {
								mimeTypeforIntent = "application/msword";
								intent.setDataAndType(Uri.fromFile(file),
										mimeTypeforIntent);
							} else {
								boolean isRTF = CheckFileType.checkIfRTF(file);
								if (isRTF) {
									mimeTypeforIntent = "application/rtf";
									intent.setDataAndType(Uri.fromFile(file),
											mimeTypeforIntent);
								} else {
									mimeTypeforIntent = "text/plain";
									intent.setDataAndType(Uri.fromFile(file),
											mimeTypeforIntent);
								}
							}
						}
					}
					// Same viewer choice as callIntentViewer: a toast when no app, or only this
					// app, can view the output, and one retry as application/msword for a DOCX
					// type.
					try {
						List<ResolveInfo> activities = getPackageManager()
								.queryIntentActivities(intent, 0);
						boolean isIntentSafe = activities.size() > 0;
						if (isIntentSafe) {
							int listsize = activities.size();
							// Only this app can handle the file
							if (listsize == 1
									&& activities.get(0).activityInfo.packageName
											.equals(EASYPDF_PACKAGE)) {
								Toast.makeText(getApplicationContext(),
										"No viewer applications found",
										Toast.LENGTH_SHORT).show();
							} else {
								startActivity(intent);
							}
						} else {
							Toast.makeText(getApplicationContext(),
									"No viewer applications found",
									Toast.LENGTH_SHORT).show();
						}

					} catch (android.content.ActivityNotFoundException exception) {
						if (mimeTypeforIntent
								.equalsIgnoreCase("application/vnd.openxmlformats-officedocument"
										+ ".wordprocessingml.document")) {
							mimeTypeforIntent = "application/msword";
							intent.setDataAndType(Uri.fromFile(file),
									mimeTypeforIntent);
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e2) {
								Toast.makeText(getApplicationContext(),
										"No viewer applications found",
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(getApplicationContext(),
									"No viewer applications found",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Turns the type that the content resolver reports for the URI into a file extension with its
	 * leading dot, for names that lack one. For example image/jpeg gives ".jpg" and image/x-tiff
	 * gives ".tif".
	 */
	public String getMimeType(Uri uri) {

		String mimeType = getContentResolver().getType(uri);
		// Unknown type: no extension to add
		if (mimeType == null) {
			return "";
		}

		switch (mimeType) {
			case "application/pdf": return ".pdf";
			case "application/vnd.ms-word.template.macroEnabled.12": return ".dotm";
			case "application/vnd.openxmlformats-officedocument.wordprocessingml.template": return ".dotx";
			case "application/vnd.ms-powerpoint": return ".ppt";
			case "application/vnd.ms-powerpoint.presentation.macroEnabled.12": return ".pptm";
			case "application/vnd.openxmlformats-officedocument.presentationml.presentation": return ".pptx";
			case "application/vnd.ms-excel.addin.macroEnabled.12": return ".xlam";
			case "application/vnd.ms-excel": return ".xls";
			case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet": return ".xlsx";
			case "image/tiff": return ".tiff";
			case "text/plain": return ".txt";
			case "image/gif": return ".gif";
			case "image/jpeg": return ".jpg";
			case "image/png": return ".png";
			case "image/x-tiff": return ".tif";
			case "text/rtf": return ".rtf";


			case "image/bmp": return ".bmp";
			case "application/msword": return ".doc";
			case "application/vnd.openxmlformats-officedocument.wordprocessingml.document": return ".docx";
			case "application/vnd.ms-word.document.macroEnabled.12": return ".docm";
			case "application/vnd.ms-excel.sheet.binary.macroEnabled.12": return ".xlsb";
			case "application/vnd.ms-excel.sheet.macroEnabled.12": return ".xlsm";
			case "application/vnd.openxmlformats-officedocument.spreadsheetml.template": return ".xltx";
			case "application/vnd.ms-excel.template.macroEnabled.12": return ".xltm";
			case "application/vnd.ms-powerpoint.addin.macroEnabled.12": return ".ppam";
			case "application/vnd.openxmlformats-officedocument.presentationml.slideshow": return ".ppsx";
			case "application/vnd.ms-powerpoint.slideshow.macroEnabled.12": return ".ppsm";
			case "application/vnd.ms-powerpoint.template.macroEnabled.12": return ".potm";
			case "application/vnd.openxmlformats-officedocument.presentationml.template": return ".potx";
			// Any type not listed above also gives an empty string.
			default: return "";
		}
	}
}
