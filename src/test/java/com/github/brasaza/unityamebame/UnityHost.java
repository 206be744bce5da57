/*
 * Plays the Unity game around the plug-in under Robolectric. boot starts a local StandInServer at
 * the address in the bundled settings and launches ASUBootActivity. run then handles script lines:
 * lines starting with ! control the browser, looper, Back key and installed packages, and any
 * other line is a reflective call made on a single game thread. Every visible effect is printed to
 * out as a tagged line (START, FINISH, LOAD, DIALOG, TOAST, UnitySendMessage, RETURN), and tests
 * search those lines with last. The BrowserWebView shadow queues WebView loads in static lists,
 * which browseAll fetches over HTTP. settle runs after each step until nothing changes.
 */
package com.github.brasaza.unityamebame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvoria.android.sdk.common.AbstractDialogLogic;
import com.solvoria.android.sdk.common.util.RateLimiter;
import com.solvoria.standin.StandInServer;
import com.unity3d.player.UnityPlayer;

import net.arnx.jsonic.JSON;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part of a Unity game that loads this plug-in, run under Robolectric on a script (README, "Start").
 * Not a test: surefire's patterns skip this class; run it with -Dtest=UnityHost -Dscript=FILE.
 * Tests reuse it to drive the plug-in as the program joins it; as a @Rule it boots before each test and shuts down after.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityHost.BrowserWebView.class)
public class UnityHost extends ExternalResource {

    /** The device's WebView as far as the host plays its browser: every load is queued for !browse. */
    @Implements(WebView.class)
    public static class BrowserWebView extends ShadowWebView {
        /**
         * Each entry holds the WebView, the URL and the inline data, or null when the page is to
         * be fetched. browseAll consumes the entries in order.
         */
        static final List<Object[]> pending = new ArrayList<Object[]>();
        /**
         * Views in load order, most recent last. frontWebView uses it to pick the view a !page
         * line acts on.
         */
        static final List<WebView> loaded = new ArrayList<WebView>();
        @RealObject WebView self;

        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            super.loadUrl(url, headers);
            // Recorded in the shadow's history so getUrl, reload and goBack see this URL.
            pushEntryToHistory(url);
            queue(url, null);
        }

        @Implementation
        protected void reload() {
            super.reload();
            queue(self.getUrl(), null);
        }

        @Implementation
        protected void goBack() {
            super.goBack();
            queue(self.getUrl(), null);
        }

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            queue(baseUrl, data);
        }

        private void queue(String url, String data) {
            // Shadows are created by Robolectric and cannot reach a host instance, so they print
            // through the static current that boot sets.
            UnityHost.current.print("LOAD " + (data == null ? url : "data base=" + url));
            pending.add(new Object[] {self, url, data});
            // Removing and re-adding moves the view to the end, so each view appears once and in
            // the order of its latest load.
            loaded.remove(self);
            loaded.add(self);
        }
    }

    /**
     * The host booted most recently. The static WebView shadow prints through it.
     */
    static UnityHost current;

    /**
     * Every printed line in order. UnitySendMessage lines are added without printing.
     */
    public final List<String> out = new ArrayList<String>();
    public StandInServer server;
    String serverBase;
    /**
     * Live activities in start order; the last one is the top.
     */
    final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
    /**
     * A single thread, so game-thread calls run one at a time and in script order.
     */
    final ExecutorService gameThread = Executors.newSingleThreadExecutor();
    final List<Dialog> showing = new ArrayList<Dialog>();
    /**
     * Counts already reported from Robolectric's shown dialogs, shown toasts and the UnityPlayer
     * message list, so that report prints only what is new.
     */
    int dialogsSeen, toastsSeen, messagesSeen;

    void print(String line) {
        System.out.println(line);
        out.add(line);
    }

    /** The last printed line that starts with the prefix, or null. */
    public String last(String prefix) {
        // Scans from the end so the most recent match wins.
        for (int i = out.size() - 1; i >= 0; i--) {
            if (out.get(i).startsWith(prefix)) {
                return out.get(i);
            }
        }
        return null;
    }

    /** Starts the stand-in server on the address the shipped settings name, and boots the game as the launcher would. */
    public void boot(String viewLink) throws Exception {
        current = this;
        // The message list is static and outlives a test, so only messages sent after this boot
        // are reported.
        messagesSeen = UnityPlayer.sentMessages.size();
        BrowserWebView.pending.clear();
        BrowserWebView.loaded.clear();
        Properties solvoria = asset("solvoria.properties");
        // MODE picks the config file. For example, MODE=dev reads API_SERVER_URL from
        // solvoriaConfig_dev.properties, and its scheme, host and port become serverBase.
        URL api = new URL(asset("solvoriaConfig_" + solvoria.getProperty("MODE").trim() + ".properties").getProperty("API_SERVER_URL"));
        serverBase = api.getProtocol() + "://" + api.getAuthority();
        server = StandInServer.start(api.getPort());
        // a new game process: the dialogs' static rate limiter starts afresh, as Robolectric's clock does
        Field limiter = AbstractDialogLogic.class.getDeclaredField("sRateLimiter");
        limiter.setAccessible(true);
        ((RateLimiter) limiter.get(null)).reset();
        // Without a link the launch is a launcher MAIN intent. With one, it is a VIEW intent
        // carrying the link as data.
        Intent launch = new Intent(viewLink == null ? Intent.ACTION_MAIN : Intent.ACTION_VIEW);
        if (viewLink == null) {
            launch.addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            launch.setData(Uri.parse(viewLink));
        }
        launch.setClassName(RuntimeEnvironment.getApplication(), ASUBootActivity.class.getName());
        start(launch);
        // the game takes a moment to load before the player acts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
    }

    /**
     * Loads a properties file from the app's assets.
     */
    static Properties asset(String name) throws Exception {
        Properties p = new Properties();
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name);
        p.load(in);
        in.close();
        return p;
    }

    /** Runs one script line and prints what followed from it. */
    public void run(String line) throws Exception {
        line = line.trim();
        // Blank lines and lines starting with # are ignored.
        if (line.length() == 0 || line.startsWith("#")) {
            return;
        }
        print("> " + line);
        // Splits off the first word. For example, "ASUBindings.ASUSetDebug [true]" gives the
        // target ASUBindings.ASUSetDebug and the argument "[true]".
        String[] cmd = line.split("\\s+", 2);
        String arg = cmd.length > 1 ? cmd[1].trim() : "";
        if (cmd[0].equals("!browse")) {
            browseAll();
        } else if (cmd[0].equals("!page")) {
            WebView front = frontWebView();
            // A path starting with / is resolved against serverBase. The navigation counts as a
            // followed link, so the WebViewClient may take it over first.
            navigate(front, arg.startsWith("/") ? serverBase + arg : arg, true);
            browseAll();
        } else if (cmd[0].equals("!click")) {
            click(arg);
        } else if (cmd[0].equals("!back")) {
            back();
        } else if (cmd[0].equals("!wait")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg)));
        } else if (cmd[0].equals("!install")) {
            // !install registers an enabled package with the given name in the package manager, so
            // the app finds it installed.
            PackageInfo info = new PackageInfo();
            info.packageName = arg;
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = arg;
            info.applicationInfo.enabled = true;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        } else {
            // A call with no argument text gets an empty JSON array.
            call(cmd[0], arg.length() == 0 ? "[]" : arg);
        }
        // Every line ends with the app settled, so its effects are printed before the next line.
        settle();
    }

    /** A call Unity would make from its game thread; the main looper keeps running meanwhile. */
    void call(String target, String json) throws Exception {
        // Everything before the last dot names the class and the rest names the method.
        int dot = target.lastIndexOf('.');
        final Class<?> cls = Class.forName(className(target.substring(0, dot)));
        final String name = target.substring(dot + 1);
        final List<Object> args = JSON.decode(json);
        Future<Object> result = gameThread.submit(() -> invoke(cls, name, args));
        // The main looper is idled while the call runs. A game-thread call that waits on a
        // UI-thread post can then finish instead of blocking for ever.
        while (!result.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        Object value = result.get();
        // The method is looked up again only to tell void calls, which print nothing, from calls
        // that print RETURN with the value.
        Method m = find(cls, name, args.size());
        if (m.getReturnType() != void.class) {
            print("RETURN " + value);
        }
    }

    /**
     * Tries each known package for the simple class name in order. If none has it, the name is
     * returned as given.
     */
    static String className(String simple) {
        for (String pkg : new String[] {"com.github.brasaza.unityamebame.", "jp.co.cyberagent.agp.",
                "jp.co.cyberagent.nativestudio.unity.line.", "jp.co.cyberagent.camp.tracking."}) {
            try {
                Class.forName(pkg + simple);
                return pkg + simple;
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        return simple;
    }

    /**
     * Context parameters are filled in by invoke and do not count against the JSON arguments. The
     * first method from getMethods with a matching name and count is used.
     */
    static Method find(Class<?> cls, String name, int jsonArgs) {
        for (Method m : cls.getMethods()) {
            int n = 0;
            for (Class<?> p : m.getParameterTypes()) {
                n += Context.class.isAssignableFrom(p) ? 0 : 1;
            }
            if (m.getName().equals(name) && n == jsonArgs) {
                return m;
            }
        }
        throw new IllegalArgumentException("no method " + cls.getSimpleName() + "." + name + " with " + jsonArgs + " arguments");
    }

    static Object invoke(Class<?> cls, String name, List<Object> args) throws Exception {
        Method m = find(cls, name, args.size());
        Class<?>[] types = m.getParameterTypes();
        Object[] values = new Object[types.length];
        int j = 0;
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            // Any Context parameter gets the current Unity activity and uses up no JSON argument.
            if (Context.class.isAssignableFrom(t)) {
                values[i] = UnityPlayer.currentActivity;
                continue;
            }
            Object v = args.get(j++);
            // A byte[] argument is given in the script as a file path, and the file's bytes are
            // passed.
            if (t == byte[].class) {
                values[i] = Files.readAllBytes(Paths.get((String) v));
            } else if (t == int.class) {
                values[i] = ((Number) v).intValue();
            } else if (t == long.class) {
                values[i] = ((Number) v).longValue();
            } else if (t == float.class) {
                values[i] = ((Number) v).floatValue();
            } else if (t == double.class) {
                values[i] = ((Number) v).doubleValue();
            } else if (t == boolean.class) {
                values[i] = v;
            } else if (Map.class.isAssignableFrom(t)) {
                values[i] = v == null ? null : new HashMap<Object, Object>((Map<?, ?>) v);
            } else {
                values[i] = v == null ? null : v.toString();
            }
        }
        // Instance methods run on the singleton returned by the class's static getInstance.
        Object target = Modifier.isStatic(m.getModifiers()) ? null : cls.getMethod("getInstance").invoke(null);
        return m.invoke(target, values);
    }

    /** Runs the main looper until the app is quiet, following started activities and reporting what was shown. */
    public void settle() throws Exception {
        // The app counts as settled after 40 quiet rounds in a row of about 5 ms each, or when 15
        // seconds have passed.
        int quiet = 0;
        long deadline = System.currentTimeMillis() + 15000;
        while (quiet < 40 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // The non-short-circuit | makes both report and followActivities run on every round.
            boolean changed = report() | followActivities();
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            boolean busy = tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
            // A round is quiet only when nothing was printed or started, the AsyncTask pool is
            // empty, and the main looper has nothing due. Any activity resets the count.
            quiet = changed || busy || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
            Thread.sleep(5);
        }
    }

    boolean followActivities() {
        boolean changed = false;
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        // Drains every intent started since the last round, which may in turn start more intents
        // later.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            changed = true;
            start(next);
        }
        // Iterates over a copy because finished controllers are removed from the list inside the
        // loop.
        for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(activities)) {
            if (c.get().isFinishing()) {
                activities.remove(c);
                c.pause().stop().destroy();
                print("FINISH " + c.get().getClass().getSimpleName());
                changed = true;
            }
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    void start(Intent intent) {
        print("START " + intent.toUri(0));
        // Implicit intents and classes not on the classpath are only printed, never started.
        if (intent.getComponent() == null) {
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return;
        }
        ActivityController<? extends Activity> top = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        // A SINGLE_TOP intent for the class already on top is delivered as a new intent instead of
        // stacking a second copy.
        if (top != null && top.get().getClass() == cls && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            top.newIntent(intent);
        } else {
            activities.add(Robolectric.buildActivity(cls, intent).setup());
        }
    }

    boolean report() {
        boolean changed = false;
        // Only dialogs shown since the last report are printed and tracked.
        for (Dialog d : ShadowDialog.getShownDialogs().subList(dialogsSeen, ShadowDialog.getShownDialogs().size())) {
            dialogsSeen++;
            showing.add(d);
            String message = d instanceof AlertDialog ? " " + shadowOf((AlertDialog) d).getMessage() : "";
            print("DIALOG shown " + d.getClass().getSimpleName() + message);
            changed = true;
        }
        // Tracked dialogs that are no longer showing are reported dismissed once and dropped from
        // the list.
        for (Dialog d : new ArrayList<Dialog>(showing)) {
            if (!d.isShowing()) {
                showing.remove(d);
                print("DIALOG dismissed " + d.getClass().getSimpleName());
                changed = true;
            }
        }
        // Only the latest toast's text is printed, even when several appeared in one round.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            print("TOAST " + ShadowToast.getTextOfLatestToast());
            changed = true;
        }
        while (UnityPlayer.sentMessages.size() > messagesSeen) {
            // the stand-in prints it already
            out.add("UnitySendMessage " + UnityPlayer.sentMessages.get(messagesSeen++));
            changed = true;
        }
        return changed;
    }

    /** The browser's part: every WebView load is fetched from the server, hop by hop through the WebViewClient. */
    void browseAll() throws Exception {
        // Handles loads first in, first out, at most 50 per call. Settling after each load lets
        // redirects and scripts queue further loads.
        for (int i = 0; i < 50 && !BrowserWebView.pending.isEmpty(); i++) {
            Object[] load = BrowserWebView.pending.remove(0);
            WebView view = (WebView) load[0];
            // Inline data is handed straight to page. A URL is fetched, but as a program load that
            // skips shouldOverrideUrlLoading.
            if (load[2] != null) {
                page(view, (String) load[1], (String) load[2]);
            } else {
                navigate(view, (String) load[1], false);
            }
            settle();
        }
    }

    /** One navigation; a link the user follows (or a script) first asks shouldOverrideUrlLoading. */
    void navigate(WebView view, String url, boolean byPage) throws Exception {
        WebViewClient client = shadowOf(view).getWebViewClient();
        if (client == null) {
            client = new WebViewClient();
        }
        // link remembers whether the first hop was a followed link, because byPage is forced to
        // true for later hops.
        boolean link = byPage;
        // Up to 10 hops. From the second hop on, each redirect target is offered to
        // shouldOverrideUrlLoading as well.
        for (int hop = 0; hop < 10; hop++) {
            if (byPage && client.shouldOverrideUrlLoading(view, url)) {
                return;
            }
            byPage = true;
            client.onPageStarted(view, url, null);
            // Custom-scheme URLs end after onPageStarted, since there is nothing to fetch over
            // HTTP.
            if (!url.startsWith("http")) {
                return;
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are handled here so that every hop passes through the WebViewClient and
            // the CookieManager.
            conn.setInstanceFollowRedirects(false);
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            conn.setRequestProperty("User-Agent", view.getSettings().getUserAgentString());
            int status = conn.getResponseCode();
            List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
            if (setCookies != null) {
                for (String c : setCookies) {
                    CookieManager.getInstance().setCookie(url, c);
                }
            }
            if (status >= 300 && status < 400) {
                // The Location header is resolved against the current URL, so relative redirects
                // work.
                url = new URL(new URL(url), conn.getHeaderField("Location")).toString();
                conn.disconnect();
                continue;
            }
            // Error statuses are reported to the client, and the error body is still delivered as
            // the page.
            if (status >= 400) {
                client.onReceivedError(view, WebViewClient.ERROR_BAD_URL, "HTTP " + status, url);
            }
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
            conn.disconnect();
            // A loadUrl already pushed its own history entry, so only followed links are pushed
            // here.
            if (link) {
                shadowOf(view).pushEntryToHistory(url);
            }
            page(view, url, body);
            return;
        }
    }

    static final Pattern SCRIPT_HREF = Pattern.compile("location\\.href\\s*=\\s*(\"([^\"]*)\"|(\\w+))");

    /** A loaded page: its script's location.href (a literal or a var) is followed, else the page finishes. */
    void page(WebView view, String url, String html) throws Exception {
        WebViewClient client = shadowOf(view).getWebViewClient();
        if (client == null) {
            // Views without a client get no finish callback and have no script followed.
            return;
        }
        client.onPageFinished(view, url);
        Matcher m = SCRIPT_HREF.matcher(html);
        if (m.find()) {
            String target = m.group(2);
            if (target == null) {
                // For a variable target, the first var assignment of that name with a quoted
                // string supplies the URL. If there is none, the page simply ends.
                Matcher var = Pattern.compile("var\\s+" + m.group(3) + "\\s*=\\s*\"([^\"]*)\"").matcher(html);
                target = var.find() ? var.group(1) : null;
            }
            if (target != null) {
                navigate(view, target, true);
            }
        }
    }

    /**
     * Prefers the most recently loaded WebView that is attached to a window, and otherwise falls
     * back to the latest loaded one.
     */
    WebView frontWebView() {
        for (int i = BrowserWebView.loaded.size() - 1; i >= 0; i--) {
            if (BrowserWebView.loaded.get(i).isAttachedToWindow()) {
                return BrowserWebView.loaded.get(i);
            }
        }
        return BrowserWebView.loaded.get(BrowserWebView.loaded.size() - 1);
    }

    void click(String idName) {
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the view id by its resource name in the app package and clicks the first shown
        // match, searching from the top activity down.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        for (int i = activities.size() - 1; i >= 0; i--) {
            View v = activities.get(i).get().getWindow().getDecorView().findViewById(id);
            if (v != null && v.isShown()) {
                v.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("no view " + idName + " shown");
    }

    /** The Back key goes to the front dialog if one is showing, else to the top activity. */
    void back() {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // Searches from the newest dialog down and skips dialogs that are hidden or fully
        // transparent.
        for (int i = showing.size() - 1; i >= 0; i--) {
            Dialog d = showing.get(i);
            if (d.isShowing() && d.getWindow().getDecorView().getVisibility() == View.VISIBLE
                    && d.getWindow().getAttributes().alpha > 0) {
                d.dispatchKeyEvent(down);
                d.dispatchKeyEvent(up);
                return;
            }
        }
        Activity top = activities.get(activities.size() - 1).get();
        top.dispatchKeyEvent(down);
        top.dispatchKeyEvent(up);
    }

    /**
     * As a JUnit rule, each test starts from a launcher boot without a link.
     */
    @Override
    protected void before() throws Exception {
        boot(null);
    }

    @Override
    protected void after() {
        shutdown();
    }

    /** Closes the game: the activities are destroyed (ASUActivity finalises) and the server stops. */
    public void shutdown() {
        // Destroys the activities from the top down and interrupts any running game-thread call
        // before stopping the server.
        for (int i = activities.size() - 1; i >= 0; i--) {
            activities.get(i).pause().stop().destroy();
            print("FINISH " + activities.get(i).get().getClass().getSimpleName());
        }
        activities.clear();
        gameThread.shutdownNow();
        server.stop();
    }

    @Test
    public void main() throws Exception {
        // The script path comes from the script system property.
        List<String> script = Files.readAllLines(Paths.get(System.getProperty("script")));
        String first = script.isEmpty() ? "" : script.get(0).trim();
        // A first line of the form "!launch LINK" boots with that view link. Such lines are
        // skipped when the script is run.
        boot(first.startsWith("!launch ") ? first.substring(8).trim() : null);
        for (String line : script) {
            if (!line.trim().startsWith("!launch ")) {
                run(line);
            }
        }
        shutdown();
    }
}
