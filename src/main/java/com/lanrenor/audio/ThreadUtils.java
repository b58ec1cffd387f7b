/*
 * Gives callers three ways off the current thread: a lazily built pool of three workers for
 * background work, a main-looper Handler for posting back to the UI thread, and one started
 * "soundEffect" HandlerThread with its Handler. Once created, each lives for the process, and the
 * synchronized getters build the pool and the sound thread only once.
 */
package com.lanrenor.audio;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程工具类
 */
public class ThreadUtils {

    /**
     * Holding the handler in a nested class defers building it until the first main-thread call,
     * by the class-initialisation rule.
     */
    private static class MainHandlerHolder {

        private static Handler mainHandler = new Handler(Looper.getMainLooper());
    }

    private static ExecutorService executor;
    private static HandlerThread soundThread;
    private static Handler soundHandler;

    /**
     * 异步执行任务
     */
    public static synchronized void execute(Runnable r) {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(3);
        }
        executor.execute(r);
    }

    private static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Only removes pending posts on the main handler, as queued by runOnMainThread, runDelayed or
     * runAtFront; a task already run inline or handed to the pool is not affected.
     */
    public static void cancel(Runnable r) {
        MainHandlerHolder.mainHandler.removeCallbacks(r);
    }

    /**
     * 主线程执行
     */
    public static void runOnMainThread(Runnable r) {
        if (isMainThread()) {
            r.run();
        } else {
            MainHandlerHolder.mainHandler.post(r);
        }
    }

    public static void runDelayed(Runnable r, long delayMS) {
        MainHandlerHolder.mainHandler.postDelayed(r, delayMS);
    }

    public static void runAtFront(Runnable r) {
        if (isMainThread()) {
            r.run();
        } else {
            MainHandlerHolder.mainHandler.postAtFrontOfQueue(r);
        }
    }

    public static synchronized Handler getSoundHandler() {
        if (soundThread == null) {
            soundThread = new HandlerThread("soundEffect", -1);
            soundThread.start();
        }
        if (soundHandler == null) {
            soundHandler = new Handler(soundThread.getLooper()) {
                @Override
                public void dispatchMessage(Message msg) {
                    super.dispatchMessage(msg);
                }

                @Override
                public String getMessageName(Message message) {
                    return super.getMessageName(message);
                }

                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                }
            };
        }
        return soundHandler;
    }

}
