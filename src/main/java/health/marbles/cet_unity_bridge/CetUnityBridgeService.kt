/*
 * Relays messages between a bound client's Messenger and a game engine, from a foreground service
 * that keeps the process running. Inbound register, unregister and command messages are handled on
 * the main looper. A command either launches UnityGameActivity, for load_game, or goes to
 * engineHandle; it waits in pendingQueue until attachEngine supplies an engine. Game events enter
 * through onUnityEvent and are posted to the main thread, then forwarded to the client. While no
 * service instance exists they are buffered in pendingEvents and drained when a client registers.
 */
package health.marbles.cet_unity_bridge

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.RemoteException
import android.util.Log

import androidx.core.app.NotificationCompat

import engine.EngineHandle

import org.json.JSONObject

/**
 * Process-singleton foreground service. Keeps the process alive with an ongoing
 * notification and relays Unity events to a registered client messenger.
 */
class CetUnityBridgeService : Service() {

    /**
     * Clients talk to the service only through Message objects sent to this binder, and its
     * handler runs on the main looper, so inbound messages are processed one at a time on the main
     * thread.
     */
    override fun onBind(intent: Intent): IBinder = serviceMessenger.binder

    private val serviceMessenger: Messenger = Messenger(Handler(Looper.getMainLooper(), Handler.Callback { msg ->
        when (msg.what) {
            MSG_REGISTER -> {
                // A register message with no replyTo is consumed and ignored.
                val client = msg.replyTo ?: return@Callback true
                clientMessenger = client
                Log.d(TAG, "client registered")
                // If events fired before the client bound, drain them now.
                drainPendingEvents(this@CetUnityBridgeService)
                true
            }
            MSG_UNREGISTER -> {
                // Reference identity means only the exact Messenger stored at registration can
                // unregister, so a stale client cannot evict a newer one.
                if (clientMessenger === msg.replyTo) {
                    clientMessenger = null
                    pendingQueue.clear()
                }
                true
            }
            MSG_SEND_COMMAND -> {
                // A message without a payload string is consumed and dropped.
                val payload = msg.data.getString("payload") ?: return@Callback true
                // A payload whose name is anything other than load_game, or that has no name,
                // takes the else branch. NEW_TASK is needed to start an activity from a service
                // context. SINGLE_TOP and REORDER_TO_FRONT let an existing UnityGameActivity
                // receive the intent instead of a new instance being stacked.
                if (JSONObject(payload).optString("name") == "load_game") {
                    // Service-initiated launch: the activity hands load_game to its engine.
                    startActivity(
                        Intent(this@CetUnityBridgeService, UnityGameActivity::class.java)
                            .addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            )
                            .putExtra("payload", payload)
                    )
                } else {
                    // Without an engine the command waits until UnityGameActivity attaches one.
                    val engine = engineHandle
                    // Queued commands keep arrival order; attachEngine replays them first to last.
                    if (engine != null) engine.sendCommand(payload) else pendingQueue.addLast(payload)
                }
                true
            }
            else -> {
                Log.e(TAG, "unknown inbound msg.what=${msg.what} (no-op)")
                true
            }
        }
    }))

    override fun onCreate() {
        super.onCreate()
        // Once instance is set, onUnityEvent posts events for forwarding instead of buffering
        // them.
        instance = this
        startForegroundNotification()
        Log.d(TAG, "service onCreate (pid=${Process.myPid()})")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Idempotent — multiple starts re-deliver the same notification.
        startForegroundNotification()
        // START_STICKY asks the system to recreate the service after killing it; the null intent
        // of such a restart is not read here.
        return START_STICKY
    }

    override fun onDestroy() {
        // The guard keeps a late onDestroy of an older instance from clearing a newer one.
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun startForegroundNotification() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created once; on later calls the existing channel is reused with its
        // stored settings.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Game engine",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = "Keeps the Marbles game engine alive during a therapy session."
                    setShowBadge(false)
                }
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(CONTENT_TITLE)
            .setContentText(CONTENT_TEXT)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setShowWhen(false)
            .build()
        // From API 34 the foreground type passed here must also be declared for the service in the
        // manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        /**
         * Volatile so a write made on one thread is seen by reads on another, such as onUnityEvent
         * running on the game thread.
         */
        @Volatile
        var engineHandle: EngineHandle? = null

        @Volatile
        var instance: CetUnityBridgeService? = null

        private const val TAG = "CetBridgeService"
        private const val CHANNEL_ID = "cet_unity_bridge_engine"
        private const val NOTIFICATION_ID = 50555
        private const val CONTENT_TITLE = "Marbles game engine"
        private const val CONTENT_TEXT = "Active during therapy session"

        private const val MSG_REGISTER = 1
        private const val MSG_UNREGISTER = 2
        private const val MSG_SEND_COMMAND = 3
        private const val MSG_FORWARD_EVENT = 4

        private val mainHandler = Handler(Looper.getMainLooper())
        private val pendingEvents = ArrayDeque<String>()
        /**
         * Command payloads waiting for an engine, in arrival order.
         */
        private val pendingQueue = ArrayDeque<String>()

        /** UnityGameActivity attaches its engine here; commands that waited go to it in order. */
        fun attachEngine(engine: EngineHandle) {
            engineHandle = engine
            // engineHandle is set before draining, so commands handled after attachEngine returns
            // go straight to the engine.
            while (pendingQueue.isNotEmpty()) engine.sendCommand(pendingQueue.removeFirst())
        }

        /** The game's event entry point, called from the game's own thread. */
        @JvmStatic
        fun onUnityEvent(payload: String) {
            // Reading instance once means the posted block uses this service even if instance
            // changes before it runs.
            val service = instance
            if (service == null) {
                // Drained to the client when it registers.
                synchronized(pendingEvents) { pendingEvents.addLast(payload) }
                return
            }
            // Forwarding happens on the main thread, where clientMessenger is also written.
            mainHandler.post { service.forwardEventToClient(payload) }
        }

        private fun drainPendingEvents(service: CetUnityBridgeService) {
            // Snapshot the shared queue under the lock, then forward without holding it.
            val snapshot: List<String>
            synchronized(pendingEvents) {
                snapshot = pendingEvents.toList()
                pendingEvents.clear()
            }
            // Forwarding happens outside the lock, so the game thread can keep appending events
            // while the snapshot is sent.
            if (snapshot.isEmpty()) return
            Log.d(TAG, "draining ${snapshot.size} queued Unity event(s) to client")
            for (event in snapshot) {
                service.forwardEventToClient(event)
            }
        }
    }

    private var clientMessenger: Messenger? = null

    /**
     * Events are not buffered here; with no client, or after a failed send, they are lost.
     */
    private fun forwardEventToClient(payload: String) {
        val client = clientMessenger
        if (client == null) {
            // Only the first 120 characters of the payload are logged.
            Log.w(TAG, "forwardEventToClient: no client registered — EVENT DROPPED: ${payload.take(120)}")
            return
        }
        try {
            client.send(Message.obtain(null, MSG_FORWARD_EVENT).apply {
                data = Bundle().apply { putString("payload", payload) }
            })
        } catch (e: RemoteException) {
            Log.w(TAG, "client died, dropping event", e)
            // Clearing the messenger makes later events log and drop until a client registers
            // again.
            clientMessenger = null
        }
    }
}
