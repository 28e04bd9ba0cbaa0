/*
 * Boots MainActivity under Robolectric and plays the JavaScript side of the Cordova bridge. The
 * constructor reads Cordova's plug-in manager and native-to-JS message queue out of private
 * fields. exec sends an action under a generated callback id. await repeatedly idles the main
 * looper and drains the queue, splitting each packed batch into Result lists per callback id. call
 * joins the two and returns the first answer. Answers pile up in one map for the Bridge's whole
 * life, so a later await on the same id also sees earlier answers.
 */
package de.quaralix.mova;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.bellevia.talvevan.CACoreWrapper;
import de.bellevia.talvevan.CACrowdSensingWrapper;
import de.bellevia.talvevan.CAForegroundServiceController;
import de.bellevia.talvevan.CAMotionClassifierWrapper;
import de.bellevia.talvevan.CAPermissionHandler;
import de.talvevan.caframework.ProcessStart;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Starts MainActivity and talks to its plug-ins as the JavaScript bridge does: PluginManager.exec, then the message queue. */
public class Bridge {
    /**
     * One decoded callback message, built by parse from its status digits, keep-callback flag and
     * the text after the callback id.
     */
    public static class Result {
        public final int status;
        public final boolean keepCallback;
        /** As the bridge encodes it: 's' + text, 'n' + number, 't'/'f', 'N', or JSON. */
        public final String payload;

        Result(int status, boolean keepCallback, String payload) {
            this.status = status;
            this.keepCallback = keepCallback;
            this.payload = payload;
        }

        /**
         * Only status 1 counts as success; toString shows any other status in the form "ERROR(9)
         * sBad".
         */
        public boolean ok() {
            return status == 1;
        }

        @Override
        public String toString() {
            return (ok() ? "OK " : "ERROR(" + status + ") ") + payload;
        }
    }

    public final MainActivity activity;
    public final PluginManager pluginManager;
    private final NativeToJsMessageQueue queue;
    /**
     * Answers per callback id in order of arrival; entries are never removed.
     */
    private final Map<String, List<Result>> results = new HashMap<>();
    /**
     * One counter for all services, so ids stay unique within a Bridge: exec on "Foo" and then on
     * "Bar" gives "Foo0", then "Bar1".
     */
    private int nextCallbackId;

    public Bridge() {
        // A new process of the app: the CA plug-in's wrappers and the framework are process singletons that outlive a test.
        ProcessStart.INSTANCE.fresh(CACoreWrapper.class, CACrowdSensingWrapper.class, CAMotionClassifierWrapper.class,
                CAPermissionHandler.class, CAForegroundServiceController.class, UserInputRequestReceiver.class);
        // setup() takes the activity through create, start and resume, so the web view and its
        // plug-ins exist before the fields below are read.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getDeclaredField only sees fields declared on the exact class given, so the owner passed
        // must be the declaring class, not a subclass.
        CordovaWebView webView = (CordovaWebView) field(CordovaActivity.class, "appView", activity);
        pluginManager = webView.getPluginManager();
        queue = (NativeToJsMessageQueue) field(CordovaWebViewImpl.class, "nativeToJsMessageQueue", webView);
        queue.setBridgeMode(0); // polling, as cordova.js asks for
    }

    /**
     * Reflective failures are rethrown unchecked, so callers need no checked exceptions.
     */
    private static Object field(Class<?> owner, String name, Object target) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the action and returns its callback id. */
    public String exec(String service, String action, Object... args) {
        String callbackId = service + (nextCallbackId++);
        // The arguments travel as a JSON array string, as cordova.js sends them: exec("A", "b", 1,
        // "x") passes [1,"x"].
        pluginManager.exec(service, action, callbackId, new JSONArray(java.util.Arrays.asList(args)).toString());
        return callbackId;
    }

    /** Calls the action and waits for its first answer. */
    public Result call(String service, String action, Object... args) {
        return await(exec(service, action, args), 1).get(0);
    }

    /** Waits until the callback has at least count answers. */
    public List<Result> await(String callbackId, int count) {
        // Each round runs the plug-in work posted to the main looper, then decodes whatever was
        // queued, then sleeps 10 ms so background threads can progress. After 20 s without enough
        // answers it fails with what did arrive.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            drain();
            // The default list is not put into the map, so a wait on an id with no answers yet
            // leaves results unchanged.
            List<Result> list = results.getOrDefault(callbackId, new ArrayList<>());
            if (list.size() >= count) return list;
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer for " + callbackId + ": " + list);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void drain() {
        while (!queue.isEmpty()) {
            String packed = queue.popAndEncode(false);
            int pos = 0;
            // A batch is a run of "<length> <message>" entries; the loop stops at the end of the
            // string or at a '*' marker.
            while (pos < packed.length() && packed.charAt(pos) != '*') {
                int space = packed.indexOf(' ', pos);
                // Trace for "11 S01 Foo0 sx": space is 2, length 11, message "S01 Foo0 sx"
                // (characters 3 to 13), and pos moves to 14, the end.
                int length = Integer.parseInt(packed.substring(pos, space));
                parse(packed.substring(space + 1, space + 1 + length));
                pos = space + 1 + length;
            }
        }
    }

    private void parse(String message) {
        // Messages starting with 'J' carry JavaScript to evaluate, not a callback answer, so they
        // are skipped.
        if (message.charAt(0) == 'J') return;
        int statusEnd = message.indexOf(' ');
        int idEnd = message.indexOf(' ', statusEnd + 1);
        String callbackId = message.substring(statusEnd + 1, idEnd);
        // Layout: kind character, keep-callback digit, status digits up to the first space,
        // callback id, then payload. For "S01 Foo0 sx": statusEnd 3, status 1, keepCallback false,
        // idEnd 8, id "Foo0", payload "sx".
        Result result = new Result(Integer.parseInt(message.substring(2, statusEnd)), message.charAt(1) == '1', message.substring(idEnd + 1));
        results.computeIfAbsent(callbackId, k -> new ArrayList<>()).add(result);
    }
}
