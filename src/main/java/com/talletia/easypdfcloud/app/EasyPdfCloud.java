/*
 * Sends requests to a REST service through Apache HttpClient and authenticates with OAuth2
 * client-credentials tokens. Each public request method gets a token from getTokenInfo, sends one
 * request with a Bearer header and passes the response to checkResponse. checkResponse returns
 * true on 2xx. It returns false after refreshing the token when a 400 or 401 reports
 * invalid_token, and the caller then calls itself again with the same arguments. Any other failure
 * is thrown as an exception built by HttpResponseUtils. Tokens are shared only through the
 * TokenManager, so a retry finds the new token only because getNewTokenInfo saves it before
 * returning.
 */
package com.talletia.easypdfcloud.app;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.talletia.easypdfcloud.FileMetadata;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EasyPdfCloud {

    /**
     * Becomes the "/v1" path segment in every API URL built in this class.
     */
    private static int API_VERSION = 1;
  
    private final UrlInfo urlInfo;
    private final AppInfo appInfo;
    private final TokenManager tokenManager;

    public EasyPdfCloud(UrlInfo urlInfo,
            		    AppInfo appInfo,
            		    TokenManager tokenManager) 
    {
        this.urlInfo = urlInfo;
        this.appInfo = appInfo;
        this.tokenManager = tokenManager;
        
        // The null checks run after the fields are assigned, but a throw means no instance is
        // returned; appInfo is checked first, so with several nulls its message is the one
        // reported.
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
     * Returns true for any 2xx status, and false only when it has just fetched a new token and the
     * caller should resend; every other outcome throws. Token requests pass autoRefreshToken false
     * so that a failing token request is thrown instead of starting another token request.
     */
    private boolean checkResponse(HttpResponse response,
    			                  boolean autoRefreshToken) 
    			                  throws IOException, UnsupportedEncodingException, IllegalStateException, JSONException
    {
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        String reasonPhrase = statusLine.getReasonPhrase();
        
        // On success (any 2xx status code) return true
        if (statusCode >= 200 && statusCode < 300) {
            return true;
        }

        // Handle OAuth2 authentication failures
        if (statusCode == HttpStatus.SC_BAD_REQUEST || statusCode == HttpStatus.SC_UNAUTHORIZED) {
        	// A 400 or 401 without a WWW-Authenticate header is not treated as an auth failure and
        	// falls through to the service exception below.
        	Header authenticateHeader = response.getFirstHeader("WWW-Authenticate");
        	if (authenticateHeader != null) {
        		EasyPdfCloudAuthException authException = HttpResponseUtils.getAuthException(statusCode, reasonPhrase, authenticateHeader);
        		String error = authException.getError();
        		// If the error is "invalid_token", then re-acquire the token and return false to trigger a retry
        		if (error != null && error.equalsIgnoreCase("invalid_token") && autoRefreshToken) {
        			// The new token is saved through tokenManager, so the retried request's
        			// getTokenInfo call loads it instead of the rejected one.
        			this.getNewTokenInfo();
        			return false;
        		}
        		
        		// Any other auth error code, or invalid_token when refreshing is turned off, is
        		// thrown as the auth exception.
        		throw authException;
        	}
        }

        // Any other failures will be treated as a service exception with message, error, and source specified;
        // without a body or a Content-Type the reason phrase is the message
        HttpEntity entity = response.getEntity();
        Header contentType = entity == null ? null : entity.getContentType();
        throw HttpResponseUtils.getServiceException(statusCode, reasonPhrase, contentType == null ? "" : contentType.getValue(),
                entity == null ? null : entity.getContent());
    }
    
	/**
	 * Reads the whole body line by line into one string and parses it as a single JSON object; the
	 * line breaks are dropped, and the reader uses the platform's default charset.
	 */
	private JSONObject getJsonObjectFromResponse(HttpResponse response) throws IOException, IllegalStateException, JSONException {
		HttpEntity entity = response.getEntity();

		BufferedReader rd = new BufferedReader(new InputStreamReader(entity.getContent()));

        StringBuilder result = new StringBuilder();
		String line = "";
		while ((line = rd.readLine()) != null) {
		    result.append(line);
		}

		return new JSONObject(result.toString());
	}

	/**
	 * Buffers the entire body in memory. An OutOfMemoryError during the copy is rethrown as a
	 * checked Exception whose message can be shown to the user.
	 */
	private byte[] getByteArrayFromResponse(HttpResponse response) throws Exception, IOException {
        HttpEntity entity = response.getEntity();
        InputStream is = entity.getContent();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {    //solution for out of memory exception.
			IOUtils.copy(is, baos);	
		} catch (java.lang.OutOfMemoryError e) {
			throw new Exception("There is not enough memory to convert this file. Quit one or more applications, and then try again.");
		}
        
        return baos.toByteArray();
	}

    /**
     * Requests a token with the client_credentials grant by posting a form to the OAuth2 base URL
     * plus "/oauth2/token", with the scope fixed to "epc.api".
     */
    private TokenInfo getNewTokenInfo() throws IOException, IllegalStateException, JSONException {
    	String clientId = appInfo.getClientId();
    	String clientSecret = appInfo.getClientSecret();
    	
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(urlInfo.getOAuth2BaseUrl() + "/oauth2/token");
        
        List <NameValuePair> params = new ArrayList <NameValuePair>();
        params.add(new BasicNameValuePair("grant_type", "client_credentials"));
        params.add(new BasicNameValuePair("client_id", clientId));
        params.add(new BasicNameValuePair("client_secret", clientSecret));
        params.add(new BasicNameValuePair("scope", "epc.api"));
        httpPost.setEntity(new UrlEncodedFormEntity(params));
		HttpResponse response = httpClient.execute(httpPost);

		// Passing false means an auth failure here is thrown and never triggers another token
		// request from inside this one.
		checkResponse(response, false);

		JSONObject jsonObject = getJsonObjectFromResponse(response);
		
		String accessToken = jsonObject.getString("access_token");
		String tokenType = jsonObject.getString("token_type");
		// expires_in is in seconds, so a value of 3600 sets endTime to now + 3,600,000 ms.
		long expiresIn = jsonObject.getLong("expires_in");
		String scope = jsonObject.getString("scope");
		TokenInfo tokenInfo = null;
		// If the token type is not bearer, nothing is saved and null is returned.
		if (tokenType.equalsIgnoreCase("bearer")) {
			long now = System.currentTimeMillis();
			Timestamp startTime = new Timestamp(now);
			Timestamp endTime = new Timestamp(startTime.getTime() + expiresIn * 1000L);
			// The space-separated scope string is split, so "epc.api" becomes a one-element array.
			tokenInfo = new TokenInfo(accessToken, endTime, scope.split(" "));

			// Save the token info
			tokenManager.saveTokenInfo(tokenInfo);
		}
		
		return tokenInfo;
    }

    /**
     * A stored token is returned as it is, without an expiry check here. An expired token is
     * replaced only when a request reports invalid_token through checkResponse.
     */
    private TokenInfo getTokenInfo() throws IOException, IllegalStateException, JSONException  {
    	TokenInfo tokenInfo = tokenManager.loadTokenInfo();
    	if (tokenInfo == null) {
    		tokenInfo = getNewTokenInfo(); 
    	}
    	
    	return tokenInfo;
    }
    
    /**
     * Forces a new token to be fetched and saved, and discards the returned TokenInfo.
     */
    public void RefreshToken() throws IOException, IllegalStateException, JSONException{
    	getNewTokenInfo();
    	  	
    }
    /**
     * GETs "/v1/workflows" and returns the parsed JSON. The "workflows" array it contains is what
     * createWorkflowJob searches by name.
     */
    public JSONObject getWorkflows() throws IOException, IllegalStateException, JSONException  {
    	TokenInfo tokenInfo = getTokenInfo();
    	String accessToken = tokenInfo.getAccessToken();
    	
    	HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(urlInfo.getApiBaseUrl() + "/v" + API_VERSION + "/workflows");
		httpGet.addHeader("Authorization", "Bearer " + accessToken);
		HttpResponse response = httpClient.execute(httpGet);

		if (!checkResponse(response, true)) {
			return getWorkflows();
		}

		return getJsonObjectFromResponse(response);
    }
    
    public JSONObject getWorkflow(String workflowId) throws IOException, IllegalStateException, JSONException {
    	TokenInfo tokenInfo = getTokenInfo();
    	String accessToken = tokenInfo.getAccessToken();
    	
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(urlInfo.getApiBaseUrl() + "/v" + API_VERSION + "/workflows/" + workflowId);
		httpGet.addHeader("Authorization", "Bearer " + accessToken);
		HttpResponse response = httpClient.execute(httpGet);

		if (!checkResponse(response, true)) {
			return getWorkflow(workflowId);
		}

		return getJsonObjectFromResponse(response);
    }

    /**
     * Uploads the local file as the body of a PUT that creates a job on the workflow. The file
     * name goes in the "file" query parameter, and the parsed JSON reply is returned.
     */
    public JSONObject createWorkflowJob(Context mContext, String workflowId, String workflowName,FileMetadata file) throws IOException, IllegalStateException, JSONException, URISyntaxException {
    	TokenInfo tokenInfo = getTokenInfo();
    	String accessToken = tokenInfo.getAccessToken();
    	
    	String fileName = file.getFileName();

		// Appends the extension only if ".ext" appears nowhere in the name: "report" with ext
		// "pdf" becomes "report.pdf", while "report.pdf" stays the same.
		if (!fileName.contains("." + file.getFileExt())) {
			fileName += "." + file.getFileExt();
		}
		HttpClient httpClient = new DefaultHttpClient();
    	// URLEncoder uses form encoding, so a space in the name becomes "+".
    	String url = urlInfo.getApiBaseUrl() + "/v" + API_VERSION + "/workflows/" + workflowId + "/jobs?file=" + URLEncoder.encode(fileName, Consts.UTF_8.name());
		HttpPut httpPut = new HttpPut(url);
		httpPut.addHeader("Authorization", "Bearer " + accessToken);
		httpPut.setEntity(new FileEntity(new File(file.getFullfilePath()), file.getMimeType()));
		
		HttpResponse response = httpClient.execute(httpPut);
		
		// The stored workflow id is stale: look it up again by name, cache it and retry
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
			// The 404 body is read to the end, which frees the client's one connection for the retry.
			EntityUtils.consume(response.getEntity());
			// On a 404, the workflow ID is looked up again by name. A match is cached in a private
			// app file named after the workflow, and the upload is sent again to the new ID.
			JSONObject workflows = this.getWorkflows();
			JSONArray wfArray = workflows.getJSONArray("workflows");
			for (int iCount =0; iCount<wfArray.length(); iCount++){
				JSONObject jsonObject = wfArray.getJSONObject(iCount);
				String wfID = jsonObject.getString("workflowID");
				String strWorkflowName =  jsonObject.getString("workflowName");
				// Names are compared ignoring case, and only the first match is used. With no
				// match, workflowId keeps its old value and the retry targets the same URL.
				if (strWorkflowName.equalsIgnoreCase(workflowName)){
					workflowId = wfID;
					  // Saves the ID under the workflow's name, so callers that read this file get
					  // the current ID next time.
					  FileOutputStream fos = mContext.openFileOutput(workflowName, Context.MODE_PRIVATE);
					  try {
						  fos.write(wfID.getBytes());
					  } finally {
						  fos.close();
					  }
					break;
				}
			}
				
			
			url = urlInfo.getApiBaseUrl() + "/v" + API_VERSION + "/workflows/" + workflowId + "/jobs?file=" + URLEncoder.encode(fileName, Consts.UTF_8.name());
			httpPut.setURI(new URI(url));
			// setHeader replaces the Authorization header already on the request instead of adding
			// a second one.
			httpPut.setHeader("Authorization", "Bearer " + accessToken);
			// A new FileEntity is attached so that the file is read again from disk for the
			// resend.
			httpPut.setEntity(new FileEntity(new File(file.getFullfilePath()), file.getMimeType()));
			response = httpClient.execute(httpPut);
		}

		if (!checkResponse(response, true)) {
			// The retry uses workflowId, which may have been replaced by the 404 lookup above.
			return createWorkflowJob(mContext, workflowId,workflowName,file);
		}

		return getJsonObjectFromResponse(response);
    }
    
    
    /**
     * Takes the text after the last dot, lower-cased, and looks it up in Android's MimeTypeMap;
     * "docs/File.PDF" is looked up as "pdf". With no dot, lastIndexOf gives -1 and the whole
     * string is used as the extension. An unknown extension returns null.
     */
    public String getMimeType(String url) {
        String type = null;
        int lastIndex = url.lastIndexOf(".");
        String extension = url.substring(lastIndex + 1);
        if (extension != null) {
            extension = extension.toLowerCase();
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }
    
    /**
     * POSTs to "/v1/jobs/{jobId}/event" and returns whatever JSON the service sends back, with the
     * same refresh-and-retry handling as the other requests.
     */
    public JSONObject waitForJobCompletion(String jobId)
    		throws IOException, IllegalStateException, JSONException {
    	TokenInfo tokenInfo = getTokenInfo();
    	String accessToken = tokenInfo.getAccessToken();
    	
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(urlInfo.getApiBaseUrl() + "/v" + API_VERSION + "/jobs/" + jobId + "/event");
		httpPost.addHeader("Authorization", "Bearer " + accessToken);
		HttpResponse response = httpClient.execute(httpPost);

		if (!checkResponse(response, true)) {
			return waitForJobCompletion(jobId);
		}

		return getJsonObjectFromResponse(response);
    }

    /**
     * GETs the job output as a file and buffers it fully in memory. It returns a FileData that
     * wraps those bytes in a stream, together with their length, the name from Content-Disposition
     * and the Content-Type value (null if that header is missing).
     */
    public FileData downloadJobOutput(String jobId)
    		throws IOException, IllegalStateException, JSONException, Exception {
    	TokenInfo tokenInfo = getTokenInfo();
    	String accessToken = tokenInfo.getAccessToken();
    	
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(urlInfo.getApiBaseUrl() + "/v" + API_VERSION + "/jobs/" + jobId + "/output?type=file");
		httpGet.addHeader("Authorization", "Bearer " + accessToken);
		HttpResponse response = httpClient.execute(httpGet);

		if (!checkResponse(response, true)) {
			return downloadJobOutput(jobId);
		}

		// With no Content-Disposition header the name stays null.
		Header contentDispositionHeader = response.getFirstHeader("Content-Disposition");
		String fileName = contentDispositionHeader == null ? null
				: HttpResponseUtils.getFileName(contentDispositionHeader);

		// The headers are read before and after buffering the body; only the entity stream is
		// consumed by the copy.
		byte[] data = getByteArrayFromResponse(response);
		HttpEntity entity = response.getEntity();
		String contentType = entity.getContentType() == null ? null : entity.getContentType().getValue();
		return new FileData(fileName, new ByteArrayInputStream(data), data.length, contentType);
    }

}
