/*
 * Turns an HttpURLConnection's status, headers and body into either a JSONObject or a thrown
 * exception, so callers only handle the success path. getJsonResponse is the entry point. It hands
 * a 400 or 401 that carries a WWW-Authenticate challenge to getAuthException, and every other
 * non-2xx status to getServiceException. Raw header strings are wrapped in BasicHeader so that
 * HttpCore's element parser can split them. The class keeps no state; every method is static.
 */
package com.talletia.easypdfcloud.app;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the service's answers for both clients: the JSON body of a success, and the errors, as
 * EasyPdfCloudAuthException for a rejected token or client and EasyPdfCloudServiceException for
 * any other failure.
 */
public class HttpResponseUtils {

    /**
     * Returns the JSON body of a 2xx answer, or null when readBody is false. A 400 or 401 with a
     * WWW-Authenticate header throws EasyPdfCloudAuthException; every other status throws
     * EasyPdfCloudServiceException.
     */
    public static JSONObject getJsonResponse(HttpURLConnection conn, boolean readBody) throws IOException, JSONException {
        // getResponseCode sends the request if it has not run yet, and throws IOException when no
        // answer arrives.
        int statusCode = conn.getResponseCode();
        if (statusCode >= 200 && statusCode < 300) {
            // The whole body is read as UTF-8 text for any 2xx status, 204 included. An empty body
            // with readBody true therefore throws JSONException from the JSONObject constructor.
            return readBody ? new JSONObject(IOUtils.toString(conn.getInputStream(), Consts.UTF_8)) : null;
        }
        String authenticate = conn.getHeaderField("WWW-Authenticate");
        // A 400 or 401 without the header, and any other status such as 403 or 500, falls through
        // to getServiceException.
        if ((statusCode == HttpURLConnection.HTTP_BAD_REQUEST || statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) && authenticate != null) {
            throw getAuthException(statusCode, conn.getResponseMessage(), new BasicHeader("WWW-Authenticate", authenticate));
        }
        String contentType = conn.getContentType();
        // A missing content type becomes "", so the contains check in getServiceException needs no
        // null test; the error stream supplies the error body.
        throw getServiceException(statusCode, conn.getResponseMessage(), contentType == null ? "" : contentType, conn.getErrorStream());
    }

    /**
     * The file name given by the Content-Disposition header, or null without that header.
     */
    public static String getFileNameFromContentDispositionResponse(HttpURLConnection conn) {
        String contentDisposition = conn.getHeaderField("Content-Disposition");
        // The raw value is wrapped in a BasicHeader only to reuse its element parser.
        return contentDisposition == null ? null : getFileName(new BasicHeader("Content-Disposition", contentDisposition));
    }

    /**
     * The header's filename parameter; when several appear, the last one wins.
     */
    static String getFileName(Header contentDispositionHeader) {
        String fileName = null;
        // getElements splits the value on commas; for example, attachment; filename="a.pdf" gives
        // one element whose filename parameter is a.pdf.
        for (HeaderElement element : contentDispositionHeader.getElements()) {
            NameValuePair nameValuePair = element.getParameterByName("filename");
            if (nameValuePair != null) {
                fileName = nameValuePair.getValue();
            }
        }
        return fileName;
    }

    /**
     * Reads error and error_description from a WWW-Authenticate challenge. Both plain and
     * "Bearer "-prefixed names are accepted, because the first element of a Bearer challenge
     * parses with the scheme in its name.
     */
    static EasyPdfCloudAuthException getAuthException(int statusCode, String reasonPhrase, Header authenticateHeader)
            throws IOException {
        String error = null;
        String errorDescription = null;
        HeaderElement[] elements = authenticateHeader.getElements();
        if (elements != null) {
            for (int idx = 0; idx < elements.length; idx++) {
                String name = elements[idx].getName();
                String value = elements[idx].getValue();
                if (name != null) {
                    // For example, Bearer error="invalid_token",
                    // error_description="token%20expired" yields elements named "Bearer error" and
                    // "error_description", so each check must accept both spellings.
                    if (name.equalsIgnoreCase("error") || name.equalsIgnoreCase("Bearer error")) {
                        error = value;
                    } else if (name.equalsIgnoreCase("error_description") || name.equalsIgnoreCase("Bearer error_description")) {
                        // The description is URL-decoded; for example, "token%20expired"
                        // becomes "token expired".
                        errorDescription = URLDecoder.decode(value, Consts.UTF_8.name());
                    }
                }
            }
        }
        // A field stays null when the challenge does not carry it.
        return new EasyPdfCloudAuthException(statusCode, reasonPhrase, error, errorDescription);
    }

    /**
     * The body is parsed only for JSON content. If reading or parsing fails, the failure is logged
     * and the HTTP reason phrase is kept as the message.
     */
    static EasyPdfCloudServiceException getServiceException(int statusCode, String reasonPhrase, String contentType, InputStream body) {
        // The reason phrase is the fallback message; the JSON body overrides only the keys it
        // actually contains.
        String message = reasonPhrase;
        String error = null;
        String source = null;
        try {
            // contains also matches a type such as "application/json; charset=utf-8"; any other
            // type, such as text/html, keeps the reason phrase as the message.
            if (contentType.contains("application/json")) {
                JSONObject jsonObject = new JSONObject(IOUtils.toString(body, Consts.UTF_8));
                if (jsonObject.has("message")) {
                    message = jsonObject.getString("message");
                }
                if (jsonObject.has("error")) {
                    error = jsonObject.getString("error");
                }
                if (jsonObject.has("source")) {
                    source = jsonObject.getString("source");
                }
            }
        } catch (IOException | IllegalStateException | JSONException ex) {
            // The failure is only logged; the method still builds and returns the exception
            // instead of throwing the parse error.
            Logger.getLogger(HttpResponseUtils.class.getName()).log(Level.WARNING, null, ex);
        }
        // For example, a bare 500 with no body and no JSON type yields status 500 and the message
        // "Internal Server Error", as ApiClientTest expects.
        return new EasyPdfCloudServiceException(statusCode, message, error, source);
    }

}
