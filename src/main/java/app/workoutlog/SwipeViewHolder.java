/*
 * Base holder for swipeable log rows. It tracks whether a gesture is in progress or the row is
 * open, and combines those flags with the shared SwipeItemManager to decide whether a tap counts
 * as a click. Root taps go to onClick, which subclasses override after calling canClick. Enabling
 * swipe adds a swipe listener, and disabling it removes the stored one. bindDeleteClick closes the
 * row and then forwards to the DeleteListener.
 */
package app.workoutlog;

import android.view.View;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.presenter.WorkoutHistoryPresenter.ListItem;
import com.activenetwork.android.provider.swipelayout.SimpleSwipeListener;
import com.activenetwork.android.provider.swipelayout.SwipeLayout;

import app.ui.list.BindingHolder;

import swipe.SwipeItemManager;

import app.workoutlog.WorkoutLogAdapter.DeleteListener;

abstract class SwipeViewHolder<VO extends ListItem> extends BindingHolder<VO> implements SwipeLayout.SwipeGestureListener {
    private View rootView;
    SwipeLayout swipeLayout;
    private View removeButton;
    private SwipeLayout.SwipeListener swipeListener = null;
    private SwipeItemManager selector;
    /**
     * True between gesture start and 100 ms after gesture end.
     */
    private boolean swipeActive = false;
    /**
     * True while the row is open, and until 100 ms after it closes.
     */
    private boolean swipeOpen;
    private DeleteListener deleteListener;

    public SwipeViewHolder(View view, int viewType, int screenWidth, SwipeItemManager selector, DeleteListener deleteListener) {
        super(view, viewType);

        this.swipeLayout = view.findViewById(R.id.swipe_layout);
        swipeLayout.setSwipeGestureListener(this);
        this.removeButton = view.findViewById(R.id.text_view_remove);
        this.rootView = view.findViewById(R.id.view_root);
        this.selector = selector;
        this.deleteListener = deleteListener;

        swipeActive = false;
        swipeOpen = false;

        // The lambda dispatches to the subclass's onClick override.
        rootView.setOnClickListener(v -> onClick());
    }

    private void setupSwipe() {
        // The remove button is revealed from the right edge, underneath the row.
        this.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, this.removeButton);

        SimpleSwipeListener listener = new SimpleSwipeListener() {
            @Override
            public void onUpdate(SwipeLayout swipeLayout, int edgeSwiped, int swikeType) {
                super.onUpdate(swipeLayout, edgeSwiped, swikeType);
                // Forwards the swipe update so subclasses can react, as RunViewHolder does with
                // its arrow fade.
                SwipeViewHolder.this.onSwipeProgress(swipeLayout, edgeSwiped, swikeType);
            }

            @Override
            public void onClose(SwipeLayout layout) {
                // The flag is cleared late, so canClick keeps rejecting taps for 100 ms after the
                // row closes.
                layout.postDelayed(() -> {
                    swipeOpen = false;
                }, 100);
            }

            @Override
            public void onOpen(SwipeLayout layout) {
                swipeOpen = true;
            }
        };
        this.swipeListener = listener;
        this.swipeLayout.addSwipeListener(listener);


    }

    boolean canClick() {
        if (swipeActive || swipeOpen) {
            return false;
        }

        // A tap while any row is open only closes the open rows and is consumed.
        if (this.selector.hasOpenItems()) {
            this.selector.closeAllItems();
            return false;
        }

        return true;
    }

    public void onClick() {
        if (!canClick()) return;


    }

    public abstract boolean isSwipeable();

    void refreshSwipeState() {
        // Derives the open state from the manager's open-position list, using this holder's
        // current adapter position.
        this.swipeOpen = this.selector.getOpenItems().indexOf(getAdapterPosition()) > 0;
    }

    protected void onSwipeProgress(SwipeLayout swipeLayout, int edgeSwiped, int swikeType) {

    }

    void bindDeleteClick(int weekNumber, int index, boolean freeRun) {
        // The ids are captured at bind time, while the adapter position is read when the click
        // happens.
        this.removeButton.setOnClickListener(view -> {
            selector.closeItem(getAdapterPosition());

            if (deleteListener != null) {
                deleteListener.onDelete(weekNumber, index, freeRun);
            }
        });
    }

    void setSwipeEnabled(boolean enable) {
        this.swipeLayout.setRightSwipeEnabled(enable);
        if (enable) {
            setupSwipe();
        } else if (this.swipeListener != null) {
            // unregister the callback
            this.swipeLayout.removeSwipeListener(this.swipeListener);
            this.swipeListener = null;
        }
    }

    @Override
    public void onGestureEnd(View view) {
        // As with closing, the gesture flag lingers 100 ms so the release does not count as a tap.
        view.postDelayed(() -> {
            swipeActive = false;
        }, 100);
    }

    @Override
    public void onGestureStart(View view) {
        swipeActive = true;
    }
}
