/*
 * Delivers each command payload to the engine as one message to a fixed object and method, through
 * UnityPlayer.UnitySendMessage.
 */
package engine

import com.unity3d.player.UnityPlayer

/**
 * Handle on the running game engine: command envelopes go to the game's bridge object.
 */
class EngineHandle {

    fun sendCommand(payload: String) {
        UnityPlayer.UnitySendMessage(BRIDGE_OBJECT, COMMAND_METHOD, payload)
    }

    companion object {
        const val BRIDGE_OBJECT = "CetUnityBridge"
        const val COMMAND_METHOD = "OnCommand"
    }
}
