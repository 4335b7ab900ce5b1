/*
 * Each driver step (call, openPayScreen, bridge) logs a line, acts, then calls settle. settle
 * pumps the main looper and step until 300 ms pass with nothing new. step turns Android-side
 * effects into log lines: starts, finishes with their results, dialogs, toasts, title changes and
 * keyboard visibility. The static current lets RecordingWebView report URLs to the most recently
 * built runner, so the runner must exist before pages load. A result from a closed activity is
 * delivered to the activity that started it for a result, and EngineActivity forwards its own
 * results to the UZWebView.
 */
package com.braderen.ndz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.brinevik.ResourceUtil;
import com.brinevik.activity.LongPressHelper;
import com.brinevik.activity.NativePlugin;
import com.brinevik.activity.WebViewActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the host's part around the app under Robolectric: the engine that loads APIxian, Android that
 * launches each started activity and hands its result back, and the page that calls the pay screen's
 * bridge. Everything that the app shows or sends is written to {@link #log} (and printed when echo is on).
 */
public class AppRunner {
    /** The engine's hosting activity: it forwards its activity results to its UZWebView, as the engine does. */
    public static class EngineActivity extends Activity {
        /**
         * Set by the AppRunner constructor after setup; results arriving before that have no page
         * to go to.
         */
        UZWebView page;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Passing results on lets activities started by the engine page answer that page.
            page.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The last runner constructed; loaded reports into it and ignores URLs while it is null.
     */
    private static AppRunner current;
    public final List<String> log = new ArrayList<>();
    public final EngineActivity host;
    public final UZWebView page;
    public final APIxian module;
    private final boolean echo;
    /**
     * Kept in start order; the last entry is treated as topmost, both as the parent of a
     * for-result start and as the root that tap searches.
     */
    private final List<Activity> open = new ArrayList<>();
    /**
     * Controllers drive the lifecycle at close; parents holds only activities started with a
     * request code, which are the only ones whose result is sent back.
     */
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private final Map<Activity, Activity> parents = new HashMap<>();
    /**
     * Remembers which dialogs were reported as showing, so each open and each close is logged
     * once.
     */
    private final Set<Dialog> showing = new HashSet<>();
    /**
     * Starting from the current count keeps toasts shown before this runner out of the log.
     */
    private int toasts = ShadowToast.shownToastCount();
    private String title;
    private boolean keyboardShown;
    /**
     * Field initialisers run before the constructor body, so this snapshot excludes the runner's
     * and Robolectric's own threads from appThreadRunning.
     */
    private final Set<Thread> threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());

    public AppRunner(boolean echo) {
        current = this;
        this.echo = echo;
        // setup takes the host through create, start and resume before the page is built on it.
        ActivityController<EngineActivity> controller = Robolectric.buildActivity(EngineActivity.class).setup();
        host = controller.get();
        page = new UZWebView(host);
        host.page = page;
        open.add(host);
        controllers.put(host, controller);
        module = new APIxian(page);
    }

    static void loaded(WebView webView, String url) {
        if (current == null) {
            return;
        }
        // The engine page's callback loads are logged without the prefix of 20 characters and the
        // closing parenthesis, so javascript:callback({"a":1}) is logged as callback {"a":1}.
        // Other loads on the engine page are not logged; loads on any other WebView are logged as
        // page.
        if (current.page == webView && url.startsWith("javascript:callback(")) {
            current.print("callback " + url.substring(20, url.length() - 1));
        } else if (current.page != webView) {
            current.print("page " + url);
        }
    }

    /** The engine's call of jsmethod_NAME with the page's JSON; the page's callback is "callback". */
    public AppRunner call(String name, String json) throws Exception {
        print("call " + name + " " + json);
        // Reflection errors reach the caller: NoSuchMethodException for an unknown name,
        // InvocationTargetException wrapping anything the method throws.
        APIxian.class.getMethod("jsmethod_" + name, UZModuleContext.class)
                .invoke(module, new UZModuleContext(page, "callback", json));
        return settle();
    }

    /** Android starting the pay screen alone on loadUrl. */
    public AppRunner openPayScreen(String loadUrl) {
        Intent intent = new Intent(host, WebViewActivity.class).putExtra("loadUrl", loadUrl);
        print("start " + describe(intent));
        // No parent is recorded, so the pay screen's result is logged at close but delivered
        // nowhere.
        launch(intent, null);
        return settle();
    }

    /** The open page's call of its bridge: "name", "name:argument", or "tap:text" for a user's tap. */
    public AppRunner bridge(String call) throws Exception {
        // Only the first colon splits, so name:a:b passes a:b as the argument, and tap:OK clicks
        // whatever shows OK.
        int colon = call.indexOf(':');
        String name = colon < 0 ? call : call.substring(0, colon);
        String arg = colon < 0 ? null : call.substring(colon + 1);
        if ("tap".equals(name)) {
            print("tap " + arg);
            tap(arg);
            return settle();
        }
        print("bridge " + call);
        Object plugin = plugin();
        if (plugin == null) {
            throw new IllegalStateException("no pay screen is open");
        }
        if (arg == null) {
            // getMethod finds only public methods: the zero-argument one when there is no
            // argument, otherwise the one taking a single String.
            plugin.getClass().getMethod(name).invoke(plugin);
        } else {
            plugin.getClass().getMethod(name, String.class).invoke(plugin, arg);
        }
        return settle();
    }

    public WebViewActivity payScreen() {
        // Searches from the top, so the most recently opened pay screen wins.
        for (int i = open.size() - 1; i >= 0; i--) {
            if (open.get(i) instanceof WebViewActivity) {
                return (WebViewActivity) open.get(i);
            }
        }
        return null;
    }

    public WebView payWebView() {
        WebViewActivity screen = payScreen();
        // The WebView is found by the id named wv in the app's resources.
        return screen == null ? null : screen.findViewById(ResourceUtil.getViewId(screen, "wv"));
    }

    public NativePlugin plugin() {
        WebView webView = payWebView();
        return webView == null ? null
                : (NativePlugin) shadowOf(webView).getJavascriptInterface(LongPressHelper.JS_INTERFACE_NAME);
    }

    public boolean has(String line) {
        return log.contains(line);
    }

    /** Runs the main looper, waits for the app's own threads, and does Android's part until all is quiet. */
    public AppRunner settle() {
        long quietSince = System.currentTimeMillis();
        // The loop ends only after 300 ms in a row with no new event and no app thread alive; each
        // event or live thread restarts that window.
        while (System.currentTimeMillis() - quietSince < 300) {
            shadowOf(Looper.getMainLooper()).idle();
            if (step() || appThreadRunning()) {
                quietSince = System.currentTimeMillis();
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return this;
    }

    /** The app's threads (pay, sign-in, a share's thumb) keep their default names. */
    private boolean appThreadRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads with default Thread- names that were not running when the runner was
            // built count as the app's.
            if (thread.isAlive() && thread.getName().startsWith("Thread-") && !threadsBefore.contains(thread)) {
                return true;
            }
        }
        return false;
    }

    private boolean step() {
        boolean changed = false;
        IntentForResult started;
        // Each start is also taken off the plain started-activity queue so the two queues stay in
        // step. A request code below zero marks a plain start, which gets no parent.
        while ((started = shadowOf(host).getNextStartedActivityForResult()) != null) {
            shadowOf(host).getNextStartedActivity();
            print("start " + describe(started.intent));
            launch(started.intent, started.requestCode >= 0 ? open.get(open.size() - 1) : null);
            changed = true;
        }
        // Iterates over a copy because close removes entries from open.
        for (Activity activity : new ArrayList<>(open)) {
            if (activity.isFinishing()) {
                close(activity);
                changed = true;
            }
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && showing.add(dialog)) {
                print("dialog " + describe(dialog));
                changed = true;
            } else if (!dialog.isShowing() && showing.remove(dialog)) {
                print("dialog closed " + dialog.getClass().getSimpleName());
                changed = true;
            }
        }
        // When several toasts appear between two steps, only the latest text is logged, once.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            print("toast " + ShadowToast.getTextOfLatestToast());
            changed = true;
        }
        WebViewActivity screen = payScreen();
        if (screen != null) {
            TextView titleView = screen.findViewById(
                    ResourceUtil.getViewId(screen, "title_bar_for_web_title_textview"));
            String now = titleView == null ? null : titleView.getText().toString();
            // The title is logged only when its text changes, and a missing title view logs
            // nothing.
            if (now != null && !now.equals(title)) {
                title = now;
                print("title " + now);
            }
        }
        NativePlugin plugin = plugin();
        // The keyboard counts as shown only while its board view is VISIBLE; the flag is logged on
        // each flip.
        boolean shown = plugin != null && plugin.getKeyBoard() != null
                && plugin.getKeyBoard().getBoardView().getVisibility() == View.VISIBLE;
        if (shown != keyboardShown) {
            keyboardShown = shown;
            print(shown ? "keyboard shown" : "keyboard hidden");
            changed = true;
        }
        return changed;
    }

    private void launch(Intent intent, Activity parent) {
        try {
            // The class comes from the intent's component name and is taken through create, start
            // and resume before it is added as the topmost activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            Activity activity = controller.get();
            open.add(activity);
            controllers.put(activity, controller);
            if (parent != null) {
                parents.put(activity, parent);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void close(Activity activity) {
        int resultCode = shadowOf(activity).getResultCode();
        Intent data = shadowOf(activity).getResultIntent();
        // The result is logged as OK or CANCELED; any other code also prints as CANCELED.
        print("close " + activity.getClass().getSimpleName() + " result "
                + (resultCode == Activity.RESULT_OK ? "OK" : "CANCELED") + (data == null ? "" : " " + describe(data)));
        open.remove(activity);
        // The activity is taken through pause, stop and destroy, which also drops its controller.
        controllers.remove(activity).pause().stop().destroy();
        Activity parent = parents.remove(activity);
        if (parent != null) {
            // The launching intent is passed so Robolectric can match it to its request code
            // before calling the parent's onActivityResult.
            shadowOf(parent).receiveResult(activity.getIntent(), resultCode, data);
        }
    }

    private void tap(String text) {
        List<View> roots = new ArrayList<>();
        // Dialogs are searched before the top activity, so a dialog's button wins over page text
        // with the same label.
        for (Dialog dialog : showing) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(open.get(open.size() - 1).getWindow().getDecorView());
        for (View root : roots) {
            View view = find(root, text);
            if (view != null) {
                view.performClick();
                return;
            }
        }
        throw new IllegalStateException("nothing shown says " + text);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A match is either a TextView with a click listener and exactly this text, or any view
        // whose content description equals the text.
        if ((view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.hasOnClickListeners())
                || text.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are searched last to first, so the view added last, which is drawn on top,
            // is found first.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String describe(Dialog dialog) {
        if (!(dialog instanceof AlertDialog)) {
            return dialog.getClass().getSimpleName();
        }
        AlertDialog alert = (AlertDialog) dialog;
        ShadowAlertDialog shadow = shadowOf(alert);
        // Gives the title, the message, then each visible positive and negative button in
        // brackets, such as Pay OK [Yes] [No].
        StringBuilder text = new StringBuilder().append(shadow.getTitle()).append(" ").append(shadow.getMessage());
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            if (alert.getButton(which) != null && alert.getButton(which).getVisibility() == View.VISIBLE) {
                text.append(" [").append(alert.getButton(which).getText()).append("]");
            }
        }
        return text.toString();
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getComponent() == null ? "data" : intent.getComponent().getShortClassName());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Extras are sorted by key, so the same intent always logs the same line.
            for (String key : new TreeSet<>(extras.keySet())) {
                text.append(" ").append(key).append("=").append(extras.get(key));
            }
        }
        return text.toString();
    }

    private void print(String line) {
        log.add(line);
        if (echo) {
            System.out.println(line);
        }
    }
}
