// Stand-in for Flutter's FlutterEngine (the engine is a host, not served): its Dart executor and platform channel.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.systemchannels.PlatformChannel;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformChannel platformChannel;

    public FlutterEngine(Context context) {
        platformChannel = new PlatformChannel(dartExecutor.getBinaryMessenger(), context);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformChannel getPlatformChannel() {
        return platformChannel;
    }
}
