package com.talletia.easypdfcloud.helper;

import android.content.Context;
import android.os.Environment;

import com.talletia.easypdfcloud.FileMetadata;
import com.talletia.easypdfcloud.app.EasyPdfCloudAuthException;
import com.talletia.easypdfcloud.app.AppInfo;
import com.talletia.easypdfcloud.app.CustomHTTPStatusMessage;
import com.talletia.easypdfcloud.app.EasyPdfCloudServiceException;
import com.talletia.easypdfcloud.app.EasyPdfCloudHTTPURL;
import com.talletia.easypdfcloud.app.FileData;
import com.talletia.easypdfcloud.app.JobError;
import com.talletia.easypdfcloud.app.JobExecutionException;
import com.talletia.easypdfcloud.app.JobInfo;
import com.talletia.easypdfcloud.app.JobInfoDetail;
import com.talletia.easypdfcloud.app.TokenManager;
import com.talletia.easypdfcloud.app.UrlInfo;
import com.talletia.easypdfcloud.utilities.InputProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one conversion job and writes the result under APP_SD_PATH on external storage.
 */
public class EasyPDFCloudHelper {

	// Input properties file object
	private InputProperties propInfo;

	// EasyPDFCloud SDK Java stuff
	private UrlInfo urlInfo;
	private AppInfo appInfo;

	// Constants
	private static final String APP_SD_PATH = "/Android/data/com.easypdf.doc/";
	private static final String SUCCESS = "success";

	/**
	 * Constructor - initializes EasyPDFCloud by reading the property file and
	 * sets the urlInfo and appInfo.
	 * 
	 * @param inputStream
	 *            Property file reading
	 * @throws Exception
	 *             Throws the exception if property file not loaded correctly
	 */
	public EasyPDFCloudHelper(InputStream inputStream) throws Exception {
		// Only an IOException from loading is turned into the generic message. Other exceptions
		// from the properties or constructors propagate unchanged.
		try {
			// Get the property file details
			propInfo = new InputProperties();
			propInfo.loadProperties(inputStream);

			// Set the URL info from the properties
			urlInfo = new UrlInfo(propInfo.getOauth2BaseUrl(),
					propInfo.getApiBaseUrl());

			// Set the authorization id from the properties
			appInfo = new AppInfo(propInfo.getClientId(),
					propInfo.getClientSecret());
		} catch (IOException e) {
			throw new Exception(
					"Property file was not loaded correctly. Please contact the administrator.");
		}
	}

	/**
	 * Converts a file, either PDF to Word or to PDF
	 * 
	 * @param cxt
	 *            application context
	 * @param fileMetadata
	 *            file to convert
	 * @param isPDF2Word
	 *            flag to check whether the conversion is PDF to word or not
	 * @return CustomHTTPStatusMessage Object containing the output file path
	 *         and "success", or the failed file name and error message.
	 * @throws Exception
	 */
	public CustomHTTPStatusMessage convert(Context cxt,
			FileMetadata fileMetadata, boolean isPDF2Word) throws Exception {
		CustomHTTPStatusMessage sectionMessage = null;

		String _workflowName = null;
		String workID = null;

		// Read pdf2word workflow name from property file
		if (isPDF2Word) {
			// When the name is not configured, _workflowName stays null, and the case-insensitive
			// name lookup below never matches.
			if (propInfo.getPdf2wordWorkflowName() != null) {
				_workflowName = propInfo.getPdf2wordWorkflowName();
			}
			// read_file returns "" when nothing is cached, which sends the code into the workflow
			// lookup below.
			workID = read_file(cxt, _workflowName);

		} else {
			// Read convert2pdf workflow name from property file
			if (propInfo.getConvert2PDFWorkflowName() != null) {
				_workflowName = propInfo.getConvert2PDFWorkflowName();
			}
			workID = read_file(cxt, _workflowName);
		}

		// Create a token manager
		TokenManager memoryTokenManager = new MemoryTokenManager();
		// Create a new client
		EasyPdfCloudHTTPURL easyPDFCloudClient = new EasyPdfCloudHTTPURL(
				urlInfo, appInfo, memoryTokenManager);
		BufferedInputStream input = null;
		BufferedOutputStream output = null;
		FileOutputStream outputFile = null;
		try {
			// Look up the workflow ID by name and store it for later runs
			if (workID == null || workID.isEmpty()) { // No workflow

				// The first workflow whose name matches, ignoring case, wins. Its ID is cached in
				// a private app file named after the workflow, so later runs skip this call. With
				// no match, workID is passed on unchanged.
				JSONObject getWorkflow = easyPDFCloudClient.getWorkflows();
				JSONArray workIds = getWorkflow.getJSONArray("workflows");
				for (int i = 0; i < workIds.length(); i++) {
					JSONObject work = workIds.getJSONObject(i);
					String gotWorkId = work.getString("workflowID");
					String name = work.getString("workflowName");
					if (name.equalsIgnoreCase(_workflowName)) {
						workID = gotWorkId;
						FileOutputStream f = cxt.openFileOutput(_workflowName,
								Context.MODE_PRIVATE);
						try {
							f.write(workID.getBytes());
						} finally {
							f.close();
						}
						break;
					}
				}

			}
			// Create job: receives a jobId
			String jobId = easyPDFCloudClient.createWorkflowJob(cxt, workID,
					_workflowName, fileMetadata);

			// An unfinished result repeats waitForJobCompletion. Any finished result leaves
			// through the break after one pass.
			while (true) {
				// wait until the job is finished and return the job metadata
				JobInfo jobInfo = easyPDFCloudClient
						.waitForJobCompletion(jobId);

				if (!jobInfo.getFinished()) {
					// job still running
					continue;
				}

				// check the job's status
				JobInfo.JobStatus jobStatus = jobInfo.getStatus();
				if (jobStatus == JobInfo.JobStatus.Completed) {
					// job succeed, output file can be downloaded
					// download the output and save it to a folder
					FileData fileData = easyPDFCloudClient
							.downloadJobOutput(jobId);

					// File writing code to sdcard Begins
					File sdCard = new File(Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ APP_SD_PATH);
					// Creates the app folder and any missing parents before saveOutput lists and
					// writes into it.
					if (!sdCard.exists()) {
						sdCard.mkdirs();
					}

					String localFilePath = saveOutput(fileData,
							sdCard.getAbsolutePath());

					sectionMessage = new CustomHTTPStatusMessage(localFilePath,
							SUCCESS);

				} else {
					// check the error details
					// job failed
					JobError jobError = null;
					// Only the first reported error feeds the returned message.
					JobInfoDetail jobDetail = jobInfo.getDetail();
					if (jobDetail != null) {
						List<JobError> jobErrors = jobDetail.getErrors();
						if (jobErrors != null && !jobErrors.isEmpty()) {
							jobError = jobErrors.get(0);
						}
					}
					// A job that reports no error gets the general failure message
					sectionMessage = jobError == null ? new CustomHTTPStatusMessage("Failed to convert the document.")
							: new CustomHTTPStatusMessage(jobError.getFileName(), jobError.getMessage());

				}

				break;
			}

		} catch (IllegalStateException e) {
			// Every caught type is rewrapped as a plain Exception carrying a message, so callers
			// only ever see Exception.
			throw new Exception(e.getMessage());
		} catch (IOException e) {
			// Maps the error by substring of its message, so the network stack's wording decides
			// which text the user sees.
			if (e.getMessage().contains("failed to connect to")) {
				throw new Exception(
						"Failed to connect to the server. Please contact the application owner or please try after sometime.");
			} else if (e.getMessage().contains("timeout")) {
				throw new Exception("Operation timed out.");
			} else {
				throw new Exception(e.getMessage());
			}
		} catch (JSONException e) {
			throw new Exception("Failed to convert the document.");
		} catch (EasyPdfCloudServiceException e) {
			throw new Exception(e.getMessage());
		} catch (JobExecutionException e) {
			throw new Exception(e.getMessage());
		} catch (EasyPdfCloudAuthException e) {
			throw new Exception(e.getMessage());
		} finally {
			if (outputFile != null)
				outputFile.close();
			if (output != null)
				output.close();
			if (input != null)
				input.close();
		}

		return sectionMessage;

	}

	/**
	 * Output writer to sdcard
	 * 
	 * @param fileData
	 *            FileData Object
	 * @param sdDirectoryPath
	 *            SDcard Path
	 * @return Converted file Path
	 * @throws IOException
	 */
	public String saveOutput(FileData fileData, String sdDirectoryPath)
			throws IOException {

		BufferedInputStream in = null;
		BufferedOutputStream out = null;

		// The name comes from the server. It is made unique first, then checked to stay inside the
		// folder.
		String outputFileName = fileData.getName();
		// Checking if previous file name exists
		outputFileName = checkIfFileNameExists(outputFileName);
		String outputFilePath = sdDirectoryPath + "/" + outputFileName;
		// Canonical paths resolve ".." and symbolic links, so a name such as "../x" that leaves
		// the folder is rejected before any file is opened.
		if (!isInsideDirectory(new File(sdDirectoryPath + "/"), new File(
				outputFilePath))) {
			throw new IOException("Invalid output file name: "
					+ outputFileName);
		}
		try {
			in = new BufferedInputStream(fileData.getStream());
			out = new BufferedOutputStream(new FileOutputStream(outputFilePath));
			// 16 KB buffer. read returns -1 only at end of stream, and may fill fewer bytes than
			// the buffer holds.
			byte[] data = new byte[16384];
			int bytesRead;

			while ((bytesRead = in.read(data)) != -1) {
				out.write(data, 0, bytesRead);
			}
		} finally {
			// Both streams are closed even when copying fails.
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
		return outputFilePath;
	}

	private static boolean isInsideDirectory(File dir, File file)
			throws IOException {
		String base = dir.getCanonicalPath();
		// The trailing separator stops a sibling such as "/x/doc2" from matching base "/x/doc".
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Check if the file already exists
	 * 
	 * @param fileName
	 *            - Name from the API
	 * @return Unique File Name
	 */
	public String checkIfFileNameExists(String fileName) {
		// Comparison ignores case. On a match, the counter goes before the last dot: "report.pdf"
		// becomes "report0.pdf". A name with no dot gets it appended: "notes" becomes "notes0".
		// The counter rises by one per match, and each match starts the listing over, so the
		// result is free whatever order the files are listed in.
		int appen = 0;
		File sdCard = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + APP_SD_PATH);
		File[] lisOfFiles = sdCard.listFiles();
		if (lisOfFiles != null) {
			for (int i = 0; i < lisOfFiles.length; i++) {
				if (lisOfFiles[i].isFile() && lisOfFiles[i] != null) {
					String exisFileName = lisOfFiles[i].getName();
					if (exisFileName.equalsIgnoreCase(fileName)) {
						int dotIndex = fileName.lastIndexOf('.');
						if (dotIndex >= 0) {
							String str = fileName.substring(0,
									fileName.lastIndexOf('.'));
							str += appen;
							String tempStr = fileName.substring(fileName
									.lastIndexOf('.'));
							str += tempStr;
							fileName = str;
							appen++;
						} else {
							fileName = fileName + appen;
							appen++;
						}
						i = -1;
					}
				}
			}
		}
		return fileName;
	}

	/**
	 * Read the stored workflow ID from the app file with the given name
	 * 
	 * @param context
	 * @param filename
	 * @return workflowID
	 */
	public String read_file(Context context, String filename) {
		// Returns the trimmed first line, or "" when the file is missing, empty or unreadable.
		// Errors are swallowed, and null is never returned.
		String workID = "";
		BufferedReader input = null;
		FileInputStream file = null;

		try {
			file = context.openFileInput(filename);
			InputStreamReader tmp = new InputStreamReader(file, "UTF-8");
			input = new BufferedReader(tmp);
			String str;
			if ((str = input.readLine()) != null)
				workID = str.trim(); // WorkFlowID
			else
				workID = "";
		} catch (FileNotFoundException e) {
		} catch (UnsupportedEncodingException e) {

		} catch (IOException e) {

		} finally {
			IOUtils.closeQuietly(file);
		}
		return workID; // WorkFlowID
	}

}
