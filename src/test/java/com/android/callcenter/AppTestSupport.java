/*
 * Shared test plumbing built around Robolectric's single main looper. resetSingletons must run
 * before an activity is built so cached app state from a previous test does not leak in. Tests
 * then launch activities, feed fixes through deliverFix and call idleUntil, which keeps draining
 * the looper while background threads post results back. startServer and the Backend rule run the
 * server source as a separate JVM on loopback; answerOnce and frame script one-off answers in the
 * backend's length-prefixed GBK framing.
 */
package com.android.callcenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;

/** What the tests share: fresh app singletons, a location fix, and running the main looper until a result shows. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** The app keeps process-wide singletons; Robolectric keeps statics between tests, a device process would not. */
    public static void resetSingletons() throws Exception {
        // Each named class must declare a static field called instance, or ClassNotFoundException
        // or NoSuchFieldException fails the test setup.
        for (String name : new String[] {"com.android.callcenter.location.LocationService",
                "com.android.callcenter.setting.CallCenterSettings",
                "com.android.callcenter.data.CallCenterDataSource",
                "com.android.callcenter.data.LocationInfo",
                "com.android.callcenter.update.UpdateTool"}) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            // A null target sets the static field, so the next getInstance builds a fresh object.
            field.set(null, null);
        }
    }

    public static void deliverFix(Context context, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Accuracy, wall time and elapsed-realtime stamp the fix as a complete, current reading.
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The shadow passes the location to listeners registered with the location manager.
        shadowOf(manager).simulateLocation(location);
    }

    /** Idles the main looper, letting background threads post back, until the condition holds (10 s at most). */
    public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling runs every task queued on the main looper, including those posted by
            // background threads since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            // The short sleep lets background threads progress between passes. Callers wrap the
            // result in assertTrue, since a timeout only returns false.
            Thread.sleep(20);
        }
        return false;
    }

    /** Starts the backend stand-in (stubs/server) as a process on loopback and waits until it listens. */
    public static Process startServer(File releases, File feedback) throws Exception {
        // Runs the server source with this JVM's own java launcher, passing the releases directory
        // and the feedback file; its output is discarded.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/CallCenterServer.java", releases.getPath(), feedback.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        long end = System.currentTimeMillis() + 30000;
        // Stops waiting early if the process dies, which ends in the exception below.
        while (System.currentTimeMillis() < end && server.isAlive()) {
            try (Socket probe = new Socket("127.0.0.1", 5050)) {
                return server;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        // Destroyed before throwing so no stray process keeps the port.
        server.destroy();
        throw new IllegalStateException("backend stand-in did not start");
    }

    /** A class rule: the backend stand-in serving a copy of stubs/server/releases that a test may change. */
    public static final class Backend extends ExternalResource {
        private Path releases;
        private Process server;

        public Path releases() {
            return releases;
        }

        @Override
        protected void before() throws Exception {
            // A per-class temp copy lets a test change the releases without touching
            // stubs/server/releases; listFiles returns null if that directory is missing, which
            // throws here.
            releases = Files.createTempDirectory("releases");
            for (File file : new File("stubs/server/releases").listFiles()) {
                Files.copy(file.toPath(), releases.resolve(file.getName()));
            }
            // Feedback is written inside the same temp directory.
            server = startServer(releases.toFile(), releases.resolve("feedback.txt").toFile());
        }

        @Override
        protected void after() {
            server.destroy();
            try {
                // Waiting for exit frees the port before another class starts a server; an
                // interrupt is re-flagged rather than swallowed.
                server.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** A message framed as the backend frames it: "[length=N][type=T]content", N counted in GBK bytes. */
    public static String frame(int type, String content) {
        // The length counts the GBK bytes of the type tag and content together. Example:
        // frame(8193, "ab") has the 13-byte body "[type=8193]ab" and gives
        // "[length=13][type=8193]ab".
        String body = "[type=" + type + "]" + content;
        return "[length=" + body.getBytes(Charset.forName("GBK")).length + "]" + body;
    }

    /** Takes one connection on host:port, reads the request and answers with the parts in GBK, one write each, apart in time. */
    public static Thread answerOnce(String host, int port, String... parts) throws IOException {
        // Backlog 1 on the given host; the 15 s timeout makes accept throw if nobody connects,
        // which is caught below and ends the thread.
        ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName(host));
        server.setSoTimeout(15000);
        Thread thread = new Thread(() -> {
            // Both sockets are closed when the thread finishes.
            try (ServerSocket listening = server; Socket socket = listening.accept()) {
                // One read of up to 4096 bytes consumes the request without parsing it.
                socket.getInputStream().read(new byte[4096]);
                OutputStream out = socket.getOutputStream();
                for (String part : parts) {
                    out.write(part.getBytes(Charset.forName("GBK")));
                    out.flush();
                    // The 300 ms pause after each write keeps the parts apart in time, so a client
                    // is likely to receive them in separate reads.
                    Thread.sleep(300);
                }
            } catch (IOException | InterruptedException e) {
                System.err.println("answerOnce: " + e);
            }
        });
        thread.start();
        return thread;
    }

    public static String text(Activity activity, int id) {
        // The id must name a TextView present in the layout, or this throws.
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }
}
