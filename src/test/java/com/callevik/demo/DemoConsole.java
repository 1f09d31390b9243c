package com.callevik.demo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.callevik.backend.StandInServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The demo's start: Robolectric is the app's host here. Starts the back-end stand-in where the
 * demo's settings point, starts MainActivity, then reads commands on stdin (see README) and
 * prints what the screen shows. Run by demo.sh; surefire skips it (no Test suffix).
 */
@RunWith(RobolectricTestRunner.class)
public class DemoConsole {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /** The permission request printed last, and whether grant or deny has answered it. */
    private ShadowActivity.PermissionsRequest asked;
    private boolean answered;
    private int logShown;
    private Toast lastToast;
    /** The tappable views without an id name on the last screen printed, tapped as #N. */
    private final List<View> unnamed = new ArrayList<>();

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(DemoConsole.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start(DemoRobolectric.PORT, DemoRobolectric.GAME_KEY);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5e3a0c1d9b7f2a64");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle(1000);
        screen();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "tap":
                        tap(w[1].startsWith("#") ? unnamed.get(Integer.parseInt(w[1].substring(1)) - 1)
                                : find(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1));
                        break;
                    case "type":
                        ((TextView) find(w[1], 1)).setText(w.length > 2 ? w[2] : "");
                        break;
                    case "back":
                        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                        break;
                    case "wait":
                        settle((long) (Double.parseDouble(w[1]) * 1000));
                        break;
                    case "page":
                        System.out.println("page led to " + PageDriver.follow(webView()));
                        break;
                    case "conf":
                        conf(w[1], w.length > 2 ? w[2] : "");
                        break;
                    case "set":
                        server.settings.put(w[1], w.length > 2 ? w[2] : "");
                        break;
                    case "grant":
                    case "deny":
                        answer(w[0].equals("grant"));
                        break;
                    case "screen":
                        break;
                    case "quit":
                        server.stop();
                        return;
                    case "":
                        continue;
                    default:
                        System.out.println("? commands: tap ID [N] | tap #N | type ID TEXT | back | wait SECONDS | page | conf KEY VALUE | set KEY VALUE | grant | deny | screen | quit");
                        continue;
                }
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            settle(500);
            screen();
        }
        server.stop();
    }

    /** Sets one of the demo's settings (a switch or value of belsano.properties kept in ConstSDK) for this run. */
    private static void conf(String key, String value) throws Exception {
        Field f = Class.forName("com.belsano.main.ConstSDK").getDeclaredField(key);
        f.setAccessible(true);
        if (f.getType() == boolean.class) {
            f.setBoolean(null, value.equals("1"));
        } else if (f.getType() == int.class) {
            f.setInt(null, Integer.parseInt(value));
        } else {
            f.set(null, value);
        }
    }

    /** Answers the last permission request as the system dialog does when the player allows or refuses. */
    private void answer(boolean allow) {
        if (asked == null || answered) throw new IllegalStateException("no permission request to answer");
        int[] results = new int[asked.requestedPermissions.length];
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(asked.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        answered = true;
        controller.pause().resume();
    }

    /** Lets the stand-in answer, and the main looper's clock run, for the given time. */
    private static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The root views of the windows shown, in the order they were added. */
    @SuppressWarnings("unchecked")
    private static List<View> windows() throws Exception {
        Field f = WindowManagerGlobal.class.getDeclaredField("mViews");
        f.setAccessible(true);
        return (List<View>) f.get(WindowManagerGlobal.getInstance());
    }

    /** The WebView of the window nearest the top that shows one. */
    private static WebView webView() throws Exception {
        List<View> views = windows();
        for (int i = views.size() - 1; i >= 0; i--) {
            WebView w = findWebView(views.get(i));
            if (w != null) return w;
        }
        throw new IllegalStateException("no page on screen");
    }

    private static WebView findWebView(View v) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    /** The root view of the window on top: the dialog or popup added last, else the activity. */
    private View top() throws Exception {
        List<View> views = windows();
        View decor = activity.getWindow().getDecorView();
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i) != decor && views.get(i).getVisibility() == View.VISIBLE) return views.get(i);
        }
        return decor;
    }

    /** The n-th view (from 1) with that id name in the window on top, else in the demo. */
    private View find(String idName, int n) throws Exception {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        List<View> found = new ArrayList<>();
        collect(top(), id, found);
        if (found.isEmpty()) collect(activity.getWindow().getDecorView(), id, found);
        if (found.size() < n) throw new IllegalArgumentException("no view " + idName + " " + n + " on screen");
        return found.get(n - 1);
    }

    private static void collect(View v, int id, List<View> found) {
        if (v.getId() == id) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, found);
        }
    }

    /** A tap on a view inside a list's row that is not itself clickable picks that row. */
    private static void tap(View v) {
        View row = v;
        while (!v.isClickable() && row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        if (!v.isClickable() && row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
    }

    private void screen() throws Exception {
        StringBuilder sb = new StringBuilder("== screen\n");
        unnamed.clear();
        print(top(), sb);
        // What the host shows outside the app's windows: the activities started and the permissions asked for.
        for (Intent i; (i = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            // The permission dialog is printed below, as what it asks for.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) continue;
            sb.append("opened: ").append(i.getAction()).append(' ')
                    .append(i.getData() != null ? i.getDataString() : i.getType()).append('\n');
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != asked) {
            asked = request;
            answered = false;
            sb.append("asks: ").append(String.join(" ", request.requestedPermissions)).append('\n');
        }
        if (ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        String log = activity.mLogTextView.getText().toString();
        if (log.length() < logShown) logShown = 0;
        if (log.length() > logShown) sb.append("== log\n").append(log.substring(logShown).trim()).append('\n');
        logShown = log.length();
        System.out.print(sb);
        System.out.flush();
    }

    /** One line a visible view that shows a text or can be tapped: [id] text. */
    private void print(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE || v == activity.mLogTextView) return;
        String name = "";
        try {
            if (v.getId() != View.NO_ID && v.getResources().getResourcePackageName(v.getId()).equals(activity.getPackageName())) {
                name = "[" + v.getResources().getResourceEntryName(v.getId()) + "] ";
            }
        } catch (Exception e) {
            // an id made in code has no name
        }
        if (v instanceof WebView) {
            sb.append("  [web] ").append(shadowOf((WebView) v).getLastLoadedUrl()).append('\n');
        }
        String text = v instanceof TextView ? ((TextView) v).getText().toString().replace('\n', ' ') : "";
        if (v instanceof TextView && text.isEmpty() && ((TextView) v).getHint() != null) {
            text = "(" + ((TextView) v).getHint() + ")";
        }
        if (name.isEmpty() && v.isClickable()) {
            unnamed.add(v);
            name = "[#" + unnamed.size() + "] ";
        }
        if (!text.isEmpty() || !name.isEmpty() && v.isClickable()) {
            sb.append("  ").append(name).append(text).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), sb);
        }
    }
}
