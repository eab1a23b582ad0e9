/*
 * Deletes a set of paths on a new background thread, one thread per execute call, then posts a
 * single result to the callback on the main thread. The result is false if any delete failed, and
 * an empty path list reports true.
 */
package com.lanlevan.podcast;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes files on a thread of its own and reports on the main thread. It does not use
 * AsyncTask's shared serial queue, where a page's long-running task would hold it back.
 */
public class FileDeleter {
    public interface DeleteCallback {
        /** True when every file was deleted. */
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    public void execute(final String... paths) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean deleted = true;
                for (String path : paths) {
                    // The compound &= still evaluates delete(), so every path is tried even after
                    // one has failed.
                    deleted &= new File(path).delete();
                }
                final boolean success = deleted;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(success);
                    }
                });
            }
        }, "FileDeleter").start();
    }
}
