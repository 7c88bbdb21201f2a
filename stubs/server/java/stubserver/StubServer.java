/*
 * Stand-in for the app's backend: the server behind serverURL in
 * src/main/assets/clientconfig.json, which can't be had. Serves the API under /api/, the asset
 * files under /files/ and the web pages and feeds under /web/ from the content in stubs/server/data,
 * and keeps the users' state.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listens on 127.0.0.1. Tests: {@code new StubServer(8787, new File("stubs/server/data")).start()}
 * and {@code stop()}. Standalone: {@code main} (see stubs/server/run).
 * API answers are always HTTP 200 with a compact JSON object, errors as {"error": "..."}.
 */
public class StubServer {

    private static final int THREADS = 16;

    private final int mPort;
    private final File mDataDir;
    private final File mStateDir;
    private boolean mVerbose;
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private Users mUsers;
    private File mUploadsDir;
    private boolean mTempUploads;
    private final List<String> mJournal = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> mFileJournal = Collections.synchronizedList(new ArrayList<String>());

    /** Users kept in memory only. */
    public StubServer(int port, File dataDir) {
        this(port, dataDir, null);
    }

    /** Users kept in stateDir/state.json and uploads in stateDir/uploads, when stateDir is not null. */
    public StubServer(int port, File dataDir, File stateDir) {
        mPort = port;
        mDataDir = dataDir;
        mStateDir = stateDir;
    }

    /** Prints one line per request to standard output. */
    public void setVerbose(boolean verbose) {
        mVerbose = verbose;
    }

    public synchronized StubServer start() throws IOException {
        if (mServer != null) {
            return this;
        }
        Content content = Content.load(mDataDir);
        mUsers = new Users(mStateDir);
        if (mStateDir != null) {
            mUploadsDir = new File(mStateDir, "uploads");
            mTempUploads = false;
        } else {
            mUploadsDir = Files.createTempDirectory("stubserver-uploads").toFile();
            mTempUploads = true;
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), mPort), 64);
        final String serverUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        final Api api = new Api(content, mUsers, mUploadsDir, serverUrl);
        final ServedFiles files = new ServedFiles(content, mUploadsDir, new File(mDataDir, "web"), serverUrl);

        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange, api, files);
                } catch (Throwable t) {
                    log("error: " + t);
                } finally {
                    exchange.close();
                }
            }
        });
        mExecutor = Executors.newFixedThreadPool(THREADS);
        mServer.setExecutor(mExecutor);
        mServer.start();
        return this;
    }

    public synchronized void stop() {
        if (mServer == null) {
            return;
        }
        mServer.stop(0);
        mExecutor.shutdownNow();
        mServer = null;
        try {
            mUsers.save();
        } catch (IOException e) {
            log("cannot save state: " + e);
        }
        if (mTempUploads) {
            deleteTree(mUploadsDir);
        }
    }

    /**
     * The API calls received so far, one line each: "group/method {decoded query} {url query} [form fields]"
     * (each "name=value", the Base64 "file" and "params" by name only), those whose line contains the given
     * text (all with "").
     */
    public List<String> calls(String containing) {
        List<String> out = new ArrayList<>();
        synchronized (mJournal) {
            for (String line : mJournal) {
                if (line.contains(containing)) {
                    out.add(line);
                }
            }
        }
        return out;
    }

    /**
     * The files requested so far, one line each: "files/TYPE/NAME HOST STATUS" (HOST as the client named this
     * server, e.g. a CDN host name), those whose line contains the given text (all with "").
     */
    public List<String> files(String containing) {
        List<String> out = new ArrayList<>();
        synchronized (mFileJournal) {
            for (String line : mFileJournal) {
                if (line.contains(containing)) {
                    out.add(line);
                }
            }
        }
        return out;
    }

    /** The port listened on (the chosen one when started with port 0). */
    public int getPort() {
        return mServer != null ? mServer.getAddress().getPort() : mPort;
    }

    private void serve(HttpExchange exchange, Api api, ServedFiles files) throws IOException {
        String rawPath = exchange.getRequestURI().getRawPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        String baseUrl = "http://" + (host != null ? host : "127.0.0.1:" + getPort());

        if (rawPath.startsWith("/files/") || rawPath.startsWith("/web/")) {
            boolean web = rawPath.startsWith("/web/");
            File file = web ? files.findWeb(rawPath.substring("/web/".length()))
                    : files.find(rawPath.substring("/files/".length()));
            if (!web) {
                mFileJournal.add(rawPath.substring(1) + " " + host + " " + (file == null ? 404 : 200));
            }
            if (file == null) {
                log(exchange.getRequestMethod() + " " + rawPath + " -> 404");
                send(exchange, 404, "text/plain", "not found".getBytes(Json.UTF8));
            } else {
                byte[] bytes = web ? files.webBytes(file) : Files.readAllBytes(file.toPath());
                log(exchange.getRequestMethod() + " " + rawPath + " -> " + bytes.length + " bytes");
                send(exchange, 200, ServedFiles.contentType(file.getName()), bytes);
            }
            return;
        }

        byte[] body = Json.readAll(exchange.getRequestBody());
        JsonObject answer;
        Call call = null;
        try {
            call = Call.parse(exchange.getRequestMethod(), rawPath, exchange.getRequestURI().getRawQuery(), body,
                    exchange.getRequestHeaders().getFirst("Content-Type"), baseUrl);
            if (call == null) {
                answer = Json.error("unknown path " + rawPath);
            } else {
                mJournal.add(call.path() + " " + Json.compact(call.params) + " " + call.query + " " + formFields(call));
                answer = api.handle(call);
                mUsers.save();
            }
        } catch (IllegalArgumentException e) {
            answer = Json.error(e.getMessage());
        } catch (IOException | RuntimeException e) {
            answer = Json.error("server error: " + e);
            if (mVerbose) {
                e.printStackTrace();
            }
        }
        String text = Json.compact(answer);
        log(exchange.getRequestMethod() + " " + (call != null ? call.path() : rawPath) + " -> "
                + (text.length() > 160 ? text.substring(0, 160) + "... (" + text.length() + " chars)" : text));
        send(exchange, 200, "application/json; charset=utf-8", text.getBytes(Json.UTF8));
    }

    private static List<String> formFields(Call call) {
        List<String> fields = new ArrayList<>();
        for (Map.Entry<String, String> e : call.form.entrySet()) {
            boolean base64 = "file".equals(e.getKey()) || "params".equals(e.getKey());
            fields.add(base64 ? e.getKey() : e.getKey() + "=" + e.getValue());
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private void log(String line) {
        if (mVerbose) {
            System.out.println("[stubserver] " + line);
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    /**
     * Served files: data assets under TYPE/NAME, user uploads under uploads/USER/NAME, and the web pages and
     * feeds of the data's web folder under /web/NAME (in their .html and .json text, $server_url is this
     * server's address, so their links and media point back at it).
     */
    private static final class ServedFiles {
        private final Content mContent;
        private final File mUploads;
        private final File mWeb;
        private final String mServerUrl;

        ServedFiles(Content content, File uploads, File web, String serverUrl) {
            mContent = content;
            mUploads = uploads;
            mWeb = web;
            mServerUrl = serverUrl;
        }

        File findWeb(String rawName) {
            String name = Call.percentDecode(rawName, false);
            if (name.isEmpty() || name.startsWith(".") || name.contains("/") || name.contains("\\")) {
                return null;
            }
            File file = new File(mWeb, name);
            return file.isFile() ? file : null;
        }

        byte[] webBytes(File file) throws IOException {
            byte[] bytes = Files.readAllBytes(file.toPath());
            String n = file.getName().toLowerCase();
            if (n.endsWith(".html") || n.endsWith(".json")) {
                return new String(bytes, Json.UTF8).replace("$server_url", mServerUrl).getBytes(Json.UTF8);
            }
            return bytes;
        }

        File find(String rawRest) throws IOException {
            String[] parts = rawRest.split("/");
            for (int i = 0; i < parts.length; i++) {
                parts[i] = Call.percentDecode(parts[i], false);
                if (parts[i].isEmpty() || parts[i].startsWith(".") || parts[i].contains("\\")) {
                    return null;
                }
            }
            File file = null;
            if (parts.length == 2) {
                file = mContent.assetFile(parts[0], parts[1]);
            } else if (parts.length == 3 && "uploads".equals(parts[0])) {
                file = new File(new File(mUploads, parts[1]), parts[2]);
            }
            return file != null && file.isFile() ? file : null;
        }

        static String contentType(String name) {
            String n = name.toLowerCase();
            if (n.endsWith(".png")) {
                return "image/png";
            } else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
                return "image/jpeg";
            } else if (n.endsWith(".gif")) {
                return "image/gif";
            } else if (n.endsWith(".mp3")) {
                return "audio/mpeg";
            } else if (n.endsWith(".mp4")) {
                return "video/mp4";
            } else if (n.endsWith(".zip")) {
                return "application/zip";
            } else if (n.endsWith(".html")) {
                return "text/html; charset=utf-8";
            } else if (n.endsWith(".json")) {
                return "application/json; charset=utf-8";
            }
            return "application/octet-stream";
        }
    }

    /**
     * Arguments: --port N (default 8787), --data DIR (default stubs/server/data),
     * --state DIR (optional: keep users across runs), --quiet.
     */
    public static void main(String[] args) throws IOException {
        int port = 8787;
        File data = new File("stubs/server/data");
        File state = null;
        boolean verbose = true;
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i]) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if ("--data".equals(args[i]) && i + 1 < args.length) {
                data = new File(args[++i]);
            } else if ("--state".equals(args[i]) && i + 1 < args.length) {
                state = new File(args[++i]);
            } else if ("--quiet".equals(args[i])) {
                verbose = false;
            } else {
                System.err.println("usage: StubServer [--port N] [--data DIR] [--state DIR] [--quiet]");
                System.exit(2);
            }
        }
        final StubServer server = new StubServer(port, data, state);
        server.setVerbose(verbose);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.stop();
            }
        });
        System.out.println("[stubserver] listening on http://127.0.0.1:" + server.getPort() + "/ (data "
                + data.getAbsolutePath() + (state != null ? ", state " + state.getAbsolutePath() : "") + ")");
    }
}
