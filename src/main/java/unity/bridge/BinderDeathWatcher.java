/*
 * Reacts to the death of the bound service's binder by marking the plugin unbound, dropping its
 * service messenger, and posting a kind-0 DelayedAction to the main looper, which reports the
 * crash to Flutter.
 */
package unity.bridge;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/** Binder death recipient that notifies the plugin when the service process dies. */
public final class BinderDeathWatcher implements IBinder.DeathRecipient {
    public final UnityBridgePlugin plugin;

    public BinderDeathWatcher(UnityBridgePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void binderDied() {
        Log.w("CetUnityBridgePlugin", ":unityplayer service binder died");
        plugin.bound = false;
        plugin.serviceMessenger = null;
        new Handler(Looper.getMainLooper()).post(new DelayedAction(plugin, 0));
    }
}
