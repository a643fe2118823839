/*
 * Abstract content provider base holding one Boolean flag that each thread sees separately.
 */
package com.solvovel.weymouthNT;

import android.content.ContentProvider;

/**
 * SQLite ContentProvider base class.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inBatch = new ThreadLocal<Boolean>();

}
