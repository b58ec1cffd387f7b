/*
 * Wraps the Flutter engine's platform message handler in a dynamic proxy, so every platform call
 * is logged before it reaches the original handler. For getClipboardData, the returned text is
 * logged as well. hookClipboard reads the private platformMessageHandler field of the engine's
 * PlatformChannel by reflection and writes the proxy into it, and ClipboardInvocationHandler
 * forwards each call to the saved handler.
 */
package com.gardatro.easyaudio;

import com.lanrenor.audio.LogUtils;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class FlutterClipboardHook {

    public static void hookClipboard(io.flutter.embedding.engine.FlutterEngine flutterEngine) {

        try {
            Class<?> clsInter = Class.forName(PlatformChannel.PlatformMessageHandler.class.getName());

            Field f = PlatformChannel.class.getDeclaredField("platformMessageHandler");
            if (f == null) {
                return;
            }

            f.setAccessible(true);
            PlatformChannel channel = flutterEngine.getPlatformChannel();
            // The handler installed now becomes the proxy's delegate, so the hook wraps only what
            // the engine set up before this call.
            Object clipboard = f.get(channel);

            // If any reflective step throws, the catches below only print the trace, and the
            // engine keeps its original handler.
            f.set(channel,
                    Proxy.newProxyInstance(clsInter.getClassLoader(),
                            new Class<?>[]{clsInter},
                            new ClipboardInvocationHandler(clipboard)));


        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }


    /**
     * 获取剪贴板内容，主要就是这里的逻辑，用于 Flutter端拿去剪贴板
     */
    public static class ClipboardInvocationHandler implements InvocationHandler {

        private Object target;

        public ClipboardInvocationHandler(Object target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            LogUtils.logWarn("HookFlutterClipBordUtil", "hook -> " + method.getName());

            // Both branches forward the same call with the same arguments; this one only adds
            // logging of the returned text.
            if ("getClipboardData".equals(method.getName())) {
                final String result = (String) method.invoke(target, args);
                LogUtils.logWarn("HookFlutterClipBordUtil", "getClipboardData -> " + result);
                return result;
            } else {
                return method.invoke(target, args);
            }
        }
    }
}
