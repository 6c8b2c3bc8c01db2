// Stand-in for Flutter's embedding, which no registry here serves. The host (a test, the example)
// implements it: it gets each call that the plugin makes on Flutter, and each channel's handler.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** A call from the plugin to Flutter on the named channel. */
    void send(String channel, MethodCall call);

    /** Sets, or with null clears, the handler of Flutter's calls on the named channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
