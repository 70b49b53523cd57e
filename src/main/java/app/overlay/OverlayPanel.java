/*
 * Abstract overlay that inflates a layout into a container view of an Activity, places it by a
 * Placement, and fades the container in and out. The constructor posts renderContent to the
 * handler, so content is built on a later turn of the looper; fadeIn posts to the same handler and
 * so runs after that render when called after construction. dismiss fades out and then
 * clearContainer empties and hides the container and calls onHidden, while subclasses hook
 * onContentReady and onHidden. The Activity is held weakly and most methods return early once it
 * has been collected.
 */
package app.overlay;

import android.animation.Animator;
import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

public abstract class OverlayPanel<T> {
  private final Placement placement;
  /**
   * Weak so the panel does not keep a finished Activity alive; setActivity swaps in a new one, for
   * example after recreation.
   */
  protected WeakReference<Activity> activityRef;
  private Handler handler;
  private boolean hidden;
  protected int containerId;
  private int closeButtonId;
  private int layoutResId;

  public OverlayPanel(Activity activity, int containerId,
                      int layoutResId, int closeButtonResId,
                      Placement placement, final T data) {
    this.activityRef = new WeakReference<>(activity);
    this.containerId = containerId;
    this.closeButtonId = closeButtonResId;
    this.layoutResId = layoutResId;
    this.placement = placement;
    // A Handler built without a looper binds to the calling thread's looper, so the panel must be
    // constructed on a looper thread, normally the main thread.
    this.handler = new Handler();
    handler.post(new Runnable() {
      @Override public void run() {
        renderContent(data);
      }
    });
    // The panel counts as hidden even though content is rendered; only fadeIn clears the flag.
    hidden = true;
  }

  private void clearContainer() {
    // Set before the Activity check so isHidden reports true even when the Activity is gone.
    hidden = true;
    if (activityRef.get() == null) {
      return;
    }
    ViewGroup container = activityRef.get().findViewById(containerId);
    container.removeAllViews();
    container.setVisibility(View.GONE);
    onHidden();
  }


  public void renderContent(T data) {
    if (activityRef.get() == null) {
      return;
    }

    ViewGroup container = activityRef.get().findViewById(containerId);
    // Removing old children first makes repeated calls replace the content instead of stacking
    // views.
    container.removeAllViews();
    // Passing the container as parent without attaching makes the inflater generate layout params
    // from the container; the rules branch casts those to RelativeLayout params.
    View v = LayoutInflater.from(activityRef.get()).inflate(layoutResId, container, false);
    RelativeLayout.LayoutParams params;

    // Dispatches on the type tag, then resolve returns the same object with the matching static
    // type; any other Placement type throws.
    if (placement.getType() == FixedPlacement.TYPE) {
      FixedPlacement fixedPlacement = placement.resolve();
      params = new RelativeLayout.LayoutParams(fixedPlacement.getWidth(), fixedPlacement.getHeight());
      params.setMargins(0, fixedPlacement.getMarginTop(), 0, 0);
      // Fixed size, centred horizontally, pushed down by the top margin and with no other margins.
      params.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
    } else if (placement.getType() == RulesPlacement.TYPE) {
      params = (RelativeLayout.LayoutParams) v.getLayoutParams();
      RulesPlacement rulesPlacement = placement.resolve();
      if (rulesPlacement.getRules() != null) {
        for (Integer rule : rulesPlacement.getRules()) {
          // A value of 1 switches on verb rules such as ALIGN_PARENT_TOP that take no anchor view.
          params.addRule(rule, 1);
        }
      }
      params.setMargins(0, rulesPlacement.getMarginTop(), 0, 0);
    } else {
      throw new RuntimeException("Not implemented yet.");
    }

    v.setLayoutParams(params);
    container.addView(v);
    // The close button is looked up in the whole Activity, not only in the inflated view; if none
    // is found, nothing is wired and only dismiss closes the panel.
    View closeButton = activityRef.get().findViewById(closeButtonId);
    if (closeButton != null) {
      closeButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          dismiss();
        }
      });
    }
    onContentReady(v);
  }

  public boolean isHidden() {
    return hidden;
  }

  public void fadeIn() {
    // Cleared before the Activity check, so the panel counts as shown even if no animation runs.
    hidden = false;
    if (activityRef.get() == null) {
      return;
    }
    handler.post(new Runnable() {
      @Override public void run() {
        ViewGroup container = activityRef.get().findViewById(containerId);
        container.setAlpha(0f);
        container.setVisibility(View.VISIBLE);
        // Alpha runs from 0 to 1 over 400 ms, with a Playlist built from this panel and the
        // container as the animation listener.
        container.animate().alpha(1f).setDuration(400).setListener(new Playlist(OverlayPanel.this, container)).start();
      }
    });
  }

  protected Activity getActivity() {
    if (activityRef.get() == null) {
      return null;
    }
    return activityRef.get();
  }

  public void setActivity(Activity activity) {
    this.activityRef = new WeakReference<>(activity);
  }

  public void dismiss() {
    if (activityRef.get() == null) {
      return;
    }
    ViewGroup container = activityRef.get().findViewById(containerId);
    // Fades to 0 over 400 ms; both end and cancel clear the container, so an interrupted fade
    // still leaves it emptied and GONE.
    container.animate().alpha(0f).setDuration(400).setListener(new Animator.AnimatorListener() {

      @Override public void onAnimationStart(Animator animation) {
      }

      @Override public void onAnimationEnd(Animator animation) {
        clearContainer();
      }

      @Override public void onAnimationCancel(Animator animation) {
        clearContainer();
      }

      @Override public void onAnimationRepeat(Animator animation) {
      }
    }).start();
  }

  /**
   * Called with the inflated view after it is added and the close button wired; does nothing by
   * default.
   */
  public void onContentReady(View containerView) {
  }

  /**
   * Called after the container is emptied and hidden; skipped when the Activity has been
   * collected.
   */
  public void onHidden() {
  }


}
