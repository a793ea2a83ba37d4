package gr.cytaza.eazymovandroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The tests' one helper: runs the API replacement (node stubs/api/server.js) as a child process
 * with fresh data, starts the app from its launcher as a user does, and waits on the main looper
 * for Volley's answers.
 */
final class TestApp {

    static Process api;
    static final List<String> apiOutput = Collections.synchronizedList(new ArrayList<>());
    static ActivityController<MainActivity> controller;

    static void startApi() throws Exception {
        stopApi();
        apiOutput.clear();
        api = new ProcessBuilder("node", "stubs/api/server.js").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(api.getInputStream()));
        String line = out.readLine();
        while (line != null && !line.contains("listening")) {
            line = out.readLine();
        }
        if (line == null) {
            throw new IllegalStateException("the API replacement did not start");
        }
        Thread reader = new Thread(() -> {
            try {
                for (String l = out.readLine(); l != null; l = out.readLine()) {
                    apiOutput.add(l);
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    static void stopApi() throws Exception {
        if (api != null) {
            api.destroyForcibly();
            api.waitFor();
            api = null;
        }
    }

    /** SplashScreen from the launcher, its 5 seconds, then the MainActivity it started. */
    static MainActivity launch() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(splash).getNextStartedActivity();
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        return controller.get();
    }

    /** Holds the API replacement's answers back, as a slow server does. */
    static void holdApi() throws Exception {
        new ProcessBuilder("sh", "-c", "kill -STOP " + api.pid()).start().waitFor();
    }

    /** Lets the held answers go, and runs the main looper for a second while they arrive. */
    static void releaseApi() throws Exception {
        new ProcessBuilder("sh", "-c", "kill -CONT " + api.pid()).start().waitFor();
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    /** Runs the main looper until the condition holds (answers come from the API on other threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            Thread.sleep(20);
        }
    }
}
