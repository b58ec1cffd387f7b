/*
 * Connects native code to the Flutter engine: NativeBridge is initialized with this activity and
 * its content resolver, then the clipboard hook is attached.
 */
package com.gardatro.easyaudio

import com.lanrenor.NativeBridge
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        NativeBridge.getInstance().initialize(this, flutterEngine, contentResolver)
        FlutterClipboardHook.hookClipboard(flutterEngine)
    }
}
