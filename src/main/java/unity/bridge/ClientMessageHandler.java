/*
 * Runs on the looper given to it and turns each forwarded-event message into an onUnityEvent call
 * on the plugin's channel, whose argument is the message's "payload" string, or null when that key
 * is absent.
 */
package unity.bridge;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

/** Handler behind the plugin's clientMessenger: relays the service's events to Flutter. */
public final class ClientMessageHandler extends Handler {
    public final int kind;
    public final UnityBridgePlugin plugin;

    public ClientMessageHandler(UnityBridgePlugin plugin, Looper looper, int kind) {
        super(looper);
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public final void handleMessage(Message msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        // Only the service's MSG_FORWARD_EVENT (4) is handled; other messages are ignored.
        if (msg.what != 4) return;
        MethodChannel channel = plugin.channel;
        // An unset channel throws UninitializedPropertyAccessException here, as reading an unset
        // lateinit property would.
        if (channel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("channel");
            throw null;
        }
        channel.invokeMethod("onUnityEvent", msg.getData().getString("payload"), null);
    }
}
