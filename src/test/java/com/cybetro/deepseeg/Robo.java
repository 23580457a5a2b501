/*
 * Base class for the Robolectric tests: each test runs under the Robolectric runner, the app start
 * is settled before it, and the VPN and any served HTTP servers are stopped after it. The helpers
 * work on the live view tree. texts and screen flatten every shown text, view and click find a
 * view by text and click its nearest clickable ancestor, and the dialog and toast helpers read
 * Robolectric's shadows. waitFor is the loop the tests use for asynchronous work: it advances the
 * main looper's clock while giving real threads wall time to finish.
 */
package com.cybetro.deepseeg;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.ui.LaunchActivity;

/** Shared helpers: wait while the main looper runs, read and click what a screen shows, serve HTTP locally. */
@RunWith(RobolectricTestRunner.class)
public abstract class Robo {
    /**
     * Servers started by serve, stopped after each test.
     */
    private final List<HttpServer> servers = new ArrayList<>();

    /** Lets the app's own start (the bootstrap's bind) finish first. */
    @Before
    public void finishAppStart() {
        // The tizi entry hosts of the default subscription: a closed local port unless a test serves them.
        System.setProperty("deepseeg.tizi.entry_bases", "http://127.0.0.1:1");
        // idle runs only the tasks that are due now, without moving the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopEverything() throws Exception {
        // Stops the VPN through the test app's connection so no engine outlives the test.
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
        // The deadline is wall-clock time while the looper clock moves 50 ms per turn, so a 5 s
        // timeout posted by the app fires after 100 turns, with about 2 s of real sleep in
        // between.
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The condition is tested before the deadline, so a condition that holds on the last
            // turn still passes.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                // The real sleep lets worker threads, HTTP servers and the engine make progress
                // between turns.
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
        // Empty texts are left out, so screen has no blank lines.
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
        // Texts are joined by newlines, so regexes that span several texts need (?s).
        return String.join("\n", texts(view));
    }

    /** Clicks the nearest clickable ancestor of the first text equal to, else containing, the given text. */
    protected static void click(View root, String text) {
        View found = view(root, text);
        if (found == null) {
            fail("no view shows \"" + text + "\" in:\n" + screen(root));
        }
        View target = found;
        // Climbs through parents until one has a click listener; the walk ends at the top, when
        // the parent is no longer a View.
        while (target != null && !target.hasOnClickListeners()) {
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        }
        if (target == null) {
            fail("\"" + text + "\" is not clickable");
        }
        target.performClick();
        // Idling afterwards runs the work the click posted before the caller looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view showing exactly this text, else the first containing it. */
    protected static View view(View root, String text) {
        View found = find(root, text, true);
        // The exact pass comes first, so a short label such as 测速 finds its own button rather than
        // a longer text containing it, like 管理节点 / 测速.
        return found != null ? found : find(root, text, false);
    }

    private static View find(View view, String text, boolean exact) {
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        if (shown != null && (exact ? shown.equals(text) : shown.contains(text))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, exact);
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

    /** Waits for an alert dialog with this title to be the latest one shown. */
    protected static AlertDialog waitForAlert(String title) {
        waitFor("dialog " + title, () -> latestDialog() instanceof AlertDialog && latestDialog().isShowing()
                && title.equals(String.valueOf(shadowOf((AlertDialog) latestDialog()).getTitle())));
        return (AlertDialog) latestDialog();
    }

    protected static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Types into the dialog's text field and presses its positive button. */
    protected static void answer(AlertDialog dialog, String text) {
        // The first EditText found depth-first is the one typed into.
        firstOf(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends View> T firstOf(View view, Class<T> type) {
        // Pre-order, depth-first search: the view itself is checked before its children, which are
        // taken in order.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = firstOf(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static LaunchActivity launch(Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible.
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    protected static View root(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A local HTTP server on 127.0.0.1 answering these paths with 200 and their body, others with 404. */
    protected String serve(Map<String, String> bodies) throws IOException {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = bodies.get(exchange.getRequestURI().getPath());
            byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
            // HEAD requests get headers only; -1 tells HttpServer that no body follows.
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // Unknown paths get 404 with a short body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, head ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!head) {
                    out.write(bytes);
                }
            }
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
