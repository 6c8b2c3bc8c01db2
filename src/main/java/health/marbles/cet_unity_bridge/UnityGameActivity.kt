/*
 * Every launch or new intent goes through handleLaunch, which applies its orientation, title and
 * payload extras, and the activity's own EngineHandle is registered with CetUnityBridgeService
 * from onCreate until onDestroy.
 */
package health.marbles.cet_unity_bridge

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle

import engine.EngineHandle

/**
 * Hosts the game engine in the :unityplayer process and hands it the commands it is launched with.
 */
class UnityGameActivity : Activity() {

    private val engine = EngineHandle()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launch payload goes first, so load_game precedes the commands that waited.
        handleLaunch(intent)
        CetUnityBridgeService.attachEngine(engine)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent instead of the first launch's.
        setIntent(intent)
        handleLaunch(intent)
    }

    override fun onDestroy() {
        // Cleared only if still this activity's engine, so a newer one is not detached.
        if (CetUnityBridgeService.engineHandle === engine) CetUnityBridgeService.engineHandle = null
        super.onDestroy()
    }

    private fun handleLaunch(intent: Intent) {
        // Only "portrait" and "landscape" change orientation; a missing or other value, such as
        // "sideways", keeps the current one.
        when (intent.getStringExtra("cet.orientation")) {
            "portrait" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "landscape" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        intent.getStringExtra("cet.displayName")?.let { title = it }
        // Each intent's payload goes to the engine directly, not through the service.
        intent.getStringExtra("payload")?.let { engine.sendCommand(it) }
    }
}
