package ua.in.starcity.losttreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The tests' own quest server on 127.0.0.1:80, where stubs/hosts points quest-server.example: it
 * records what the app sends and answers each action with the reply a test set ({"result":0}
 * otherwise). Requests run in line when a screen executes them, and their replies are handled
 * when the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerRun {
    static HttpServer server;
    static final Map<String, String> replies = new ConcurrentHashMap<>();
    static final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    static final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        replies.clear();
        requests.clear();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        grantLocation();
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            Map<String, String> request = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] nameValue = pair.split("=", 2);
                request.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
            requests.add(request);
            byte[] answer = replies.getOrDefault(request.get("action"), "{result:0}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    static void reply(String action, String json) {
        replies.put(action, json);
    }

    /** The last request of that action. */
    static Map<String, String> sent(String action) {
        Map<String, String> found = null;
        for (Map<String, String> request : requests) if (action.equals(request.get("action"))) found = request;
        assertNotNull("no " + action + " request", found);
        return found;
    }

    static List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Map<String, String> request : requests) actions.add(request.get("action"));
        return actions;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: for the screens' timers, which run in real time. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 8000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
        }
    }

    /** Pauses the screens a test opened, which stops their timers. */
    @After
    public void pauseScreens() {
        for (ActivityController<?> screen : opened) screen.pause();
        opened.clear();
    }

    static <T extends Activity> ActivityController<T> controller(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        idle();
        return controller;
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return controller(screen, intent).get();
    }

    static <T extends Activity> T open(Class<T> screen, String response) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("response", response));
    }

    /** The screen that the activity started, opened as Android would. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    static Intent started(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static void cache(String name, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(name, value).commit();
    }

    static String cached(String name) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(name, null);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Context menu item `item` (0 up, 1 down, 2 delete) chosen on a list row. */
    static void menu(Activity activity, int item, int position) {
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
        MenuItem menuItem = new RoboMenuItem(item) {
            @Override
            public AdapterView.AdapterContextMenuInfo getMenuInfo() {
                return info;
            }
        };
        activity.onContextItemSelected(menuItem);
        idle();
    }
}
