/*
 * Holds the expanded flag and a component id hint for a view that implements Expandable. It saves
 * and restores both through a Bundle under fixed keys. On restore, if expanded, it asks a
 * CoordinatorLayout parent to update views that depend on this one.
 */
package ui.expand;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public final class ExpandableHelper {

	private final View view;
	private boolean expanded = false;
	private int expandedComponentIdHint = 0;

	public ExpandableHelper(Expandable view) {
		// The Expandable passed in must also be a View, or this cast throws ClassCastException.
		this.view = (View) view;
	}

	private void notifyCoordinator() {
		// Only the direct parent is checked; a CoordinatorLayout further up is not notified.
		ViewParent parent = view.getParent();

		if (parent instanceof CoordinatorLayout) {
			CoordinatorLayout coordinator = (CoordinatorLayout) parent;
			coordinator.dispatchDependentViewsChanged(view);
		}
	}

	public void restoreState(Bundle bundle) {
		// Missing keys restore as collapsed and a hint of 0.
		expanded = bundle.getBoolean("expanded", false);
		expandedComponentIdHint = bundle.getInt("expandedComponentIdHint", 0);

		// Only an expanded restore notifies the coordinator; a collapsed one changes state
		// silently.
		if (expanded) {
			notifyCoordinator();
		}
	}

	public boolean isExpanded() {
		return expanded;
	}

	public Bundle saveState() {
		Bundle bundle = new Bundle();
		// These keys must match the ones read in restoreState.
		bundle.putBoolean("expanded", expanded);
		bundle.putInt("expandedComponentIdHint", expandedComponentIdHint);
		return bundle;
	}

	public void setExpandedComponentIdHint(int expandedComponentIdHint) {
		this.expandedComponentIdHint = expandedComponentIdHint;
	}

	public int getExpandedComponentIdHint() {
		return expandedComponentIdHint;
	}
}
