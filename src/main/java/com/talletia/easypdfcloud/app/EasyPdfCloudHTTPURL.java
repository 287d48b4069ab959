/*
 * Talks to a remote document-processing service over HttpURLConnection using OAuth2 bearer tokens.
 * It gets a client-credentials token, reads workflows, uploads a local file to start a workflow
 * job, waits on the job's event endpoint, downloads the job output into memory and deletes jobs.
 * Each API call first asks getTokenInfo for a token, which reuses what the TokenManager has stored
 * and fetches a new one only when nothing is stored; every new token is saved back to that
 * manager. Each request opens its own connection and disconnects it in a finally block, and
 * replies are handed to HttpResponseUtils.getJsonResponse.
 */
package com.talletia.easypdfcloud.app;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.talletia.easypdfcloud.FileMetadata;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.http.Consts;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EasyPdfCloudHTTPURL {

    private final UrlInfo urlInfo;
    private final AppInfo appInfo;
    private final TokenManager tokenManager;

	/**
	 * Inserted into API paths as "/v" + API_VERSION, so a path reads like "/v1/workflows".
	 */
	private static int API_VERSION = 1;

    /**
     * All three collaborators are required and a null for any of them throws
     * IllegalArgumentException, so the other methods use them without null checks.
     */
    public EasyPdfCloudHTTPURL(UrlInfo urlInfo, AppInfo appInfo, TokenManager tokenManager) {
        this.urlInfo = urlInfo;
        this.appInfo = appInfo;
        this.tokenManager = tokenManager;

        if (this.appInfo == null) {
            throw new IllegalArgumentException("appInfo must be specified");
        }
        if (this.urlInfo == null) {
            throw new IllegalArgumentException("urlInfo must be specified");
        }
        if (this.tokenManager == null) {
            throw new IllegalArgumentException("tokenManager must be specified");
        }
    }

    /**
     * Copies the whole stream into memory and turns an OutOfMemoryError during the copy into an
     * Exception with a user-facing message, so callers receive an ordinary exception instead of an
     * Error.
     */
    private byte[] getByteArrayFromResponse(InputStream is) throws Exception, IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            IOUtils.copy(is, baos);
        } catch (OutOfMemoryError err) {
            throw new Exception("There is not enough memory to convert this file. Quit one or more applications, and then try again.");
        }

        return baos.toByteArray();
    }


    /**
     * Runs the OAuth2 client-credentials grant: posts the app's client id and secret as a
     * URL-encoded form for the "epc.api" scope, reads the JSON token reply, stores the result
     * through tokenManager and returns it. Returns null and stores nothing when token_type is
     * anything other than bearer, compared case-insensitively.
     */
    private TokenInfo getNewTokenInfo() throws IOException, IllegalStateException, JSONException {
        /*
         * Follow the steps for the Client Credential Pattern
         */
        String clientId = appInfo.getClientId();
        String clientSecret = appInfo.getClientSecret();

        URL url = new URL(urlInfo.getOAuth2BaseUrl() + "/oauth2/token");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);

            conn.setRequestMethod("POST");

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // Each value is URL-encoded as UTF-8, so a secret containing & or = cannot split the
            // form fields.
            String entity = "client_id="     + URLEncoder.encode(clientId, "UTF-8")
                    + "&client_secret="      + URLEncoder.encode(clientSecret, "UTF-8")
                    + "&grant_type="         + URLEncoder.encode("client_credentials", "UTF-8")
                    + "&scope="              + URLEncoder.encode("epc.api", "UTF-8");

            // Must be set before getOutputStream, which otherwise refuses to open a request body.
            conn.setDoOutput(true);

            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
            try {
                out.write(entity);
                out.flush();
            } finally {
                out.close();
            }

            JSONObject root = HttpResponseUtils.getJsonResponse(conn, true);

            // getString and getLong throw JSONException when a key is missing, so the reply must
            // carry all four token fields.
            String access_token = root.getString("access_token");
            String token_type = root.getString("token_type");
            long expires_in = root.getLong("expires_in");
            String scope = root.getString("scope");

            if (!token_type.equalsIgnoreCase("bearer")) {
                return null;
            }

            // Leaves a minute of margin before the server's expiry: an expires_in of 3600 becomes
            // 3540 seconds, while a lifetime of 120 or less is kept as is so it cannot shrink to
            // zero or below.
            if (expires_in > 120) {
                expires_in -= 60;
            }

            Timestamp now = new Timestamp(System.currentTimeMillis());
            Timestamp expiresAt = new Timestamp(now.getTime() + (expires_in * 1000));
            // The scope string is split on single spaces, so "a b" yields two scopes.
            TokenInfo tokenInfo = new TokenInfo(access_token, expiresAt, scope.split(" "));
            tokenManager.saveTokenInfo(tokenInfo);
            return tokenInfo;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Returns the stored token whenever the manager has one and fetches a new one only when it
     * returns null; this method itself never compares the token's expiry with the clock.
     */
    private TokenInfo getTokenInfo() throws IOException, IllegalStateException, JSONException {
        TokenInfo tokenInfo = tokenManager.loadTokenInfo();
        if (tokenInfo == null) {
            tokenInfo = getNewTokenInfo();
        }
        return tokenInfo;
    }

    /**
     * Forces a fresh token from the server even when one is stored; getNewTokenInfo replaces the
     * stored token and the returned value is dropped.
     */
    public void RefreshToken() throws IOException, IllegalStateException, JSONException
    {
        getNewTokenInfo();

    }


    /**
     * GETs the workflow list with the bearer token and returns the parsed JSON reply unchanged.
     */
    public JSONObject getWorkflows() throws IOException, IllegalStateException, JSONException
    {
        JSONObject retVal;
        TokenInfo tokenInfo = getTokenInfo();
        String token = tokenInfo.getAccessToken();

        URL url = new URL(urlInfo.getApiBaseUrl() + "/v" + API_VERSION + "/workflows");

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);

            conn.addRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestMethod("GET");
            conn.connect();

            retVal = HttpResponseUtils.getJsonResponse(conn, true);

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return retVal;
    }


    /**
     * Same request as getWorkflows for a single workflow, with the id appended to the path as
     * given; no timeouts are set here, so the connection's defaults apply.
     */
    public JSONObject getWorkflow(String WorkflowId) throws IOException, IllegalStateException, JSONException
    {
        JSONObject retVal;
        TokenInfo tokenInfo = getTokenInfo();
        String token = tokenInfo.getAccessToken();

        URL url = new URL(urlInfo.getApiBaseUrl() + "/v" + API_VERSION + "/workflows/" + WorkflowId);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.addRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestMethod("GET");
            conn.connect();

            retVal = HttpResponseUtils.getJsonResponse(conn, true);

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return retVal;
    }

    /*
    * Creates a new workflow job. Returns the jobid of the new job.
    */
    public String createWorkflowJob(Context ctx, String workflowID, String reportFileName, FileMetadata TheFile) throws IOException, IllegalStateException, JSONException, URISyntaxException
    {
        String jobId = "";

        TokenInfo tokenInfo = getTokenInfo();
        String token = tokenInfo.getAccessToken();

        // Ensures the upload name carries the file's extension: "report" with extension "pdf"
        // becomes "report.pdf", while "report.pdf" is kept. The check is contains, not endsWith,
        // so "a.pdf.bak" is also kept as is.
        String fileNameNoExt = TheFile.getFileName();

        if(fileNameNoExt.contains("." + TheFile.getFileExt())==false)
        {
            fileNameNoExt = fileNameNoExt + "." + TheFile.getFileExt();
        }

        // The name travels in the query string, URL-encoded as UTF-8, so a space becomes + and &
        // becomes %26.
        URL url = new URL(urlInfo.getApiBaseUrl() + "/v" + API_VERSION + "/workflows/" + workflowID + "/jobs?file=" + URLEncoder.encode(fileNameNoExt, Consts.UTF_8.name()));

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        InputStream input = null;
        InputStream bufferedInput = null;

        try {
            // Open a stream to the input file.
            input = new FileInputStream(TheFile.getFullfilePath());
            bufferedInput = new BufferedInputStream(input);

            conn.setRequestMethod("PUT");
            conn.addRequestProperty("Authorization", "Bearer " + token);

            // The MIME type is guessed from the name's extension; when the JDK's table has no
            // entry the generic binary type is sent instead.
            String contentType = URLConnection.guessContentTypeFromName(fileNameNoExt);

            if (contentType == null || contentType.isEmpty()) {
                contentType = "application/octet-stream";
            }

            // set the content type property on the request to that of the file specified.
            conn.setRequestProperty("Content-Type", contentType);
            conn.setDoOutput(true);

            BufferedOutputStream output = new BufferedOutputStream(conn.getOutputStream());

            // The file is streamed in 16 KB chunks rather than loaded whole, so large inputs need
            // not fit in memory.
            byte[] buffer = new byte[16384];

            int byteRead;
            while ((byteRead = bufferedInput.read(buffer)) != -1) {
                output.write(buffer, 0, byteRead);
            }

            // The whole body is written and closed before the reply is read, which completes the
            // upload.
            output.flush();
            output.close();

            // handle server's response
            JSONObject retVal = HttpResponseUtils.getJsonResponse(conn, true);

            // Read the job id from the response.
            jobId = retVal.optString("jobID", "");

        } finally {
            if (bufferedInput != null) {
                bufferedInput.close();
            }

            if (input != null) {
                input.close();
            }

            if (conn != null) {
                conn.disconnect();
            }
        }

        // Empty when the reply has no jobID field.
        return jobId;
    }

    /**
     * Takes the text after the last dot, lower-cased, and looks it up in Android's MimeTypeMap;
     * "scan.PDF" gives "pdf". With no dot, lastIndexOf gives -1 and the whole string is used as
     * the extension. Returns null when the map knows no such extension.
     */
    public String getMimeType(String url) {
        String type = null;

        int dot = url.lastIndexOf(".");
        String extension = url.substring(dot + 1);

        if (extension != null) {
            extension = extension.toLowerCase();

            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }

        return type;
    }

    /**
     * Maps the service's lower-case status words onto JobStatus. Matching is exact and
     * case-sensitive, so null, empty, "Completed" or any other word yields Unknown.
     */
    private JobInfo.JobStatus getJobInfoStatusFromString(String status) {
        JobInfo.JobStatus retVal = JobInfo.JobStatus.Unknown;
        if (status != null && !status.isEmpty()) {

            switch(status) {
                case "completed":
                    retVal = JobInfo.JobStatus.Completed;
                    break;
                case "failed":
                    retVal = JobInfo.JobStatus.Failed;
                    break;
                case "cancelled":
                    retVal = JobInfo.JobStatus.Cancelled;
                    break;
                case "waiting":
                    retVal = JobInfo.JobStatus.Waiting;
                    break;
            }
        }

        return retVal;
    }

    /**
     * Builds a JobInfo from a job JSON object, filling defaults for missing fields: empty ids,
     * finished false, progress 0 and status Unknown. detail stays null when there is no "detail"
     * object, and its error list stays null, not empty, when that object has no "errors" array.
     */
    public JobInfo getJobInfoFromJsonResponse(JSONObject obj) throws JSONException {
        // Read the job id from the response.
        String jobID = obj.optString("jobID", "");
        String workflowID = obj.optString("workflowID", "");
        boolean finished = obj.optBoolean("finished", false);
        int progress = obj.optInt("progress", 0);
        String statusString = obj.optString("status", "unknown");
        JobInfo.JobStatus status = this.getJobInfoStatusFromString(statusString);

        JobInfoDetail detail = null;
        JSONObject detailObject = obj.optJSONObject("detail");
        if (detailObject != null) {

            ArrayList<JobError> listErrors = null;
            JSONArray errorsObject = detailObject.optJSONArray("errors");
            if (errorsObject != null) {
                listErrors = new ArrayList<JobError>();

                for (int i = 0; i < errorsObject.length(); ++i) {
                    // getJSONObject throws JSONException if an array entry is not an object, which
                    // aborts the whole parse.
                    JSONObject errorObject = errorsObject.getJSONObject(i);

                    String taskName = errorObject.optString("taskName", "");
                    String fileName = errorObject.optString("fileName", "");
                    String message = errorObject.optString("message", "");
                    String detailStr = errorObject.optString("detail", "");
                    String extraDetail = errorObject.optString("extraDetail", "");

                    JobError jobError = new JobError(taskName, fileName, message, detailStr, extraDetail);
                    listErrors.add(jobError);
                }
            }

            detail = new JobInfoDetail(listErrors);
        }

        JobInfo retVal = new JobInfo(jobID, workflowID, finished, status, progress, detail);
        return retVal;
    }



	/*
    * Waits on the job's event endpoint; this blocks, so call it from a background thread.
	 */
    public JobInfo waitForJobCompletion(String jobId) throws IOException, IllegalStateException, JSONException {
        TokenInfo tokenInfo = getTokenInfo();
        String token = tokenInfo.getAccessToken();

        URL url = new URL(urlInfo.getApiBaseUrl() + "/v" + API_VERSION + "/jobs/" + jobId + "/event");

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        OutputStreamWriter out = null;
        try {
            // Timeouts are 40 s here against 30 s in the other calls, since this request can stay
            // open while the service waits on the job.
            conn.setConnectTimeout(40000);
            conn.setReadTimeout(40000);
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            conn.addRequestProperty("Authorization", "Bearer " + token);

            conn.setDoOutput(true);

            // An empty form body is written; the POST itself is what asks for the job's event.
            out = new OutputStreamWriter(conn.getOutputStream());
            out.write("");
            out.flush();

            JobInfo retVal;

            // 202 Accepted means no final state yet, so a placeholder JobInfo is returned without
            // reading a body: status Waiting, progress 0, an empty workflow id and no detail. Any
            // other code, error codes included, goes to getJsonResponse.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED)
            {
                retVal = new JobInfo(jobId, "", false, JobInfo.JobStatus.Waiting, 0, null);
            }
            else
            {
                JSONObject obj = HttpResponseUtils.getJsonResponse(conn, true);

                retVal = this.getJobInfoFromJsonResponse(obj);
            }

            return retVal;



        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Sends DELETE for the job. Any status below 400 counts as success and its body is ignored;
     * for 400 and above the reply goes to getJsonResponse and its result is discarded.
     */
    public void deleteJob(String jobId) throws IOException, JSONException {
        TokenInfo tokenInfo = getTokenInfo();
        String token = tokenInfo.getAccessToken();

        URL url = new URL(urlInfo.getApiBaseUrl() + "/jobs" + "/" + jobId);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        try {
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("DELETE");

            conn.addRequestProperty("Authorization", "Bearer " + token);
            conn.connect();

            // Finish the request
            boolean isServiceMethodSuccessful = conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST;
            if (isServiceMethodSuccessful == false)
            {
                HttpResponseUtils.getJsonResponse(conn, false);
            }

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }



    /**
     * Downloads the job's output file fully into memory and wraps it in a FileData backed by a
     * ByteArrayInputStream. Returns null when the status is 400 or above and getJsonResponse
     * returns instead of throwing.
     */
    public FileData downloadJobOutput(String jobId) throws IOException, IllegalStateException, JSONException, Exception {
        TokenInfo tokenInfo = getTokenInfo();
        String token = tokenInfo.getAccessToken();

        URL url = new URL(urlInfo.getApiBaseUrl() + "/v" + API_VERSION + "/jobs/" + jobId + "/output?type=file");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        BufferedInputStream is = null;
        ByteArrayInputStream fileStream = null;
        ByteArrayOutputStream baos = null;

        try {
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");

            conn.addRequestProperty("Authorization", "Bearer " + token);
            conn.connect();

            // Finish the request
            boolean isServiceMethodSuccessful = conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST;
            if (isServiceMethodSuccessful == false) {
                HttpResponseUtils.getJsonResponse(conn, false);
            } else {
                String contentType = conn.getContentType();
                InputStream in = conn.getInputStream();

                is = new BufferedInputStream(in);

                baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[16 * 1024];
                int byteRead;
                while ((byteRead = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, byteRead);
                }

                byte[] fileBytes = baos.toByteArray();

                // The name comes from the Content-Disposition header via HttpResponseUtils, with
                // "output" used when that yields null or empty.
                String fileName = null;

                if (fileName == null || fileName.isEmpty()) {
                    fileName = HttpResponseUtils.getFileNameFromContentDispositionResponse(conn);

                    if (fileName == null || fileName.isEmpty()) {
                        fileName = "output";
                    }
                }

                int contentLength = conn.getContentLength();

                // A length of 0, or -1 when no length header came (a chunked answer), is replaced by
                // the number of bytes actually read.
                if (contentLength <= 0) {
                    contentLength = fileBytes.length;
                }

                // Catches truncated bodies: a header of 1000 bytes with only 900 read throws, with
                // status code 0 since no HTTP error code applies.
                if (contentLength != fileBytes.length) {
                    throw new EasyPdfCloudServiceException(0, "Failed to download all bytes!");
                }

                // The stream reads from an in-memory copy, so it stays usable after the connection
                // is disconnected; closing a ByteArrayInputStream has no effect, so the close in
                // the finally block does not end it either.
                fileStream = new ByteArrayInputStream(fileBytes);

                FileData retVal = new FileData(fileName, fileStream, contentLength, contentType);
                return retVal;

            }


        } finally {
            if (conn != null) {
                conn.disconnect();
            }

            if (is != null) {
                is.close();
            }

            if (baos != null) {
                baos.close();
            }

            if (fileStream != null) {
                fileStream.close();
            }
        }

        return null;
    }

}
