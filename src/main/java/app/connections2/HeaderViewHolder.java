/*
 * Binds a section header row that has a title, an optional message and a top divider line. The
 * divider shows only for the top header.
 */
package app.connections2;

import android.view.View;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;

class HeaderViewHolder extends BaseViewHolder {
    private TextView titleView;
    private TextView messageView;
    private View topLine;

    HeaderViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.tv_header_title);
        messageView = itemView.findViewById(R.id.tv_header_message);
        topLine = itemView.findViewById(R.id.view_top_line);
    }

    public void bindHeader(boolean isTop, String title) {
        titleView.setText(title);
        messageView.setVisibility(View.GONE);
        topLine.setVisibility(isTop ? View.VISIBLE : View.GONE);
    }

    /**
     * res is a string resource id, and passing it to setText(int) resolves it.
     */
    public void bindHeaderWithMessage(boolean isTop, String title, int res) {
        titleView.setText(title);
        messageView.setText(res);
        messageView.setVisibility(View.VISIBLE);
        topLine.setVisibility(isTop ? View.VISIBLE : View.GONE);
    }

    @Override
    int getViewType() {
        return 1;
    }
}
