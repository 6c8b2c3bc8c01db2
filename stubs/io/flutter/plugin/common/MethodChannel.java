// Stand-in for Flutter's embedding, which no registry here serves: only what this plugin calls.
// Calls and the handler go to the BinaryMessenger, which the host implements.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    /** Hands the call to Flutter; this stand-in gets no answer back, so callback is unused. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        // Arguments pass unencoded here; Flutter's channel encodes them with its codec, which
        // rejects types it cannot encode.
        messenger.send(name, new MethodCall(method, arguments));
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
