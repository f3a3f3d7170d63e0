/*
 * Runs Runnables either on one shared background HandlerThread or on the main thread, with an
 * optional delay. Both handlers are created once at class load; the worker thread is started in
 * the static block before its Looper is read, since getLooper returns null for a thread that was
 * never started. Tasks on the worker run one at a time in the order they become due.
 */
package com.galvanix.livekit.tools;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

/**
 * 子线程，主线程的单独的线程处理工具
 */
public class ThreadHandler {

    private static final String TAG = ThreadHandler.class.getName();

    private static final HandlerThread HANDLER_THREAD = new HandlerThread(ThreadHandler.class.getName(), Process.THREAD_PRIORITY_BACKGROUND);
    private static final Handler UI_WORKER_HANDLER = new Handler(Looper.getMainLooper());
    private static final Handler WORKER_HANDLER;

    static {
        HANDLER_THREAD.start();
        WORKER_HANDLER = new Handler(HANDLER_THREAD.getLooper());
    }


    private ThreadHandler() {

    }

    /**
     * 调用子线程执行runnable的run方法
     *
     * @param r 待执行的runnable
     */
    public static void post(Runnable r) {
        postRunnable(WORKER_HANDLER, r, 0);
    }

    /**
     * 调用子线程延时执行runnable的run方法
     *
     * @param r 待执行的runnable
     */
    public static void post(Runnable r, long delayed) {
        postRunnable(WORKER_HANDLER, r, delayed);
    }

    /**
     * 调用主线程执行runnable的run方法
     *
     * @param r 待执行的runnable
     */
    public static void postMainThread(Runnable r) {
        postRunnable(UI_WORKER_HANDLER, r, 0);
    }

    /**
     * 调用主线程延时执行runnable的run方法
     *
     * @param r 待执行的runnable
     */
    public static void postMainThread(Runnable r, long delayed) {
        postRunnable(UI_WORKER_HANDLER, r, delayed);
    }

    /**
     * 使用指定Handler对象执行runnable的run方法
     *
     * @param handler 指定的Handler对象
     * @param r       待执行的runnable
     */
    private static void postRunnable(Handler handler, Runnable r, long delayed) {
        //当外界多次调用此方法执行同一个任时，可以保证上次提交的任务未真正执行的情况下，移除之前提交的
        handler.removeCallbacks(r);
        // Removal matches by Runnable identity, so a fresh lambda on every call is never
        // de-duplicated; a delay of zero or less posts immediately.
        if (delayed > 0) {
            handler.postDelayed(r, delayed);
        } else {
            handler.post(r);
        }
    }
}
