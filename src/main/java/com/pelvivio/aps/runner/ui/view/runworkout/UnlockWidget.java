/*
 * Implements a slide-to-unlock control. A thumb button is dragged sideways within the widget, the
 * UnlockListener fires when the thumb is released at either end of its travel, and the thumb then
 * animates back to its layout position. Travel is limited by the width from onLayout minus a fixed
 * 120 dp thumb, and the side indicators brighten while a drag is in progress.
 */
package com.pelvivio.aps.runner.ui.view.runworkout;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.utils.ScreenUtils;

public class UnlockWidget extends RelativeLayout {

    private View unlockButton;
    private View leftIndicator;
    private View rightIndicator;

    /**
     * On ACTION_DOWN this records the distance from the finger's raw X to the thumb's left edge;
     * moves subtract it so the thumb does not jump under the finger.
     */
    float touchOffsetX;
    private ViewPropertyAnimator slideAnimator;
    private UnlockListener unlockListener;
    /**
     * Both values stay 0 until the first layout, and handleDrag ignores touches until then.
     */
    private int trackWidth;
    private int thumbWidth;

    public UnlockWidget(Context context) {
        this(context, null);
    }

    public UnlockWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UnlockWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.widget_run_workout_unlock, this);

        this.unlockButton = findViewById(R.id.btn_unlock_action);

        // Every touch on the thumb goes through onUnlockTouch, which updates the indicators before
        // handling the drag.
        unlockButton.setOnTouchListener((view, motionEvent) -> onUnlockTouch(view, motionEvent));

        final Trainer trainer = RunnerAndroidApplication.getInstance().getTrainer();

        // The trainer must be set after unlockButton is found, because setTrainer sets its
        // background.
        setTrainer(trainer);

        leftIndicator = findViewById(R.id.iv_indicator_left);
        rightIndicator = findViewById(R.id.iv_indicator_right);

        // The indicators rest at half opacity, and onUnlockTouch raises them to full during down
        // and move events.
        leftIndicator.setAlpha(0.5f);
        rightIndicator.setAlpha(0.5f);

        //noinspection deprecation
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    //noinspection deprecation
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * With trackWidth 1000 and thumbWidth 360, a move clamps newX into 0..640. On release, an X of
     * exactly 640 or 0 fires the listener, then the thumb snaps back.
     */
    private void handleDrag(View v, MotionEvent event) {
        if (0 == trackWidth || 0 == thumbWidth) {
            return;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchOffsetX = event.getRawX() - v.getLeft();
            v.setPressed(true);

            // A snap-back still running from the last release is cancelled, so the new drag
            // controls the thumb's X.
            if (null != slideAnimator) {
                slideAnimator.cancel();
            }
        } else if (MotionEvent.ACTION_MOVE == event.getAction()) {
            int newX = (int) (event.getRawX() - touchOffsetX);

            if (newX > trackWidth - thumbWidth) {
                newX = trackWidth - thumbWidth;
            } else if (newX < 0) {
                newX = 0;
            }

            v.setX(newX);
        } else if (MotionEvent.ACTION_UP == event.getAction()) {
            v.setPressed(false);
            int vx = (int) v.getX();

            if (vx == trackWidth - thumbWidth || vx == 0) {
                if (null != unlockListener) {
                    unlockListener.onUnlocked();
                }
            }

            snapBack(v);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Takes the right edge passed to onLayout as the track width; the thumb width is fixed at
        // 120 dp whatever the button's measured size.
        trackWidth = right;
        thumbWidth = ScreenUtils.dpToPx(120);
    }

    /**
     * Looks up a drawable by a name built from the trainer id; getIdentifier returns 0 when no
     * drawable has that name.
     */
    public void setTrainer(final Trainer trainer) {
        final String imageName = String.format("btn_unlock_selector_%s", trainer.getTrainerId());

        final int resId = getContext().getResources().getIdentifier(imageName, "drawable", getContext().getPackageName());

        unlockButton.setBackgroundResource(resId);
    }

    public void setUnlockListener(UnlockListener listener) {
        this.unlockListener = listener;
    }

    /**
     * The event is always consumed, so the thumb receives the whole gesture; the indicators are
     * full only for down and move events.
     */
    private boolean onUnlockTouch(View view, MotionEvent motionEvent) {
        boolean isDragging = motionEvent.getAction() == MotionEvent.ACTION_DOWN || (MotionEvent.ACTION_MOVE == motionEvent.getAction() && MotionEvent.ACTION_OUTSIDE != motionEvent.getAction());

        leftIndicator.setAlpha(isDragging ? 1 : 0.5f);
        rightIndicator.setAlpha(isDragging ? 1 : 0.5f);

        handleDrag(view, motionEvent);
        return true;
    }

    /**
     * The animator is kept so the next ACTION_DOWN can cancel it; it moves the thumb back to its
     * layout left over 300 ms.
     */
    private void snapBack(View view) {
        slideAnimator = view.animate().x(view.getLeft()).setDuration(300);
        slideAnimator.start();
    }

    public interface UnlockListener {

        void onUnlocked();
    }
}
