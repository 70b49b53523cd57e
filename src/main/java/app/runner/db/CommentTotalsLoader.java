/*
 * Runs a raw SQL string through LocalDataCleaner.executeRawQuery on a background thread and keeps
 * the resulting cursor. It closes a cursor when a newer one replaces it, when a load is canceled,
 * or on reset. It also registers a content observer on each loaded cursor, so a change
 * notification triggers a fresh load.
 */
package app.runner.db;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

public class CommentTotalsLoader extends AsyncTaskLoader<Cursor> {
    /**
     * This is the last delivered cursor, and the loader owns it.
     */
    Cursor cursor;
    /**
     * Registered on every loaded cursor, so a change notification forces a reload.
     */
    final Loader<Cursor>.ForceLoadContentObserver observer = new ForceLoadContentObserver();
    String sql;

    public CommentTotalsLoader(Context context, String query) {
        super(context);
        sql = query;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        Cursor previousCursor = this.cursor;
        this.cursor = cursor;
        if (isStarted()) {
            super.deliverResult(cursor);
        }
        // The old cursor is closed only after the new one is delivered, and never when both are
        // the same object.
        if (previousCursor != null && previousCursor != cursor && !previousCursor.isClosed()) {
            previousCursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            this.cursor.close();
        }
        this.cursor = null;
    }

    @Override
    protected void onStartLoading() {
        if (this.cursor != null) {
            deliverResult(this.cursor);
        }
        // Reloads when content changed while stopped, or when nothing is cached yet.
        if (takeContentChanged() || this.cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = LocalDataCleaner.executeRawQuery(this.sql);
        if (cursor != null) {
            try {
                // getCount makes the query run here on the background thread; on failure the
                // cursor is closed and the exception is rethrown.
                cursor.getCount();
                cursor.registerContentObserver(this.observer);
            } catch (RuntimeException exception) {
                cursor.close();
                throw exception;
            }
        }
        return cursor;
    }
}
