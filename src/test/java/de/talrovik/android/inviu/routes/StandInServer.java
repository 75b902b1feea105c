/*
 * Runs the test servers in a separate JVM and talks to it over HTTPS on localhost. start launches
 * it once, or reuses whatever already listens on port 443. reset clears it, post sends control
 * requests and received reads back what it was sent. Every request goes through call, which
 * accepts only a 200 answer.
 */
package de.talrovik.android.inviu.routes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The stand-in servers of stubs/server, in a process of their own: started once per test JVM (or
 * reused when one already runs on this machine), reset by each test that uses them, and asked what
 * they received.
 */
public final class StandInServer {

    /**
     * The child process started by this JVM. It stays null when a server that was already
     * listening is reused, so stop never ends a server this JVM did not start.
     */
    private static Process process;

    private StandInServer() {
    }

    /** Starts the stand-in unless it runs already; what it holds is kept. */
    public static synchronized void start() throws IOException, InterruptedException {
        // Because of the listening check, a server left running by another JVM on the machine is
        // reused as it is.
        if (process != null || listening()) return;
        // .../target/test-classes/standin/StandIn.class
        File classes = new File(StandInServer.class.getClassLoader().getResource("standin/StandIn.class").getPath())
                .getParentFile().getParentFile();
        File target = classes.getParentFile();
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes.getPath(),
                "standin.StandIn", "serve", new File(target, "stand-in.p12").getPath())
                .redirectErrorStream(true).redirectOutput(new File(target, "stand-in.log")).start();
        // Ends the child when the test JVM exits, even if stop is never called.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Waits for the port for up to 200 × 50 ms = 10 s and fails early if the child has died.
        // If the port never opens, start returns anyway and the first call fails.
        for (int i = 0; i < 200 && !listening(); i++) {
            if (!process.isAlive()) throw new IOException("the stand-in stopped: see target/stand-in.log");
            Thread.sleep(50);
        }
    }

    /** Stops the stand-in that the tests started, so that no server answers. */
    public static synchronized void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            // Waiting for the exit makes sure the port is free again before a later start probes
            // it.
            process.waitFor();
            process = null;
        }
    }

    /** Starts the stand-in and makes it forget what it was sent and set. */
    public static void reset() throws IOException, InterruptedException {
        start();
        post("/stand-in/reset", "");
    }

    /** What a part of the stand-in received, oldest first. */
    public static JSONArray received(String kind) throws IOException, JSONException {
        return new JSONArray(call("GET", "/stand-in/received/" + kind, null));
    }

    /** Sends a control request (JSON) to the stand-in and returns its answer. */
    public static String post(String path, String json) throws IOException {
        return call("POST", path, json);
    }

    private static String call(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://localhost" + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (connection.getResponseCode() != 200) {
            // Any status other than 200 becomes an IOException naming the path, which surfaces in
            // the tests as an error.
            throw new IOException(path + ": HTTP " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            // A 200 ms connect timeout keeps each probe short during the startup loop.
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
