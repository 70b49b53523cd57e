/*
 * Builds wheel item views whose only content is text from the subclass's getItemText. getItem
 * reuses or creates a view from the configured layout, finds where the text goes, and fills it in.
 * Both the layout and the text id are optional and default to 0.
 */
package wheeladapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvivio.aps.runner.ui.widget.wheel.WheelViewAdapter;

/**
 * Wheel adapter whose items are text. Each item is inflated from the item layout, and its text is
 * put in the TextView with the item text id (or in the item itself when it is a TextView).
 */
public abstract class BaseWheelTextAdapter implements WheelViewAdapter {
    protected final Context context;
    /**
     * 0 means no layout resource, and getItem falls back to a bare TextView.
     */
    private int itemLayout = 0;
    private int itemTextId = 0;

    protected BaseWheelTextAdapter(Context context) {
        this.context = context;
    }

    public void setItemLayout(int itemLayout) {
        this.itemLayout = itemLayout;
    }

    public void setItemTextId(int itemTextId) {
        this.itemTextId = itemTextId;
    }

    /**
     * The text shown for the item at index.
     */
    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // convertView is reused as it is, so it is expected to come from the same item layout.
            view = itemLayout != 0
                    ? LayoutInflater.from(context).inflate(itemLayout, parent, false)
                    : new TextView(context);
        }
        // With no text id, or when the id is not found in the view, the item view itself is used
        // if it is a TextView. Otherwise the item is returned with no text set.
        View textView = itemTextId != 0 ? view.findViewById(itemTextId) : null;
        if (textView == null && view instanceof TextView) {
            textView = view;
        }
        if (textView instanceof TextView) {
            ((TextView) textView).setText(getItemText(index));
        }
        return view;
    }
}
