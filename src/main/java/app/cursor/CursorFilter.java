/*
 * Bridges Android's Filter to a client that owns a cursor. performFiltering asks the client for a
 * cursor matching the constraint and wraps it with its row count. publishResults then hands that
 * cursor back to the client to swap in. All cursor access goes through the callback interface, so
 * the filter keeps no cursor of its own.
 */
package app.cursor;

import android.database.Cursor;
import android.widget.Filter;

class CursorFilter extends Filter {
    CursorFilterCallback callback;

    interface CursorFilterCallback {

        CharSequence convertToString(Cursor cursor);

        Cursor runQuery(CharSequence constraint);

        Cursor getCursor();

        void changeCursor(Cursor cursor);
    }

    CursorFilter(CursorFilterCallback client) {
        callback = client;
    }

    public CharSequence convertResultToString(Object resultValue) {
        return callback.convertToString((Cursor) resultValue);
    }

    /**
     * Android's Filter runs this off the main thread, so runQuery may do blocking database work. A
     * null cursor is reported as zero results rather than as an error.
     */
    protected FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor = callback.runQuery(constraint);
        FilterResults results = new FilterResults();
        if (null != cursor) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    protected void publishResults(CharSequence constraint,
            FilterResults results) {
        Cursor oldCursor = callback.getCursor();

        // A null result leaves the client's current cursor in place. A query that returns the very
        // cursor already held causes no swap.
        if (results.values != null && results.values != oldCursor) {
            callback.changeCursor((Cursor) results.values);
        }
    }
}
