package com.peldero.gxmtv;

import android.app.Application;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the X5 web environment through QbSdk at process start and lets other code defer work
 * until that finishes. runWhenInitialized runs a task at once if setup is done, or queues it
 * otherwise. When onViewInitFinished fires, notifyInitialized sets the flag, runs each queued task
 * once and clears the queue, whether or not setup succeeded. Both methods synchronize on the
 * application, so a task cannot be queued between the flag being set and the queue being cleared.
 */
public class GxmApplication extends Application {

    private static final String TAG = "GxmApplication";

    private final List<Runnable> initListeners = new CopyOnWriteArrayList<>();

    private volatile boolean initialized;

    @Override
    public void onCreate() {
        super.onCreate();
        initX5();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public synchronized void runWhenInitialized(Runnable task) {
        if (initialized) {
            task.run();
            return;
        }
        initListeners.add(task);
    }

    private synchronized void notifyInitialized() {
        initialized = true;
        for (Runnable task : initListeners) {
            // An exception in one task is logged and does not stop the remaining tasks from
            // running.
            try {
                task.run();
            } catch (Exception e) {
                Log.e(TAG, "初始化回调执行失败", e);
            }
        }
        initListeners.clear();
    }

    private void initX5() {
        QbSdk.initX5Environment(getApplicationContext(), new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean isSuccess) {
                Log.d(TAG, "X5 内核初始化完成: " + isSuccess);
                notifyInitialized();
            }

            @Override
            public void onCoreInitFinished() {

            }
        });
    }
}
