/*
 * Declares an abstract ContentProvider base that holds a private per-thread Boolean flag.
 */
package com.mivorio.dev137436.app343878;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
