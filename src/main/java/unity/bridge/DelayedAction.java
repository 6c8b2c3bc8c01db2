/*
 * Runs one of three deferred plugin actions, chosen by kind: 0 reports a crash of the :unityplayer
 * process to Flutter, 1 unbinds from the service, and any other value acts as the bind timeout.
 * The timeout retries binding until five attempts have been made, then reports the failure over
 * the method channel instead. Instances are posted to main-looper handlers by BinderDeathWatcher
 * and UnityBridgePlugin.
 */
package unity.bridge;

import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

/** Standalone {@link Runnable} for handler posts in {@link UnityBridgePlugin}. */
public final class DelayedAction implements Runnable {
    public final int kind;
    public final UnityBridgePlugin plugin;

    public DelayedAction(UnityBridgePlugin plugin, int kind) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MethodChannel channel = plugin.channel;
                if (channel == null) {
                    // channel is set in onAttachedToEngine, so running before that throws.
                    Intrinsics.throwUninitializedPropertyAccessException("channel");
                    throw null;
                }
                channel.invokeMethod(
                        "onUnityCrashed",
                        MapsKt.mapOf(
                                new Pair("processName", ":unityplayer"),
                                new Pair("timestamp", System.currentTimeMillis())),
                        null);
                break;
            case 1:
                plugin.unbindFromService();
                break;
            default:
                // The fired timeout is no longer pending; if the connection arrived in the
                // meantime, nothing more is done.
                plugin.pendingTimeout = null;
                if (!plugin.bound) {
                    // Example: with bindAttempts at 4, the retry makes it 5 and posts a new
                    // timeout. If that one also fires unbound, the count is 5, the failure is
                    // reported, and no sixth attempt starts from here.
                    if (plugin.bindAttempts >= 5) {
                        Log.e(
                                "CetUnityBridgePlugin",
                                "service bind FAILED after " + plugin.bindAttempts
                                        + " attempts — events will queue in the service"
                                        + " until a later bind succeeds");
                        MethodChannel channel2 = plugin.channel;
                        if (channel2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("channel");
                            throw null;
                        }
                        channel2.invokeMethod(
                                "onBridgeBindFailed",
                                MapsKt.mapOf(
                                        new Pair("attempts", plugin.bindAttempts),
                                        new Pair("timestamp", System.currentTimeMillis())),
                                null);
                    } else {
                        Log.w(
                                "CetUnityBridgePlugin",
                                "service not connected 3000ms after attempt " + plugin.bindAttempts + " — retrying");
                        plugin.bindToService();
                    }
                }
                break;
        }
    }
}
