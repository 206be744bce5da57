/*
 * Queues send, save and dispatch as tasks on one daemon thread, so they run one at a time in call
 * order. save persists through performSave and also keeps the item in memory, and the next
 * dispatch hands those items over as one batch. Task exceptions and submissions after shutdown are
 * logged and dropped.
 */
package com.solvoria.android.sdk.common.dispatch;

import com.solvoria.android.sdk.common.util.AmLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * データの送信・保存・一括送信を1本のワーカースレッドで順に実行します。
 *
 * @param <T> 扱うデータの型
 */
public abstract class AbstractDispatcher<T> {

    private static final String TAG = AbstractDispatcher.class.getSimpleName();

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG);
            // A daemon thread does not keep the process alive while tasks are still queued.
            thread.setDaemon(true);
            return thread;
        }
    });

    /** save() されて、まだ dispatch() に渡していないデータ */
    private final List<T> mSaved = new ArrayList<T>();

    protected AbstractDispatcher() {
    }

    /** データを送信します。 */
    public void send(final T data) {
        execute(new Runnable() {
            @Override
            public void run() {
                performSend(data);
            }
        });
    }

    /** データを保存のみします。次の dispatch() で送信されます。 */
    public void save(final T data) {
        execute(new Runnable() {
            @Override
            public void run() {
                performSave(data);
                // The list is touched only on the worker thread, so it needs no lock; if
                // performSave throws, the item is not added.
                mSaved.add(data);
            }
        });
    }

    /** 溜まっているデータを送信します。 */
    public void dispatch() {
        execute(new Runnable() {
            @Override
            public void run() {
                // Copying and clearing before performDispatch empties the list even if
                // performDispatch throws, so those items are not handed over again; with nothing
                // saved, an empty list is still passed.
                List<T> items = new ArrayList<T>(mSaved);
                mSaved.clear();
                performDispatch(items);
            }
        });
    }

    /** ワーカースレッドを終了します。受付済みの処理は実行されます。 */
    public void shutdown() {
        mExecutor.shutdown();
    }

    private void execute(final Runnable task) {
        try {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        AmLog.d(TAG, "dispatch task failure.", e);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            AmLog.d(TAG, "dispatcher is shut down.", e);
        }
    }

    protected abstract void performSend(T data);

    protected abstract void performSave(T data);

    protected abstract void performDispatch(List<T> items);
}
