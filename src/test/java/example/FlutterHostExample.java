/*
 * Plays both sides around the plugin: as Flutter's BinaryMessenger it records every call the
 * plugin sends into toFlutter and keeps the handler the plugin registers, which call invokes
 * synchronously; as Android it creates CetUnityBridgeService, routes bindService to its binder and
 * turns started activities into one UnityGameActivity. The order is createService, attach, then
 * calls each followed by runAndroid, since binding and activity starts take effect only once the
 * main looper runs. The tests make one instance each and call close after, because the engine
 * handle lives in CetUnityBridgeService's companion and outlives a test.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import engine.EngineHandle;

import health.marbles.cet_unity_bridge.CetUnityBridgeService;
import health.marbles.cet_unity_bridge.UnityGameActivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import unity.bridge.UnityBridgePlugin;

/**
 * Starts the plugin as Flutter would, with Robolectric doing Android's part:
 * {@code mvn -q test -Dtest=FlutterHostExample -Dcalls=FILE}. Each line of FILE is {@code METHOD},
 * {@code METHOD JSON}, {@code detach}, {@code attach} or {@code event JSON}; # starts a comment.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHostExample implements BinaryMessenger {
    /**
     * Every call the plugin made on Flutter, in order; tests read event and crash reports from
     * here.
     */
    public final List<MethodCall> toFlutter = new ArrayList<>();
    /**
     * The last handler set on any channel; the channel name is ignored, so a second channel's
     * handler would replace the first.
     */
    public MethodChannel.MethodCallHandler handler;
    public UnityBridgePlugin plugin;
    public Activity hostActivity;
    public ActivityController<UnityGameActivity> game;
    public ServiceController<CetUnityBridgeService> service;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        createService();
        attach(true);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // At most two parts, so JSON with spaces stays whole: drive {"x": 0.5} gives "drive"
            // and {"x": 0.5}.
            String[] parts = line.split("\\s+", 2);
            if (parts[0].equals("detach")) {
                plugin.onDetachedFromActivityForConfigChanges();
            } else if (parts[0].equals("attach")) {
                plugin.onReattachedToActivityForConfigChanges(() -> hostActivity);
            } else if (parts[0].equals("event")) {
                // Events enter through CetUnityBridgeService.onUnityEvent, called statically; the
                // plugin takes no part in raising them.
                CetUnityBridgeService.onUnityEvent(parts[1]);
            } else {
                // A line with only a method name passes null arguments; otherwise the JSON is
                // decoded into the types Flutter's codec delivers.
                Object args = parts.length > 1 ? decode(new JSONTokener(parts[1]).nextValue()) : null;
                System.out.println("< " + call(parts[0], args));
            }
            runAndroid();
        }
    }

    /** Android's part: the service exists, and its binder answers bindService. */
    public void createService() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(CetUnityBridgeService.class).create();
        // Robolectric answers a later bindService for this component with this binder; onBind gets
        // an empty Intent.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CetUnityBridgeService.class), service.get().onBind(new Intent()));
    }

    /** Flutter's part: the plugin joins an engine and, if asked, a host activity. */
    public void attach(boolean withActivity) {
        plugin = new UnityBridgePlugin();
        plugin.onAttachedToEngine(new FlutterPluginBinding(RuntimeEnvironment.getApplication(), this));
        if (withActivity) {
            hostActivity = Robolectric.buildActivity(Activity.class).setup().get();
            plugin.onAttachedToActivity(() -> hostActivity);
        }
    }

    /** Calls the channel's handler as Flutter does: the success value, the error or notImplemented. */
    public Object call(String method, Object args) {
        // A one-element array lets the anonymous Result store the answer; it stays null if the
        // handler has not answered by the time onMethodCall returns.
        Object[] answer = new Object[1];
        handler.onMethodCall(new MethodCall(method, args), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void error(String code, String message, Object details) {
                answer[0] = "error " + code + ": " + message;
            }

            @Override
            public void notImplemented() {
                answer[0] = "notImplemented";
            }
        });
        return answer[0];
    }

    /** Android's part: runs the main looper and launches the activities that were started. */
    public void runAndroid() {
        Application app = RuntimeEnvironment.getApplication();
        // Idling 300 ms also runs tasks posted with short delays, such as the unbind the shutdown
        // test expects between 200 and 300 ms after shutdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (game == null) {
                // setup runs onCreate, which sends the launch payload and attaches this activity's
                // engine to the service; later starts reuse the activity through newIntent.
                game = Robolectric.buildActivity(UnityGameActivity.class, next).setup();
            } else {
                game.newIntent(next);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends the game activity and the service, and empties the service's queue, as the process's end does. */
    public void close() {
        if (game != null) game.destroy();
        if (service != null) service.destroy();
        // Attaching a fresh handle lets the service hand it anything still waiting, then clearing
        // the handle leaves no engine for the next test.
        CetUnityBridgeService.Companion.attachEngine(new EngineHandle());
        CetUnityBridgeService.Companion.setEngineHandle(null);
    }

    @Override
    public void send(String channel, MethodCall call) {
        System.out.println("Flutter got " + call.method + " " + call.arguments);
        toFlutter.add(call);
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        this.handler = handler;
    }

    /** JSON as Flutter's codec delivers it: Map, List, Integer, Long, Double, String, Boolean, null. */
    private static Object decode(Object value) throws JSONException {
        // Example: {"x":0.5,"y":1,"k":[null]} becomes a LinkedHashMap with Double 0.5, Integer 1
        // and a list holding null.
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, decode(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(decode(array.get(i)));
            return list;
        }
        // JSONObject.NULL becomes null, as Flutter delivers a JSON null; numbers, strings and
        // booleans pass unchanged.
        return value == JSONObject.NULL ? null : value;
    }
}
