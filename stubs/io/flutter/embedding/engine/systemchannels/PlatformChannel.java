// Stand-in for Flutter's PlatformChannel (Flutter's engine is a host, not served): answers the Dart
// side's "Clipboard.getData" on "flutter/platform" through its handler, which by default reads Android's
// ClipboardManager.
package io.flutter.embedding.engine.systemchannels;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.Collections;

public class PlatformChannel {

    public interface PlatformMessageHandler {
        CharSequence getClipboardData();
    }

    private PlatformMessageHandler platformMessageHandler;

    public PlatformChannel(BinaryMessenger messenger, final Context context) {
        platformMessageHandler = new PlatformMessageHandler() {
            @Override
            public CharSequence getClipboardData() {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = clipboard.getPrimaryClip();
                if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
                    return null;
                }
                return clip.getItemAt(0).getText().toString();
            }
        };
        new MethodChannel(messenger, "flutter/platform").setMethodCallHandler((call, result) -> {
            if ("Clipboard.getData".equals(call.method)) {
                CharSequence text = platformMessageHandler.getClipboardData();
                result.success(text == null ? null : Collections.singletonMap("text", text.toString()));
            } else {
                result.notImplemented();
            }
        });
    }
}
