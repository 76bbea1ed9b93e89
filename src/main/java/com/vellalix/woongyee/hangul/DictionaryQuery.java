/*
 * Hands the results of content-resolver queries to a QueryCallback, so callers need no subclass.
 * The inherited startQuery runs the query on a worker thread. onQueryComplete then forwards the
 * token, cookie and cursor unchanged on the thread that built this object.
 */
package com.vellalix.woongyee.hangul;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;

/**
 * Runs the user dictionary query off the main thread and hands the cursor to the callback on the
 * thread that created this handler.
 */
public class DictionaryQuery extends AsyncQueryHandler {

    public interface QueryCallback {
        void onQueryComplete(int token, Object cookie, Cursor cursor);
    }

    private final QueryCallback callback;

    public DictionaryQuery(Context context, QueryCallback callback) {
        super(context.getContentResolver());
        this.callback = callback;
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // The callback is never null-checked, so the constructor must be given one.
        callback.onQueryComplete(token, cookie, cursor);
    }
}
