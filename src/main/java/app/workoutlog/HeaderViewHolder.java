/*
 * Shows a section header reading "Free Runs" or "Week n", and sets its flag background from a
 * drawable that the trainer resolves by name.
 */
package app.workoutlog;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.presenter.WorkoutHistoryPresenter.ListItem;

import java.util.Locale;

class HeaderViewHolder extends RecyclerView.ViewHolder {
    private TextView titleView;
    private View flagView;

    public HeaderViewHolder(View itemView) {
        super(itemView);

        this.titleView = itemView.findViewById(R.id.tv_header);
        this.flagView = itemView.findViewById(R.id.view_header_flag);
    }

    public void bind(ListItem item) {
        if (item.isFreeRun()) {
            this.titleView.setText("Free Runs");
        } else {
            int weekNumber = item.getWeekNumber();
            this.titleView.setText(String.format(Locale.US, "Week %d", weekNumber));
        }

        // The flag drawable is looked up through the trainer by resource name on every bind, not
        // from a compiled resource id.
        int id = RunnerAndroidApplication.getInstance().getTrainer().getResourceId("drawable/shape_log_list_header_flag");
        this.flagView.setBackgroundResource(id);
    }
}
