/*
 * Stand-in for the cloud conversion service's HTTP API, which can't be reached from here. It runs
 * on this machine (JDK HttpServer) and serves exactly the calls that the app's two clients make:
 * the client-credentials token, the workflow list and lookup, job creation with an upload, the job
 * event (which runs the conversion), the job output and the job delete. Every API call checks the
 * bearer token. The conversion itself is a plain stand-in, as no renderer is rebuilt: to PDF it
 * writes a one-page PDF, and PDF to Word an RTF document, each naming the source file and its size.
 */
package conversionservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConversionService {

    /** Extensions that the to-PDF workflow takes. */
    private static final List<String> TO_PDF_TYPES = Arrays.asList("doc", "docx", "rtf", "txt", "jpeg", "jpg",
            "png", "xls", "xlsx", "ppt", "pptx", "tif", "tiff", "gif", "bmp");

    private static final Pattern WORKFLOW = Pattern.compile("/v1/workflows/([^/]+)");
    private static final Pattern WORKFLOW_JOBS = Pattern.compile("/v1/workflows/([^/]+)/jobs");
    private static final Pattern JOB_EVENT = Pattern.compile("/v1/jobs/([^/]+)/event");
    private static final Pattern JOB_OUTPUT = Pattern.compile("/v1/jobs/([^/]+)/output");
    private static final Pattern JOB = Pattern.compile("/jobs/([^/]+)");

    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    private final String pdfToWordWorkflow;
    private final String toPdfWorkflow;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private final AtomicInteger jobCount = new AtomicInteger();

    private static class Job {
        final String id;
        final String workflowId;
        final String fileName;
        final byte[] input;
        boolean finished;
        String error;
        String outputName;
        byte[] output;

        Job(String id, String workflowId, String fileName, byte[] input) {
            this.id = id;
            this.workflowId = workflowId;
            this.fileName = fileName;
            this.input = input;
        }
    }

    public ConversionService(int port, String clientId, String clientSecret, String pdfToWordWorkflow,
            String toPdfWorkflow) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.pdfToWordWorkflow = pdfToWordWorkflow;
        this.toPdfWorkflow = toPdfWorkflow;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a service with the client, workflows and port named in an app.properties file. */
    public static ConversionService start(String appProperties) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(appProperties)) {
            properties.load(in);
        }
        ConversionService service = new ConversionService(URI.create(properties.getProperty("epc.apiBaseUrl")).getPort(),
                properties.getProperty("epc.clientID"), properties.getProperty("epc.clientSecret"),
                properties.getProperty("epc.pdf-to-word-workflowName"),
                properties.getProperty("epc.convert-to-pdf-workflowName"));
        service.start();
        return service;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Workflow ids come from their names, so they stay the same across restarts. */
    static String workflowId(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 16);
    }

    private String workflowName(String id) {
        for (String name : new String[] { pdfToWordWorkflow, toPdfWorkflow }) {
            if (workflowId(name).equals(id)) {
                return name;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (method.equals("POST") && path.equals("/oauth2/token")) {
                token(exchange);
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                exchange.getResponseHeaders().add("WWW-Authenticate",
                        "Bearer error=\"invalid_token\", error_description=\"The access token is not valid\"");
                sendError(exchange, 401, "invalid_token", "The access token is not valid");
                return;
            }
            Matcher m;
            if (method.equals("GET") && path.equals("/v1/workflows")) {
                send(exchange, 200, "{\"workflows\":[" + workflowJson(pdfToWordWorkflow) + ","
                        + workflowJson(toPdfWorkflow) + "]}");
            } else if (method.equals("GET") && (m = WORKFLOW.matcher(path)).matches()) {
                String name = workflowName(m.group(1));
                if (name == null) {
                    sendError(exchange, 404, "workflow_not_found", "Workflow not found");
                } else {
                    send(exchange, 200, workflowJson(name));
                }
            } else if (method.equals("PUT") && (m = WORKFLOW_JOBS.matcher(path)).matches()) {
                createJob(exchange, m.group(1));
            } else if (method.equals("POST") && (m = JOB_EVENT.matcher(path)).matches()) {
                Job job = jobs.get(m.group(1));
                if (job == null) {
                    sendError(exchange, 404, "job_not_found", "Job not found");
                } else {
                    run(job);
                    send(exchange, 200, jobJson(job));
                }
            } else if (method.equals("GET") && (m = JOB_OUTPUT.matcher(path)).matches()) {
                Job job = jobs.get(m.group(1));
                if (job == null || job.output == null) {
                    sendError(exchange, 404, "output_not_found", "The job has no output");
                } else {
                    exchange.getResponseHeaders().add("Content-Type", job.outputName.endsWith(".pdf")
                            ? "application/pdf" : "application/msword");
                    exchange.getResponseHeaders().add("Content-Disposition",
                            "attachment; filename=\"" + job.outputName + "\"");
                    exchange.sendResponseHeaders(200, job.output.length);
                    exchange.getResponseBody().write(job.output);
                }
            } else if (method.equals("DELETE") && (m = JOB.matcher(path)).matches()) {
                if (jobs.remove(m.group(1)) == null) {
                    sendError(exchange, 404, "job_not_found", "Job not found");
                } else {
                    exchange.sendResponseHeaders(204, -1);
                }
            } else {
                sendError(exchange, 404, "not_found", "No such resource");
            }
        } finally {
            exchange.close();
        }
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        if (!"client_credentials".equals(form.get("grant_type"))) {
            sendError(exchange, 400, "unsupported_grant_type", "Only the client_credentials grant is supported");
        } else if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
            exchange.getResponseHeaders().add("WWW-Authenticate",
                    "Bearer error=\"invalid_client\", error_description=\"Client%20authentication%20failed\"");
            sendError(exchange, 401, "invalid_client", "Client authentication failed");
        } else {
            String token = UUID.randomUUID().toString();
            // Tokens stay valid for as long as the service runs, although the answer's expires_in
            // of 3600 means, under OAuth 2, that they lapse after an hour.
            tokens.add(token);
            send(exchange, 200, "{\"access_token\":\"" + token
                    + "\",\"token_type\":\"bearer\",\"expires_in\":3600,\"scope\":\"epc.api\"}");
        }
    }

    private void createJob(HttpExchange exchange, String workflowId) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String fileName = null;
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("file=")) {
                    fileName = URLDecoder.decode(pair.substring(5), "UTF-8");
                }
            }
        }
        byte[] input = exchange.getRequestBody().readAllBytes();
        if (workflowName(workflowId) == null) {
            sendError(exchange, 404, "workflow_not_found", "Workflow not found");
        } else if (fileName == null || fileName.isEmpty()) {
            sendError(exchange, 400, "invalid_request", "The file name is missing");
        } else {
            Job job = new Job(String.valueOf(jobCount.incrementAndGet()), workflowId, fileName, input);
            jobs.put(job.id, job);
            send(exchange, 200, "{\"jobID\":\"" + job.id + "\",\"workflowID\":\"" + workflowId + "\"}");
        }
    }

    /** Converts the upload once; a file its workflow can't take fails the job. */
    private synchronized void run(Job job) {
        if (job.finished) {
            return;
        }
        job.finished = true;
        int dot = job.fileName.lastIndexOf('.');
        String base = dot > 0 ? job.fileName.substring(0, dot) : job.fileName;
        String ext = dot >= 0 ? job.fileName.substring(dot + 1).toLowerCase() : "";
        String text = "Converted from " + job.fileName + " (" + job.input.length + " bytes)";
        if (workflowName(job.workflowId).equals(pdfToWordWorkflow)) {
            if (!new String(job.input, 0, Math.min(5, job.input.length), StandardCharsets.ISO_8859_1).equals("%PDF-")) {
                job.error = "The file is not a PDF document";
            } else {
                job.outputName = base + ".doc";
                job.output = ("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Helvetica;}}\\f0\\fs24 " + escape(text, "\\{}")
                        + "\\par}\n").getBytes(StandardCharsets.US_ASCII);
            }
        } else if (!TO_PDF_TYPES.contains(ext)) {
            job.error = "The file type is not supported for conversion to PDF";
        } else {
            job.outputName = base + ".pdf";
            job.output = pdf(text);
        }
    }

    /** A valid one-page PDF that shows the given line of text. */
    static byte[] pdf(String text) {
        String content = "BT /F1 14 Tf 72 720 Td (" + escape(text, "\\()") + ") Tj ET";
        String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** Backslash-escapes the given characters and turns anything outside ASCII into '?'. */
    private static String escape(String text, String special) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (special.indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c < 32 || c > 126 ? '?' : c);
        }
        return sb.toString();
    }

    private static String workflowJson(String name) {
        return "{\"workflowID\":\"" + workflowId(name) + "\",\"workflowName\":\"" + name + "\"}";
    }

    private static String jobJson(Job job) {
        String json = "{\"jobID\":\"" + job.id + "\",\"workflowID\":\"" + job.workflowId + "\",\"finished\":true,"
                + "\"status\":\"" + (job.error == null ? "completed" : "failed") + "\",\"progress\":100";
        if (job.error != null) {
            json += ",\"detail\":{\"errors\":[{\"taskName\":\"convert\",\"fileName\":\"" + quote(job.fileName)
                    + "\",\"message\":\"" + job.error + "\",\"detail\":\"\",\"extraDetail\":\"\"}]}";
        }
        return json + "}";
    }

    private static String quote(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void sendError(HttpExchange exchange, int status, String error, String message) throws IOException {
        send(exchange, status, "{\"error\":\"" + error + "\",\"message\":\"" + message + "\"}");
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
    }
}
