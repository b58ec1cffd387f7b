// Stand-in for Flutter's PlatformChannel (Flutter's engine is a host, not served): answers the Dart
// side's "Clipboard.getData" and "Clipboard.setData" ({"text": ...}) on "flutter/platform" through its
// handler, which by default reads and sets Android's ClipboardManager.
package io.flutter.embedding.engine.systemchannels;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;

import java.util.Collections;

public class PlatformChannel {

    public interface PlatformMessageHandler {
        CharSequence getClipboardData();

        void setClipboardData(String text);
    }

    private PlatformMessageHandler platformMessageHandler;

    public PlatformChannel(BinaryMessenger messenger, Context context) {
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        platformMessageHandler = new PlatformMessageHandler() {
            @Override
            public CharSequence getClipboardData() {
                ClipData clip = clipboard.getPrimaryClip();
                if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
                    return null;
                }
                return clip.getItemAt(0).getText().toString();
            }

            @Override
            public void setClipboardData(String text) {
                clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
            }
        };
        // Unlike Flutter's PlatformChannel, this stub answers only the two clipboard methods, and
        // every other method is answered not implemented. It also ignores getData's format
        // argument and fills in its own ClipboardManager handler.
        new MethodChannel(messenger, "flutter/platform").setMethodCallHandler((call, result) -> {
            if ("Clipboard.getData".equals(call.method)) {
                CharSequence text = platformMessageHandler.getClipboardData();
                result.success(text == null ? null : Collections.singletonMap("text", text.toString()));
            } else if ("Clipboard.setData".equals(call.method)) {
                platformMessageHandler.setClipboardData(((JSONObject) call.arguments).optString("text"));
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }
}
