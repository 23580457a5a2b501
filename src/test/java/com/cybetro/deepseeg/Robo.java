package com.cybetro.deepseeg;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cybetro.deepseeg.subscription.data.DeepseegDatabase;
import com.cybetro.deepseeg.subscription.data.SubscriptionDao;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Shared helpers: wait while the main looper runs, read and click what a screen shows, serve HTTP locally. */
@RunWith(RobolectricTestRunner.class)
public abstract class Robo {
    private final List<HttpServer> servers = new ArrayList<>();

    /** Lets the app's own start (the bootstrap's bind) finish first. */
    @Before
    public void finishAppStart() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopEverything() throws Exception {
        TestApp.vpn.stop();
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    protected static SubscriptionDao dao() {
        return DeepseegDatabase.getInstance(RuntimeEnvironment.getApplication()).subscriptionDao();
    }

    /** Runs the main looper, its clock 50 ms ahead each turn, until the condition holds (15 s at most). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Every text shown under the view, in order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    protected static String screen(View view) {
        return String.join("\n", texts(view));
    }

    /** Clicks the nearest clickable ancestor of the first text that contains the given text. */
    protected static void click(View root, String text) {
        View found = find(root, text);
        if (found == null) {
            fail("no view shows \"" + text + "\" in:\n" + screen(root));
        }
        View target = found;
        while (target != null && !target.hasOnClickListeners()) {
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        }
        if (target == null) {
            fail("\"" + text + "\" is not clickable");
        }
        target.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** A local HTTP server on 127.0.0.1 answering one path with a status and body. */
    protected String serve(String path, int status, String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
