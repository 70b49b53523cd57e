/*
 * Cursor adapter that builds row views by inflating a fixed layout resource and leaves data
 * binding to subclasses. The constructor records the layout for both normal and drop-down rows and
 * fetches the inflater once. newView and newDropDownView then reuse that inflater for every row.
 */
package app.cursor;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;

public abstract class ResourceCursorAdapter extends CursorAdapter {
    private int layoutResource;
    private int dropDownLayoutResource;
    private LayoutInflater inflater;

    @Deprecated
    public ResourceCursorAdapter(Context context, int layout, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        // Normal and drop-down rows share one layout, because the only constructor sets both
        // fields from the same argument.
        this.layoutResource = this.dropDownLayoutResource = layout;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * @see CursorAdapter#newView(Context, Cursor, ViewGroup)
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing false returns the new row instead of attaching it to parent. The parent is still
        // used to resolve layout params, and the adapter's list view attaches the row itself.
        return inflater.inflate(layoutResource, parent, false);
    }

    /**
     * @see CursorAdapter#newDropDownView(Context, Cursor, ViewGroup)
     */
    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(dropDownLayoutResource, parent, false);
    }
}
