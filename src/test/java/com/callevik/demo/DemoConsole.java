package com.callevik.demo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.callevik.backend.StandInServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * The demo's start: Robolectric is the app's host here. Starts the back-end stand-in where the
 * demo's settings point, starts MainActivity, then reads commands on stdin (see README) and
 * prints what the screen shows. Run by demo.sh; surefire skips it (no Test suffix).
 */
@RunWith(RobolectricTestRunner.class)
public class DemoConsole {
    private MainActivity activity;
    private int logShown;

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(DemoConsole.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start(DemoRobolectric.PORT, DemoRobolectric.GAME_KEY);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5e3a0c1d9b7f2a64");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(1000);
        screen();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "tap":
                        find(w[1]).performClick();
                        break;
                    case "type":
                        ((TextView) find(w[1])).setText(w.length > 2 ? w[2] : "");
                        break;
                    case "back":
                        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                        break;
                    case "wait":
                        settle((long) (Double.parseDouble(w[1]) * 1000));
                        break;
                    case "set":
                        server.settings.put(w[1], w.length > 2 ? w[2] : "");
                        break;
                    case "screen":
                        break;
                    case "quit":
                        server.stop();
                        return;
                    case "":
                        continue;
                    default:
                        System.out.println("? commands: tap ID | type ID TEXT | back | wait SECONDS | set KEY VALUE | screen | quit");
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

    /** Lets the stand-in answer, and the main looper's clock run, for the given time. */
    private static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The root view of the window on top: the dialog or popup added last, else the activity. */
    @SuppressWarnings("unchecked")
    private View top() throws Exception {
        Field f = WindowManagerGlobal.class.getDeclaredField("mViews");
        f.setAccessible(true);
        List<View> views = (List<View>) f.get(WindowManagerGlobal.getInstance());
        View decor = activity.getWindow().getDecorView();
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i) != decor && views.get(i).getVisibility() == View.VISIBLE) return views.get(i);
        }
        return decor;
    }

    private View find(String idName) throws Exception {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View v = top().findViewById(id);
        if (v == null) v = activity.findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on screen");
        return v;
    }

    private void screen() throws Exception {
        StringBuilder sb = new StringBuilder("== screen\n");
        print(top(), sb);
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) sb.append("toast: ").append(toast).append('\n');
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
        String text = v instanceof TextView ? ((TextView) v).getText().toString().replace('\n', ' ') : "";
        if (v instanceof TextView && text.isEmpty() && ((TextView) v).getHint() != null) {
            text = "(" + ((TextView) v).getHint() + ")";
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
