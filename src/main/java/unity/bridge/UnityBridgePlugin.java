/*
 * Connects a Flutter method channel to a service in another process. Each channel call becomes a
 * version-2 JSON command envelope, sent through a Messenger as a what=3 message. Commands that
 * arrive before the service is connected are buffered in pendingCommands and flushed by
 * BridgeServiceConnection once it binds. bindToService starts and binds the service and arms a
 * 3-second DelayedAction timeout, which retries until five attempts are made. startGame instead
 * launches the game activity directly, with the load command in its intent, whenever a host
 * activity is attached.
 */
package unity.bridge;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import health.marbles.cet_unity_bridge.CetUnityBridgeService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;

/** Plugin-side owner for Flutter <-> service routing across process boundaries. */
public final class UnityBridgePlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Host activity; null while detached, including during config changes, which stops the
     * activity launch paths.
     */
    public Activity activity;
    /**
     * Set in onAttachedToEngine; methods that need it throw if it is still null.
     */
    public Context appContext;
    public MethodChannel channel;
    /**
     * Handed to the service in the what=1 register message so replies come back to a
     * ClientMessageHandler on the main looper.
     */
    public final Messenger clientMessenger;
    public final BinderDeathWatcher deathRecipient;
    public final Handler handler;
    /**
     * Counts bindToService attempts since the last reset in handleStartGame; DelayedAction stops
     * retrying once it reaches 5.
     */
    public int bindAttempts;
    /**
     * True only from onServiceConnected until the next disconnect, binder death or unbind.
     */
    public boolean bound;
    public Messenger serviceMessenger;
    public final BridgeServiceConnection serviceConnection;
    /**
     * Raw envelope strings waiting for a connection; every add and flush synchronizes on the list
     * itself.
     */
    public final ArrayList pendingCommands;
    /**
     * The currently posted bind timeout, kept so it can be removed from handler; null when none is
     * armed.
     */
    public DelayedAction pendingTimeout;

    public UnityBridgePlugin() {
        // The handler and the reply Messenger both use the main looper, so timeout and reply
        // handling run on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.clientMessenger = new Messenger(new ClientMessageHandler(this, Looper.getMainLooper(), 1));
        this.deathRecipient = new BinderDeathWatcher(this);
        this.serviceConnection = new BridgeServiceConnection(this);
        this.pendingCommands = new ArrayList();
    }

    /**
     * Wraps name and args in an envelope with keys v=2, type "cmd", a fresh random UUID as id,
     * name, and args as a JSON object. It then hands the string to enqueueCommand, which either
     * sends or buffers it.
     */
    public final void sendCommand(String name, Map args) throws JSONException {
        String id = UUID.randomUUID().toString();
        Intrinsics.checkNotNullExpressionValue(id, "toString(...)");

        JSONObject envelope = new JSONObject();
        envelope.put("v", 2);
        envelope.put("type", "cmd");
        envelope.put("id", id);
        envelope.put("name", name);
        envelope.put("args", new JSONObject(args));
        String payload = envelope.toString();
        Intrinsics.checkNotNullExpressionValue(payload, "toString(...)");

        enqueueCommand(payload);
    }

    /**
     * Buffers a command when the service isn't reachable yet, otherwise sends it. Starts binding
     * when not bound.
     */
    public final void enqueueCommand(String payload) {
        // Buffers whenever either piece is missing but starts a bind only when not bound, so an
        // already-connected state never triggers a new attempt.
        if (!bound || serviceMessenger == null) {
            synchronized (pendingCommands) {
                pendingCommands.add(payload);
            }
            if (!bound) bindToService();
        } else {
            sendPayload(payload);
        }
    }

    /**
     * Sends one envelope as a what=3 Message whose Bundle holds it under "payload". With no
     * messenger, the command is dropped rather than buffered and its first 120 characters are
     * logged. A RemoteException is logged and swallowed, so callers never see send failures.
     */
    public final void sendPayload(String payload) {
        Messenger target = serviceMessenger;
        if (target == null) {
            Log.w(
                    "CetUnityBridgePlugin",
                    "sendCommandPayload: no service messenger — COMMAND DROPPED: " +
                            StringsKt.take(payload, 120));
            return;
        }
        try {
            Message msg = Message.obtain();
            msg.what = 3;
            Bundle data = new Bundle();
            data.putString("payload", payload);
            msg.setData(data);
            target.send(msg);
        } catch (RemoteException e) {
            Log.w("CetUnityBridgePlugin", "command send failed", e);
        }
    }

    /**
     * Brings the existing game activity to the front without recreating it when it is on top,
     * marking the intent with cet.resume. Returns after a warning when no host activity is
     * attached.
     */
    public final void bringToForeground() {
        Activity act = activity;
        if (act == null) {
            Log.w("CetUnityBridgePlugin", "foregroundGame: no host activity");
            return;
        }
        Intent resume = new Intent();
        Context context = appContext;
        if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("appContext");
            throw null;
        }
        resume.setComponent(new ComponentName(context, "health.marbles.cet_unity_bridge.UnityGameActivity"));
        resume.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        resume.putExtra("cet.resume", true);
        act.startActivity(resume);
    }

    /** Kicks off service start/bind and schedules the bind-timeout. */
    public final void bindToService() {
        // A no-op when already connected, so bindAttempts only counts attempts that actually call
        // into the system.
        if (bound) return;
        bindAttempts++;
        Context context = appContext;
        if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("appContext");
            throw null;
        }
        Intent intent = new Intent(context, CetUnityBridgeService.class);
        boolean started = false;
        boolean accepted = false;
        try {
            // The service is started as well as bound, so it can outlive the binding. A failure
            // here is logged and the bind is still tried.
            context.startForegroundService(intent);
            started = true;
        } catch (Throwable t) {
            Log.w("CetUnityBridgePlugin", "startService failed (attempt " + bindAttempts + ")", t);
        }
        try {
            // BIND_AUTO_CREATE creates the service if needed; a false return or a throw both leave
            // accepted false.
            accepted = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Throwable t) {
            Log.w("CetUnityBridgePlugin", "bindService threw (attempt " + bindAttempts + ")", t);
        }
        if (!accepted || !started) {
            Log.w("CetUnityBridgePlugin", "bind attempt " + bindAttempts + " not accepted (started=" + started + " accepted=" + accepted + ")");
        }
        // The timeout is armed whatever the outcome above, so even a rejected bind is retried, and
        // replacing the earlier one keeps a single timeout pending. Example: attempt 1 at 0ms
        // posts a timeout for 3000ms; if no connection arrives, that timeout calls this method as
        // attempt 2, and so on until attempt 5 times out.
        DelayedAction timeout = pendingTimeout;
        if (timeout != null) {
            handler.removeCallbacks(timeout);
        }
        DelayedAction runnable = new DelayedAction(this, 2);
        pendingTimeout = runnable;
        handler.postDelayed(runnable, 3000L);
    }

    /**
     * Cancels the bind-timeout, then removes the binding and clears the connection state. This is
     * done even when not {@code bound}: a pending bind, or one whose service disconnected or died,
     * stays registered until unbound.
     */
    public final void unbindFromService() {
        DelayedAction timeout = pendingTimeout;
        if (timeout != null) {
            handler.removeCallbacks(timeout);
        }
        pendingTimeout = null;
        // Failures from unbindService, such as no binding being registered, are ignored, and
        // the state is cleared anyway.
        try {
            Context context = appContext;
            if (context != null) {
                context.unbindService(serviceConnection);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("appContext");
                throw null;
            }
        } catch (Throwable t) {
        }
        // bindAttempts is not reset here, so later retries keep counting from its current value.
        bound = false;
        serviceMessenger = null;
    }

    @Override
    public final void onAttachedToActivity(ActivityPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        activity = binding.getActivity();
    }

    @Override
    public final void onAttachedToEngine(FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");

        Context context = binding.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(context, "getApplicationContext(...)");
        appContext = context;

        // Dart must open a channel with this same name; its calls arrive in onMethodCall.
        channel = new MethodChannel(binding.getBinaryMessenger(), "health.marbles/cet_unity_bridge");
        channel.setMethodCallHandler(this);
    }

    @Override
    public final void onDetachedFromActivity() {
        activity = null;
    }

    /**
     * A config-change detach also clears the activity until onReattachedToActivityForConfigChanges
     * restores it.
     */
    @Override
    public final void onDetachedFromActivityForConfigChanges() {
        activity = null;
    }

    @Override
    public final void onDetachedFromEngine(FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        // Any throw from unbinding is ignored so the method handler is still cleared below.
        try {
            unbindFromService();
        } catch (Throwable th) {
        }
        MethodChannel channel2 = channel;
        if (channel2 != null) {
            channel2.setMethodCallHandler(null);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("channel");
            throw null;
        }
    }

    /**
     * Dispatches by method name: the hashCode switch narrows to a candidate and equals confirms
     * it, while unknown or null names fall through to notImplemented. Any exception, including the
     * bad-argument errors the handlers throw, is returned as CET_BRIDGE_ERROR with the message and
     * full stack trace.
     */
    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        try {
            Object rawArgs = call.arguments;
            Map args = null;

            String method = call.method;
            if (method != null) {
                switch (method.hashCode()) {
                    case -2129689740:
                        if (method.equals("startGame")) {
                            handleStartGame(call, result);
                            return;
                        }
                        break;
                    case -934426579:
                        if (method.equals("resume")) {
                            // Success is reported once the command is handed to enqueueCommand,
                            // not when the service acts on it.
                            sendCommand("resume", MapsKt.emptyMap());
                            result.success(null);
                            return;
                        }
                        break;
                    case -574763051:
                        if (method.equals("foregroundGame")) {
                            bringToForeground();
                            result.success(null);
                            return;
                        }
                        break;
                    case -548487173:
                        if (method.equals("applyHostState")) {
                            handleApplyHostState(call);
                            result.success(null);
                            return;
                        }
                        break;
                    case -169343402:
                        if (method.equals("shutdown")) {
                            sendCommand("shutdown", MapsKt.emptyMap());
                            // Unbinds 250ms later, giving the shutdown command a window to reach
                            // the service before the binding is removed. The callback is posted on
                            // a fresh Handler and is not the pendingTimeout, so unbindFromService
                            // does not cancel it.
                            new Handler(Looper.getMainLooper()).postDelayed(new DelayedAction(this, 1), 250L);
                            result.success(null);
                            return;
                        }
                        break;
                    case 92611376:
                        if (method.equals("abort")) {
                            // Non-map arguments, a missing reason and a non-string reason all fall
                            // back to "user_quit".
                            if (rawArgs instanceof Map) {
                                args = (Map) rawArgs;
                            }

                            String reason = null;
                            if (args != null) {
                                Object reasonVal = args.get("reason");
                                if (reasonVal instanceof String) {
                                    reason = (String) reasonVal;
                                }
                            }

                            sendCommand("abort", MapsKt.mapOf(new Pair("reason", reason == null ? "user_quit" : reason)));
                            result.success(null);
                            return;
                        }
                        break;
                    case 95852938:
                        if (method.equals("drive")) {
                            handleDrive(call);
                            result.success(null);
                            return;
                        }
                        break;
                    case 106440182:
                        if (method.equals("pause")) {
                            sendCommand("pause", MapsKt.emptyMap());
                            result.success(null);
                            return;
                        }
                        break;
                    case 1957454356:
                        if (method.equals("inspect")) {
                            handleInspect(call);
                            result.success(null);
                            return;
                        }
                        break;
                }
            }
            result.notImplemented();
        } catch (Throwable th) {

            // The message may be null; the stack trace travels as the error details.
            String message = th.getMessage();
            StringWriter writer = new StringWriter();
            PrintWriter printer = new PrintWriter(writer);
            th.printStackTrace(printer);
            printer.flush();
            String stack = writer.toString();
            Intrinsics.checkNotNullExpressionValue(stack, "toString(...)");

            result.error("CET_BRIDGE_ERROR", message, stack);
        }
    }

    @Override
    public final void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        activity = binding.getActivity();
    }

    /**
     * Copies the argument map with every key turned into a string, then forwards exactly eight
     * fields as apply_host_state. A field that is absent or not a String is sent as null. Throws
     * IllegalArgumentException, which onMethodCall reports, when the arguments are not a map.
     */
    public final void handleApplyHostState(MethodCall call) throws JSONException {
        Object raw = call.arguments;
        Map argsMap = raw instanceof Map ? (Map) raw : null;

        if (argsMap == null) {
            throw new IllegalArgumentException("applyHostState: bad args");
        }

        // Keys pass through String.valueOf and keep their insertion order; two keys that stringify
        // alike, such as the integer 1 and "1", keep only the later value.
        Map normalized = new LinkedHashMap(MapsKt.mapCapacity(argsMap.size()));
        Iterator it = argsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            normalized.put(String.valueOf(entry.getKey()), entry.getValue());
        }

        String action = normalized.get("action") instanceof String ? (String) normalized.get("action") : null;

        String severity = normalized.get("severity") instanceof String ? (String) normalized.get("severity") : null;

        String kind = normalized.get("kind") instanceof String ? (String) normalized.get("kind") : null;

        String title = normalized.get("title") instanceof String ? (String) normalized.get("title") : null;

        String message = normalized.get("message") instanceof String ? (String) normalized.get("message") : null;

        String code = normalized.get("code") instanceof String ? (String) normalized.get("code") : null;

        String ackId = normalized.get("ackId") instanceof String ? (String) normalized.get("ackId") : null;

        String requireContinue = normalized.get("requireContinue") instanceof String ? (String) normalized.get("requireContinue") : null;

        sendCommand(
                "apply_host_state",
                MapsKt.mapOf(
                        new Pair("action", action),
                        new Pair("severity", severity),
                        new Pair("kind", kind),
                        new Pair("title", title),
                        new Pair("message", message),
                        new Pair("code", code),
                        new Pair("ackId", ackId),
                        new Pair("requireContinue", requireContinue)));
    }

    /**
     * Forwards a drive command with eight fields, applying the same key normalization and bad-args
     * rule as handleApplyHostState.
     */
    public final void handleDrive(MethodCall call) throws JSONException {
        Object raw = call.arguments;
        Map argsMap = raw instanceof Map ? (Map) raw : null;

        if (argsMap == null) {
            throw new IllegalArgumentException("drive: bad args");
        }

        Map normalized = new LinkedHashMap(MapsKt.mapCapacity(argsMap.size()));
        Iterator it = argsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            normalized.put(String.valueOf(entry.getKey()), entry.getValue());
        }

        String requestId = normalized.get("requestId") instanceof String ? (String) normalized.get("requestId") : null;

        String kind = normalized.get("kind") instanceof String ? (String) normalized.get("kind") : null;

        // x and y pass only when decoded as Double. Example: a Dart 5.0 arrives as Double and is
        // sent, while a Dart int 5 arrives as an integer type and becomes null.
        Object xRaw = normalized.get("x");
        Double x = xRaw instanceof Double ? (Double) xRaw : null;
        Object yRaw = normalized.get("y");
        Double y = yRaw instanceof Double ? (Double) yRaw : null;

        String method = normalized.get("method") instanceof String ? (String) normalized.get("method") : null;

        String byPath = normalized.get("byPath") instanceof String ? (String) normalized.get("byPath") : null;

        String byName = normalized.get("byName") instanceof String ? (String) normalized.get("byName") : null;

        String byText = normalized.get("byText") instanceof String ? (String) normalized.get("byText") : null;

        sendCommand(
                "drive",
                MapsKt.mapOf(
                        new Pair("requestId", requestId),
                        new Pair("kind", kind),
                        new Pair("x", x),
                        new Pair("y", y),
                        new Pair("method", method),
                        new Pair("byPath", byPath),
                        new Pair("byName", byName),
                        new Pair("byText", byText)));
    }

    /**
     * Unlike the other handlers, this accepts missing or non-map arguments and sends a null
     * requestId instead of throwing.
     */
    public final void handleInspect(MethodCall call) throws JSONException {
        Object raw = call.arguments;
        Map argsMap = raw instanceof Map ? (Map) raw : null;

        Map argsToUse = MapsKt.emptyMap();
        if (argsMap != null) {
            Map normalized = new LinkedHashMap(MapsKt.mapCapacity(argsMap.size()));
            Iterator it = argsMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                normalized.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            argsToUse = normalized;
        }

        String requestId = argsToUse.get("requestId") instanceof String ? (String) argsToUse.get("requestId") : null;

        sendCommand(
                "inspect",
                MapsKt.mapOf(new Pair("requestId", requestId)));
    }

    /**
     * Builds the load_game envelope here rather than through sendCommand, using a fresh runId as
     * the envelope id and returning that runId to Dart. gameId is required and config is optional.
     * orientation goes into the command args and the intent, while displayName travels only as an
     * intent extra.
     */
    public final void handleStartGame(MethodCall call, MethodChannel.Result result) throws JSONException {
        Object rawArgs = call.arguments;
        Map argsMap = rawArgs instanceof Map ? (Map) rawArgs : null;

        if (argsMap == null) {
            throw new IllegalArgumentException("startGame: bad args");
        }

        Map normalized = new LinkedHashMap(MapsKt.mapCapacity(argsMap.size()));
        Iterator it = argsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            normalized.put(String.valueOf(entry.getKey()), entry.getValue());
        }

        String gameId = normalized.get("gameId") instanceof String ? (String) normalized.get("gameId") : null;

        // A missing or non-string gameId is rejected before anything is launched or bound.
        if (gameId == null) {
            throw new IllegalArgumentException("startGame: missing gameId");
        }

        Object configRaw = normalized.get("config");
        Map configArgs = configRaw instanceof Map ? (Map) configRaw : null;

        // Only the top level of config is re-keyed; nested maps inside it are passed unchanged,
        // and a non-map config becomes empty.
        Map config = MapsKt.emptyMap();
        if (configArgs != null) {
            Map normalizedConfig = new LinkedHashMap(MapsKt.mapCapacity(configArgs.size()));
            Iterator it2 = configArgs.entrySet().iterator();
            while (it2.hasNext()) {
                Map.Entry entry = (Map.Entry) it2.next();
                normalizedConfig.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            config = normalizedConfig;
        }

        String orientation = normalized.get("orientation") instanceof String ? (String) normalized.get("orientation") : null;

        String displayName = normalized.get("displayName") instanceof String ? (String) normalized.get("displayName") : null;

        String runId = UUID.randomUUID().toString();
        Intrinsics.checkNotNullExpressionValue(runId, "toString(...)");

        Map cmdArgs = MapsKt.mapOf(
                new Pair("gameId", gameId),
                new Pair("config", config),
                new Pair("runId", runId),
                new Pair("orientation", orientation));

        JSONObject cmd = new JSONObject();
        cmd.put("v", 2);
        cmd.put("type", "cmd");
        cmd.put("id", runId);
        cmd.put("name", "load_game");
        cmd.put("args", new JSONObject(cmdArgs));
        String payload = cmd.toString();
        Intrinsics.checkNotNullExpressionValue(payload, "toString(...)");

        // With a host activity, the payload rides in the launch intent and is not sent over the
        // bridge here. Without one, it goes through enqueueCommand and is buffered until the
        // service connects.
        Activity act = activity;
        if (act != null) {
            Intent launch = new Intent();
            Context context = appContext;
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("appContext");
                throw null;
            }
            launch.setComponent(new ComponentName(context, "health.marbles.cet_unity_bridge.UnityGameActivity"));
            launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            launch.putExtra("payload", payload);
            if (orientation != null) {
                launch.putExtra("cet.orientation", orientation);
            }
            if (displayName != null) {
                launch.putExtra("cet.displayName", displayName);
            }
            act.startActivity(launch);
        } else {
            Log.w(
                    "CetUnityBridgePlugin",
                    "no host activity attached; falling back to service-initiated launch");
            enqueueCommand(payload);
        }

        // Resetting the count gives each game start a fresh budget of five attempts, even after
        // earlier retries were exhausted. Example: in the no-activity path, enqueueCommand has
        // just made an attempt, so this resets the count and rebinds as attempt 1, replacing that
        // attempt's timeout.
        if (!bound) {
            bindAttempts = 0;
            bindToService();
        }

        // Dart receives the runId, which also identifies the load_game envelope.
        result.success(runId);
    }
}
