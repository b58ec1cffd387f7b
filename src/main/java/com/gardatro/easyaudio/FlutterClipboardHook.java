package com.gardatro.easyaudio;

import com.lanrenor.audio.LogUtils;

import io.flutter.embedding.engine.k.i_2;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class FlutterClipboardHook {

    public static void hookClipboard(io.flutter.embedding.engine.b_2 flutterEngine) {

        try {
            Class<?> clsInter = Class.forName(i_2.h_2.class.getName());

            Field f = i_2.class.getDeclaredField("b");
            if (f == null) {
                return;
            }

            f.setAccessible(true);
            i_2 channel = flutterEngine.s();
            Object clipboard = f.get(channel);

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
