/*
 * Manages the plugin's bind lifecycle. On connect, it cancels the pending bind timeout and stores
 * the service messenger. It then links the death watcher, registers the plugin's reply messenger
 * with a what=1 message, and flushes commands that were buffered while unbound. On disconnect, it
 * only clears the bound flag and the messenger, and leaves the binding registered.
 */
package unity.bridge;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

/** Bridge-service connection used when binding to {@code CetUnityBridgeService}. */
public final class BridgeServiceConnection implements ServiceConnection {
    public final UnityBridgePlugin plugin;

    public BridgeServiceConnection(UnityBridgePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(binder, "binder");
        Log.d("CetUnityBridgePlugin", "service connected");
        // Removing the timeout first stops the kind-2 DelayedAction from retrying or reporting
        // failure for a bind that has now succeeded.
        DelayedAction timeout = plugin.pendingTimeout;
        if (timeout != null) {
            plugin.handler.removeCallbacks(timeout);
        }
        plugin.pendingTimeout = null;
        // The messenger and bound flag must be set before the flush below, since sendPayload drops
        // any payload while serviceMessenger is null.
        plugin.serviceMessenger = new Messenger(binder);
        plugin.bound = true;

        try {
            binder.linkToDeath(plugin.deathRecipient, 0);
        } catch (RemoteException e) {
            Log.w("CetUnityBridgePlugin", "linkToDeath failed", e);
        }

        try {
            Messenger messenger = plugin.serviceMessenger;
            if (messenger != null) {
                // Register this side's messenger so the service can reply.
                Message msg = Message.obtain();
                msg.what = 1;
                msg.replyTo = plugin.clientMessenger;
                messenger.send(msg);
            }
        } catch (RemoteException e) {
            Log.w("CetUnityBridgePlugin", "register client failed", e);
        }

        // Locks the same list enqueueCommand adds to and sends entries in insertion order. The
        // list is cleared only after the loop, so an entry whose send failed (sendPayload logs and
        // swallows RemoteException) is discarded rather than retried.
        synchronized (plugin.pendingCommands) {
            Iterator<String> iterator = plugin.pendingCommands.iterator();
            while (iterator.hasNext()) {
                plugin.sendPayload(iterator.next());
            }
            plugin.pendingCommands.clear();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        Intrinsics.checkNotNullParameter(name, "name");
        Log.w("CetUnityBridgePlugin", "service disconnected");
        // Unlike binderDied, no crash is reported and nothing is unbound here.
        plugin.bound = false;
        plugin.serviceMessenger = null;
    }
}
