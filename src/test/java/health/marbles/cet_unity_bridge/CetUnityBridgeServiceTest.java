/*
 * Checks CetUnityBridgeService through FlutterHostExample: plugin calls must reach the engine as
 * ordered envelopes, commands sent before any engine must wait for load_game, game events must
 * reach Flutter, the service must run in the foreground and honor unregister, and the plugin must
 * unbind after shutdown. What reached the engine is read back from the log lines
 * UnityPlayer.UnitySendMessage writes under the tag UnityPlayer, so each check sees every command
 * of the test, including the load_game the game activity sends itself.
 */
package health.marbles.cet_unity_bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import example.FlutterHostExample;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CetUnityBridgeServiceTest {
    private final FlutterHostExample host = new FlutterHostExample();

    @After
    public void close() {
        // Clears the engine handle held in the service's companion, which would otherwise carry
        // into the next test.
        host.close();
    }

    /** The command envelopes that reached the engine stand-in, in order. */
    static List<JSONObject> engineCommands() throws JSONException {
        List<JSONObject> commands = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            // A line reads like CetUnityBridge.OnCommand: {"name":"pause"}; cutting at the first {
            // keeps just the JSON envelope.
            commands.add(new JSONObject(item.msg.substring(item.msg.indexOf('{'))));
        }
        return commands;
    }

    static List<String> engineCommandNames() throws JSONException {
        List<String> names = new ArrayList<>();
        for (JSONObject command : engineCommands()) names.add(command.getString("name"));
        return names;
    }

    @Test
    public void commandsFromFlutterReachEngine() throws Exception {
        host.createService();
        host.attach(true);
        host.call("startGame", Map.of("gameId", "marbles"));
        // Launches the game activity, which sends load_game and attaches the engine before the
        // calls below.
        host.runAndroid();
        host.call("pause", null);
        host.call("resume", null);
        host.call("abort", null);
        host.call("applyHostState", Map.of("action", "show", "requireContinue", true));
        host.call("drive", Map.of("kind", "tap", "x", 0.5, "y", 1));
        host.call("inspect", Map.of("requestId", "i1"));
        host.runAndroid();

        assertEquals(List.of("load_game", "pause", "resume", "abort", "apply_host_state", "drive", "inspect"),
                engineCommandNames());
        List<JSONObject> commands = engineCommands();
        assertEquals("user_quit", commands.get(3).getJSONObject("args").getString("reason"));
        // These pin the argument mapping: the Double x stays 0.5, while the Integer y and the
        // Boolean requireContinue arrive as JSON null.
        JSONObject hostState = commands.get(4).getJSONObject("args");
        assertEquals("show", hostState.getString("action"));
        assertTrue(hostState.isNull("requireContinue"));
        JSONObject drive = commands.get(5).getJSONObject("args");
        assertEquals(0.5, drive.getDouble("x"), 0);
        assertTrue(drive.isNull("y"));
        assertEquals("i1", commands.get(6).getJSONObject("args").getString("requestId"));
    }

    @Test
    public void commandsWaitForEngineAndFollowLoadGame() throws Exception {
        host.createService();
        host.attach(true);
        host.call("pause", null);
        host.call("resume", null);
        host.runAndroid();
        // With no game activity there is no engine, so pause and resume wait and nothing is logged
        // yet.
        assertTrue(engineCommands().isEmpty());

        host.call("startGame", Map.of("gameId", "marbles"));
        host.runAndroid();
        assertEquals(List.of("load_game", "pause", "resume"), engineCommandNames());
    }

    @Test
    public void startGameWithoutHostActivityIsLaunchedByService() throws Exception {
        host.createService();
        // attach(false) gives the plugin no host activity, so the game activity that runAndroid
        // finds was started by the service.
        host.attach(false);
        Object runId = host.call("startGame", Map.of("gameId", "marbles"));
        host.runAndroid();

        assertNotNull(host.game);
        assertEquals(List.of("load_game"), engineCommandNames());
        assertEquals(runId, engineCommands().get(0).getString("id"));
    }

    @Test
    public void gameEventsReachFlutter() throws Exception {
        // early is raised before the service exists or any client is registered, yet the test
        // expects it delivered first.
        CetUnityBridgeService.onUnityEvent("{\"name\":\"early\"}");
        host.createService();
        host.attach(true);
        host.call("pause", null);
        host.runAndroid();
        CetUnityBridgeService.onUnityEvent("{\"name\":\"late\"}");
        host.runAndroid();

        assertEquals(2, host.toFlutter.size());
        assertEquals("onUnityEvent", host.toFlutter.get(0).method);
        assertEquals("{\"name\":\"early\"}", host.toFlutter.get(0).arguments);
        assertEquals("{\"name\":\"late\"}", host.toFlutter.get(1).arguments);
    }

    @Test
    public void shutdownReachesEngineThenUnbinds() throws Exception {
        host.createService();
        host.attach(true);
        host.call("startGame", Map.of("gameId", "marbles"));
        host.runAndroid();
        host.call("shutdown", null);
        // 200 ms after shutdown the plugin is still bound and the engine has the shutdown envelope
        // after load_game; by 300 ms it has unbound.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(host.plugin.bound);
        assertEquals("shutdown", engineCommands().get(1).getString("name"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(host.plugin.bound);
    }

    @Test
    public void runsInForegroundWithOngoingNotification() {
        host.createService();
        CetUnityBridgeService service = host.service.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // A null intent is what Android passes when it restarts a sticky service, and the answer
        // must stay START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
    }

    @Test
    public void unregisterByRegisteredClientStopsForwarding() throws Exception {
        host.createService();
        host.attach(true);
        host.call("pause", null);
        host.runAndroid();
        Messenger service = host.plugin.serviceMessenger;

        // A what-2 message, the one this test uses to unregister, from a Messenger that never
        // registered must not stop forwarding.
        Message other = Message.obtain(null, 2);
        other.replyTo = new Messenger(new android.os.Handler(Looper.getMainLooper()));
        service.send(other);
        CetUnityBridgeService.onUnityEvent("{\"name\":\"kept\"}");
        host.runAndroid();
        assertEquals(1, host.toFlutter.size());

        Message unregister = Message.obtain(null, 2);
        // From the plugin's own clientMessenger the same message ends forwarding, so dropped never
        // reaches Flutter and the count stays 1.
        unregister.replyTo = host.plugin.clientMessenger;
        service.send(unregister);
        CetUnityBridgeService.onUnityEvent("{\"name\":\"dropped\"}");
        host.runAndroid();
        assertEquals(1, host.toFlutter.size());
    }
}
