/*
 * Runs both API clients against a ConversionService started for each test, with URLs and
 * credentials read from Fixtures.settings: EasyPdfCloud returns JSON, while EasyPdfCloudHTTPURL
 * returns typed results such as JobInfo and plain job ids. setUp looks up the "Convert to PDF"
 * workflow id by name, so no test hard-codes it. Tests cover listing, a full job, deletion, token
 * renewal, auth and service errors, bare HttpServer answers, the workflow-id cache and
 * LocalFileTokenManager persistence. Each client gets its own token manager, so no token carries
 * over between clients.
 */
package com.talletia.easypdfcloud;

import static com.talletia.easypdfcloud.Fixtures.appFolder;
import static com.talletia.easypdfcloud.Fixtures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.talletia.easypdfcloud.app.AppInfo;
import com.talletia.easypdfcloud.app.EasyPdfCloud;
import com.talletia.easypdfcloud.app.EasyPdfCloudAuthException;
import com.talletia.easypdfcloud.app.EasyPdfCloudHTTPURL;
import com.talletia.easypdfcloud.app.EasyPdfCloudServiceException;
import com.talletia.easypdfcloud.app.FileData;
import com.talletia.easypdfcloud.app.JobInfo;
import com.talletia.easypdfcloud.app.TokenInfo;
import com.talletia.easypdfcloud.app.TokenManager;
import com.talletia.easypdfcloud.app.UrlInfo;
import com.talletia.easypdfcloud.helper.LocalFileTokenManager;
import com.talletia.easypdfcloud.helper.MemoryTokenManager;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;

import conversionservice.ConversionService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The API clients as a library, against the conversion service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /**
     * Robolectric's application context; createWorkflowJob takes it, and the workflow-id cache is
     * read back through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ConversionService service;
    private UrlInfo urls;
    private AppInfo app;
    private String toPdfId;

    @Before
    public void setUp() throws Exception {
        // A fresh service per test; tearDown stops it, so no server outlives its test.
        service = ConversionService.start(Fixtures.APP_PROPERTIES);
        Properties settings = Fixtures.settings();
        urls = new UrlInfo(settings.getProperty("epc.oauth2BaseUrl"), settings.getProperty("epc.apiBaseUrl"));
        app = new AppInfo(settings.getProperty("epc.clientID"), settings.getProperty("epc.clientSecret"));
        // The listing uses a throwaway client. If several workflows share the name, the last match
        // wins; if none matches, toPdfId stays null.
        JSONArray workflows = new EasyPdfCloud(urls, app, new MemoryTokenManager()).getWorkflows().getJSONArray("workflows");
        for (int i = 0; i < workflows.length(); i++) {
            if (workflows.getJSONObject(i).getString("workflowName").equals("Convert to PDF")) {
                toPdfId = workflows.getJSONObject(i).getString("workflowID");
            }
        }
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /**
     * Writes the file into the app folder and describes it by name, length and modification time;
     * jobs are created from this metadata, not from a path.
     */
    private static FileMetadata upload(String name, String text) throws Exception {
        File file = write(new File(appFolder(), name), text);
        return new FileMetadata(name, file.length(), file.lastModified());
    }

    private static String text(FileData data) throws Exception {
        // US-ASCII is enough because every expected payload is plain ASCII; readAllBytes drains
        // the stream.
        return new String(data.getStream().readAllBytes(), StandardCharsets.US_ASCII);
    }

    @Test
    public void listsWorkflowsAndFindsOneById() throws Exception {
        EasyPdfCloud client = new EasyPdfCloud(urls, app, new MemoryTokenManager());
        JSONArray workflows = client.getWorkflows().getJSONArray("workflows");
        // The service lists two workflows, with "PDF to Word" first; the same lookup by id is then
        // checked through both clients.
        assertEquals(2, workflows.length());
        assertEquals("PDF to Word", workflows.getJSONObject(0).getString("workflowName"));
        assertEquals("Convert to PDF", client.getWorkflow(toPdfId).getString("workflowName"));
        assertEquals("Convert to PDF", new EasyPdfCloudHTTPURL(urls, app, new MemoryTokenManager()).getWorkflow(toPdfId)
                .getString("workflowName"));
    }

    @Test
    public void runsAJobFromUploadToDownloadedOutput() throws Exception {
        EasyPdfCloud client = new EasyPdfCloud(urls, app, new MemoryTokenManager());
        // createWorkflowJob gets both the workflow id and its name; the test for a stale id shows
        // the name is used to find the workflow again.
        String jobId = client.createWorkflowJob(context, toPdfId, "Convert to PDF", upload("budget.xlsx", "PK budget"))
                .getString("jobID");

        // Blocks until the job reports finished, then returns its last JSON status.
        JSONObject job = client.waitForJobCompletion(jobId);
        assertTrue(job.getBoolean("finished"));
        assertEquals("completed", job.getString("status"));
        FileData output = client.downloadJobOutput(jobId);
        assertEquals("budget.pdf", output.getName());
        // The output is downloaded a second time because text() drains the stream; the number of
        // bytes read must equal the announced content length.
        assertEquals(output.getContentLength(), text(client.downloadJobOutput(jobId)).length());
        // The doubled backslashes match parentheses that are escaped in the PDF text, giving
        // budget.xlsx \(9 bytes\); 9 is the length of "PK budget".
        assertTrue(text(output).contains("Converted from budget.xlsx \\(9 bytes\\)"));
    }

    @Test
    public void deletesAJob() throws Exception {
        EasyPdfCloudHTTPURL client = new EasyPdfCloudHTTPURL(urls, app, new MemoryTokenManager());
        // This client returns the job id as a String and the job status as a JobInfo enum rather
        // than as JSON.
        String jobId = client.createWorkflowJob(context, toPdfId, "Convert to PDF", upload("memo.txt", "memo"));
        assertEquals(JobInfo.JobStatus.Completed, client.waitForJobCompletion(jobId).getStatus());

        // After deletion, waiting on the same id must throw the service's 404 together with its
        // message.
        client.deleteJob(jobId);
        try {
            client.waitForJobCompletion(jobId);
            fail();
        } catch (EasyPdfCloudServiceException e) {
            assertEquals(404, e.getStatusCode());
            assertEquals("Job not found", e.getMessage());
        }
    }

    @Test
    public void aRejectedStoredTokenIsRenewedOnceAndTheCallGoesThrough() throws Exception {
        TokenManager tokens = new MemoryTokenManager();
        // A stored token that the service does not accept; the client must obtain a new token and
        // complete the call instead of failing.
        tokens.saveTokenInfo(new TokenInfo("revoked"));
        EasyPdfCloud client = new EasyPdfCloud(urls, app, tokens);

        assertEquals(2, client.getWorkflows().getJSONArray("workflows").length());
        String renewed = tokens.loadTokenInfo().getAccessToken();
        assertNotEquals("revoked", renewed);

        // RefreshToken, with that capitalization, must replace the stored token once more.
        client.RefreshToken();
        assertNotEquals(renewed, tokens.loadTokenInfo().getAccessToken());
    }

    @Test
    public void aWrongSecretThrowsTheAuthErrorOfTheService() throws Exception {
        // The right id with the wrong secret: the 401 challenge's error and error_description must
        // reach the exception through getAuthException.
        EasyPdfCloud client = new EasyPdfCloud(urls, new AppInfo(app.getClientId(), "wrong"), new MemoryTokenManager());
        try {
            client.getWorkflows();
            fail();
        } catch (EasyPdfCloudAuthException e) {
            assertEquals(401, e.getStatusCode());
            assertEquals("invalid_client", e.getError());
            assertEquals("Client authentication failed", e.getErrorDescription());
        }
    }

    @Test
    public void serviceErrorsCarryTheServiceMessage() throws Exception {
        // Both clients must carry the JSON message; only the first one also checks the error code.
        try {
            new EasyPdfCloud(urls, app, new MemoryTokenManager()).getWorkflow("unknown");
            fail();
        } catch (EasyPdfCloudServiceException e) {
            assertEquals(404, e.getStatusCode());
            assertEquals("Workflow not found", e.getMessage());
            assertEquals("workflow_not_found", e.getError());
        }
        try {
            new EasyPdfCloudHTTPURL(urls, app, new MemoryTokenManager()).getWorkflow("unknown");
            fail();
        } catch (EasyPdfCloudServiceException e) {
            assertEquals("Workflow not found", e.getMessage());
        }
    }

    @Test
    public void answersWithoutALengthOrABodyAreRead() throws Exception {
        TokenManager tokens = new MemoryTokenManager();
        // A token is stored first, so the call goes straight to the request under test.
        tokens.saveTokenInfo(new TokenInfo("stored"));
        // Port 0 takes a free port, which urlsOf reads back. As the test's name says, this answer
        // has no length, yet the whole body and the name answer.pdf must still come through.
        HttpServer chunked = Fixtures.answering(0, 200, "%PDF-1.4 output");
        try {
            FileData output = new EasyPdfCloudHTTPURL(urlsOf(chunked), app, tokens).downloadJobOutput("1");
            assertEquals("answer.pdf", output.getName());
            assertEquals("%PDF-1.4 output", text(output));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            chunked.stop(0);
        }
        // A 500 with no body: the message falls back to the HTTP reason phrase.
        HttpServer bare = Fixtures.answering(0, 500, null);
        try {
            new EasyPdfCloud(urlsOf(bare), app, tokens).getWorkflows();
            fail();
        } catch (EasyPdfCloudServiceException e) {
            assertEquals(500, e.getStatusCode());
            assertEquals("Internal Server Error", e.getMessage());
        } finally {
            bare.stop(0);
        }
    }

    private static UrlInfo urlsOf(HttpServer server) {
        // The OAuth2 and API base URLs both point at the same local server.
        String base = "http://localhost:" + server.getAddress().getPort();
        return new UrlInfo(base, base);
    }

    @Test
    public void aStaleWorkflowIdIsFoundAgainByName() throws Exception {
        EasyPdfCloud client = new EasyPdfCloud(urls, app, new MemoryTokenManager());
        // An id the service does not know, together with the correct name: the job must still be
        // created under the real workflow.
        JSONObject job = client.createWorkflowJob(context, "0123456789abcdef", "Convert to PDF", upload("photo.png", "png"));

        assertEquals(toPdfId, job.getString("workflowID"));
        // The corrected id is cached in a private app file named after the workflow;
        // ConversionTest plants a stale id in the same kind of file.
        try (FileInputStream cached = context.openFileInput("Convert to PDF")) {
            assertEquals(toPdfId, new String(cached.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void localFileTokensOutliveTheManagerButNotTheirExpiry() throws Exception {
        String path = new File(context.getFilesDir(), "token").getPath();
        // Every save and load uses a new manager on the same path, so only what reached the file
        // counts. A token still valid for 60 more seconds loads back.
        new LocalFileTokenManager(path).saveTokenInfo(new TokenInfo("kept", new Timestamp(System.currentTimeMillis() + 60000)));
        assertEquals("kept", new LocalFileTokenManager(path).loadTokenInfo().getAccessToken());

        // A token that expired a second ago is saved, but it loads as null.
        new LocalFileTokenManager(path).saveTokenInfo(new TokenInfo("old", new Timestamp(System.currentTimeMillis() - 1000)));
        assertNull(new LocalFileTokenManager(path).loadTokenInfo());
    }
}
