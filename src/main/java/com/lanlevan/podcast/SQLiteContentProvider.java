/*
 * Abstract ContentProvider base holding a per-thread transaction flag.
 */
package com.lanlevan.podcast;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
