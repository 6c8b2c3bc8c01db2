/*
 * Checks UnityBridgePlugin through FlutterHostExample: how startGame and foregroundGame launch
 * UnityGameActivity, which errors bad arguments give, how activity and engine detaching change
 * what the plugin can do, and how binder death, repeated bind failure and forwarded messages are
 * reported to Flutter. Most tests read Robolectric's record of started activities and bound
 * connections right after a call, without runAndroid.
 */
package unity.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import example.FlutterHostExample;

import health.marbles.cet_unity_bridge.CetUnityBridgeService;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodCall;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgePluginTest {
    private final FlutterHostExample host = new FlutterHostExample();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void close() {
        host.close();
    }

    /**
     * The newest call the plugin made on Flutter; it throws if none was made.
     */
    private MethodCall lastToFlutter() {
        return host.toFlutter.get(host.toFlutter.size() - 1);
    }

    @Test
    public void startGameWithHostActivityLaunchesGameWithLoadGame() throws Exception {
        host.createService();
        host.attach(true);
        // startGame answers with the run id and its activity start is already recorded, so the
        // intent is read without running the looper.
        Object runId = host.call("startGame", Map.of("gameId", "marbles", "config", Map.of("level", 2),
                "orientation", "landscape", "displayName", "Marbles"));

        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals("health.marbles.cet_unity_bridge.UnityGameActivity", launch.getComponent().getClassName());
        JSONObject payload = new JSONObject(launch.getStringExtra("payload"));
        assertEquals("load_game", payload.getString("name"));
        assertEquals(runId, payload.getString("id"));
        assertEquals("marbles", payload.getJSONObject("args").getString("gameId"));
        // The nested config map arrives as a nested JSON object, so level is still 2.
        assertEquals(2, payload.getJSONObject("args").getJSONObject("config").getInt("level"));
        assertEquals("landscape", launch.getStringExtra("cet.orientation"));
        assertEquals("Marbles", launch.getStringExtra("cet.displayName"));
    }

    @Test
    public void badArgumentsAnswerBridgeError() {
        // No service is created; each bad call must fail with CET_BRIDGE_ERROR and start nothing.
        host.attach(true);
        assertEquals("error CET_BRIDGE_ERROR: startGame: bad args", host.call("startGame", null));
        // A gameId that is not a string counts as missing.
        assertEquals("error CET_BRIDGE_ERROR: startGame: missing gameId", host.call("startGame", Map.of("gameId", 7)));
        assertEquals("error CET_BRIDGE_ERROR: applyHostState: bad args", host.call("applyHostState", "x"));
        assertEquals("error CET_BRIDGE_ERROR: drive: bad args", host.call("drive", null));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unknownMethodAnswersNotImplemented() {
        host.attach(true);
        assertEquals("notImplemented", host.call("wave", null));
    }

    @Test
    public void foregroundGameRelaunchesGame() {
        host.attach(true);
        host.call("foregroundGame", null);
        Intent resume = shadowOf(app).getNextStartedActivity();
        assertTrue(resume.getBooleanExtra("cet.resume", false));
        assertEquals("health.marbles.cet_unity_bridge.UnityGameActivity", resume.getComponent().getClassName());
    }

    @Test
    public void hostActivityDetachAndReattach() {
        host.attach(true);
        // While detached for a configuration change the plugin has no activity, so foregroundGame
        // starts nothing.
        host.plugin.onDetachedFromActivityForConfigChanges();
        host.call("foregroundGame", null);
        assertNull(shadowOf(app).getNextStartedActivity());

        host.plugin.onReattachedToActivityForConfigChanges(() -> host.hostActivity);
        host.call("foregroundGame", null);
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("cet.resume", false));

        // A final detach drops the activity reference.
        host.plugin.onDetachedFromActivity();
        assertNull(host.plugin.activity);
    }

    @Test
    public void detachFromEngineUnbindsAndClearsHandler() {
        host.createService();
        host.attach(true);
        host.call("pause", null);
        host.runAndroid();
        assertTrue(host.plugin.bound);
        // The plugin is itself the channel's MethodCallHandler.
        assertSame(host.plugin, host.handler);

        host.plugin.onDetachedFromEngine(new FlutterPluginBinding(app, host));
        // Detaching clears the handler through setMessageHandler(null), unbinds, and Robolectric
        // lists the connection as unbound.
        assertNull(host.handler);
        assertFalse(host.plugin.bound);
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(host.plugin.serviceConnection));
    }

    @Test
    public void binderDeathReportsCrash() {
        host.createService();
        host.attach(true);
        host.call("pause", null);
        host.runAndroid();

        // Calling binderDied directly plays the service's process dying.
        host.plugin.deathRecipient.binderDied();
        host.runAndroid();
        assertFalse(host.plugin.bound);
        assertEquals("onUnityCrashed", lastToFlutter().method);
        // The crash report names the :unityplayer process, where the game activity runs.
        assertEquals(":unityplayer", ((Map<?, ?>) lastToFlutter().arguments).get("processName"));

        // After binder death, detaching from the engine must leave the connection among no bound
        // ones.
        host.plugin.onDetachedFromEngine(new FlutterPluginBinding(app, host));
        assertFalse(shadowOf(app).getBoundServiceConnections().contains(host.plugin.serviceConnection));
    }

    @Test
    public void bindFailureIsReportedAfterFifthAttempt() {
        // Robolectric now makes bindService fail for the service, so every bind attempt fails.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, CetUnityBridgeService.class));
        host.attach(true);
        host.call("pause", null);

        // Timeline as the test expects it: the first attempt follows the pause call, five attempts
        // fall within 4 × 3000 ms, and only 3000 ms later does Flutter get onBridgeBindFailed,
        // once, with attempts 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4 * 3000));
        assertEquals(5, host.plugin.bindAttempts);
        assertTrue(host.toFlutter.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("onBridgeBindFailed", lastToFlutter().method);
        assertEquals(5, ((Map<?, ?>) lastToFlutter().arguments).get("attempts"));
        assertEquals(1, host.toFlutter.size());
    }

    @Test
    public void forwardedEventReachesFlutter() throws Exception {
        host.attach(true);
        // What 5 is sent before what 4 with the same payload; only the what-4 message may become a
        // Flutter call.
        for (int what : new int[] {5, 4}) {
            Message msg = Message.obtain(null, what);
            Bundle data = new Bundle();
            data.putString("payload", "{\"name\":\"score\"}");
            msg.setData(data);
            // clientMessenger works without any service: the plugin has it from attach.
            host.plugin.clientMessenger.send(msg);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, host.toFlutter.size());
        assertEquals("onUnityEvent", lastToFlutter().method);
        assertEquals("{\"name\":\"score\"}", lastToFlutter().arguments);
    }
}
