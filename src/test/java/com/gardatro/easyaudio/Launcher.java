package com.gardatro.easyaudio;

import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The run command: starts the app in its host, Robolectric, then plays the Dart side from a file of
 * calls, one a line: the method name, then the "msg" JSON; for torch_inference also the file whose
 * bytes go as "meldata". A method with a dot ("Clipboard.getData") goes to Flutter's platform channel;
 * "wait MS" only lets MS of time pass. It prints each reply ("->", waiting 30 s at most) and each call
 * that native code pushes to Flutter ("<-"), waiting for those until 2 s pass without one (10 s at most).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostMedia.FileExtractor.class)
public class Launcher {

    public static void main(String[] args) {
        System.setProperty("launcher.calls", args[0]);
        System.setProperty("launcher.music", args.length > 1 ? args[1] : ".");
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(new File(System.getProperty("launcher.calls")).toPath(), StandardCharsets.UTF_8);
        DartSide dart = new DartSide(new File(System.getProperty("launcher.music")));
        long[] lastPush = {System.currentTimeMillis()};
        dart.onPush = call -> {
            lastPush[0] = System.currentTimeMillis();
            System.out.println("<- " + call.method + " " + call.arguments);
        };
        System.out.println("started " + dart.activity.getClass().getName());
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 2);
            String method = parts[0];
            String rest = parts.length > 1 ? parts[1].trim() : "{}";
            if (method.equals("wait")) {
                DartSide.idle(Long.parseLong(rest));
                continue;
            }
            DartSide.Reply reply;
            if (method.contains(".")) {
                reply = dart.send("flutter/platform", new MethodCall(method, "text/plain"), 10000);
            } else {
                Map<String, Object> args = new HashMap<>();
                int end = rest.lastIndexOf('}') + 1;
                args.put("msg", rest.substring(0, end));
                if (end < rest.length()) {
                    args.put("meldata", Files.readAllBytes(new File(rest.substring(end).trim()).toPath()));
                }
                reply = dart.send(DartSide.CHANNEL, new MethodCall(method, args), 30000);
            }
            System.out.println("-> " + method + " " + (!reply.done ? "(no reply)" : reply.error != null ? "error " + reply.error : reply.value));
            long start = System.currentTimeMillis();
            lastPush[0] = start;
            DartSide.waitFor(() -> System.currentTimeMillis() - lastPush[0] > 2000 || System.currentTimeMillis() - start > 10000, 60000);
        }
    }
}
