/*
 * Detects the soft keyboard opening and closing by watching a view's height after each global
 * layout pass, which works only when the window resizes for the keyboard. The constructor picks
 * the watched view and registers a LayoutChangeListener. That listener compares each new height
 * with the first height it saw and reports shown or hidden to the KeyboardListener. Activity, view
 * and listener are held by WeakReference, so the watcher does not keep them alive; detachListener
 * unregisters the layout listener.
 */
package com.pelvivio.aps.runner.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

/**
 * Notifies about appearance and hiding of soft keyboard
 */
public class KeyboardWatcher {

    /**
     * A value of 0 or below makes attachListener watch android.R.id.content instead.
     */
    int viewId = 0;

    public interface KeyboardListener {
        void onKeyboardShown(int keyboardSize);
        void onKeyboardHidden();
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    private class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * lastHeight is set once, on the first layout pass, and then stays as the baseline height
         * without the keyboard.
         */
        int lastHeight;
        boolean hasLaidOut;
        /**
         * hasLaidOut and keyboardShown make each transition report once: after the first
         * comparison, a callback fires only when the state flips.
         */
        boolean keyboardShown;

        @Override
        public void onGlobalLayout() {
            int layoutHeight = rootView.get().getHeight();

            if (lastHeight == 0) {
                lastHeight = rootView.get().getHeight();
                return;
            }

            // Any height below the baseline counts as shown, and the reported size is the
            // difference: a baseline of 1800 px and a current height of 1000 px reports 800.
            if (lastHeight > layoutHeight) {
                if (listener.get() != null && (!hasLaidOut || !keyboardShown)) {
                    keyboardShown = true;
                    listener.get().onKeyboardShown(lastHeight - rootView.get().getHeight());
                }
            } else {
                if (!hasLaidOut || keyboardShown) {
                    keyboardShown = false;
                    // The hidden callback is posted to the view's message queue, so it runs after
                    // this layout pass finishes.
                    rootView.get().post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener.get() != null) {
                                listener.get().onKeyboardHidden();
                            }
                        }
                    });
                }
            }

            hasLaidOut = true;
        }
    }

    private WeakReference<Activity> activity;
    private WeakReference<KeyboardListener> listener;
    private WeakReference<View> rootView;

    /**
     * The layout listener is registered during construction, so setKeyboardListener needs to be
     * called before a later layout pass reads the listener field.
     */
    public KeyboardWatcher(Activity activity, int parentViewId) {
        viewId = parentViewId;
        this.activity = new WeakReference<>(activity);
        attachListener();
    }

    private void attachListener() {
        if (!isAdjustResizeSet()) {
            // Throws when adjustResize is missing from the window's soft input mode, because
            // without it the watched view never shrinks.
            throw new IllegalArgumentException(String.format("Activity %s should have windowSoftInputMode=\"adjustResize\"" +
                    "to make KeyboardWatcher working. You can set it in AndroidManifest.xml", activity.get().getClass().getSimpleName()));
        }

        layoutListener = new LayoutChangeListener();

        if (viewId > 0) {
            rootView = new WeakReference<>(activity.get().findViewById(viewId));
        }
        else
        {
            rootView = new WeakReference<>(activity.get().findViewById(android.R.id.content));
        }

        rootView.get().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private boolean isAdjustResizeSet() {
        // Tests the adjustResize bit alone, so other soft input flags do not affect the check.
        return (activity.get().getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) ==
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    public void setKeyboardListener(KeyboardListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    public void detachListener() {
        if (rootView.get() != null) {
            // removeOnGlobalLayoutListener exists only from JELLY_BEAN on; older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                rootView.get().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            } else {
                rootView.get().getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
        }
    }

}
