/*
 * An overlay menu offering share, repeat and delete actions; show builds the panel and fades it
 * in, and renderContent wires each button to the listener.
 */
package com.pelvivio.aps.runner.ui.view.log.details;

import android.app.Activity;
import android.view.View;

import com.pelvivio.aps.c25k.R;

import app.overlay.OverlayPanel;
import app.overlay.Placement;

public class LogMoreDialog extends OverlayPanel<Void> {

	private LogMoreDialog.ActionListener listener;

	public LogMoreDialog(Activity activity, int parentId, Placement placement, LogMoreDialog.ActionListener actionListener) {
		super(activity, parentId, R.layout.dialog_show_log_more, R.id.view_action_dismiss, placement, null);
		listener = actionListener;
	}

	@Override
	public void renderContent(Void content) {
		// Does nothing once the activity reference is cleared.
		if (activityRef.get() == null) {
			return;
		}

		// The base render runs first, then the buttons, looked up in the activity, get click
		// handlers; a missing button is skipped.
		super.renderContent(null);

		View view = activityRef.get().findViewById(R.id.view_action_share);
		if (view != null) {
			view.setOnClickListener(v -> listener.onShare());
		}

		view = activityRef.get().findViewById(R.id.view_action_repeat);
		if (view != null) {
			view.setOnClickListener(v -> listener.onRepeat());
		}

		view = activityRef.get().findViewById(R.id.view_action_delete);
		if (view != null) {
			view.setOnClickListener(v -> listener.onDelete());
		}

		// Tapping the panel's container closes it.
		View container = activityRef.get().findViewById(containerId);
		container.setOnClickListener(v -> dismiss());
	}

    /**
     * Returns the panel so the caller can later check isHidden and dismiss it.
     */
    public static OverlayPanel show(Activity activity, int parentId, Placement placement, ActionListener listener) {
        OverlayPanel panel = new LogMoreDialog(activity, parentId, placement, listener);
        panel.fadeIn();

        return panel;
    }

	public interface ActionListener {
		void onShare();

		void onDelete();

		void onRepeat();
	}
}
