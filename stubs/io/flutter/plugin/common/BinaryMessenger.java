// Stand-in for Flutter's BinaryMessenger (Flutter's embedding is a host, not served). It carries method
// calls instead of bytes: the Dart side sends a call to the handler that native code registered for a
// channel name, and sees each call that native code invokes on Flutter through its own handler.
package io.flutter.plugin.common;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {

    /** What the Dart side does with a call from native code; the channel name comes first. */
    public interface DartReceiver {
        void receive(String channel, MethodCall call, MethodChannel.Result result);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private volatile DartReceiver dart;

    void setNativeHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void sendToDart(String channel, MethodCall call, MethodChannel.Result result) {
        DartReceiver receiver = dart;
        if (receiver != null) {
            receiver.receive(channel, call, result);
        }
    }

    public void setDartReceiver(DartReceiver receiver) {
        dart = receiver;
    }

    /**
     * A call from the Dart side; with no handler for the channel it is not implemented. As in Flutter, a
     * handler's RuntimeException is answered as error "error" with its message, any other exception
     * with an empty reply (not implemented).
     */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, reply);
        } catch (RuntimeException e) {
            Log.e("MethodChannel#" + channel, "Failed to handle method call", e);
            reply.error("error", e.getMessage(), null);
        } catch (Exception e) {
            Log.e("DartMessenger", "Uncaught exception in binary message listener", e);
            reply.notImplemented();
        }
    }
}
