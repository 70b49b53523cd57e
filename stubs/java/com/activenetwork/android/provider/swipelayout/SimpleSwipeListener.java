// Stand-in for the activenetwork swipe layout's SimpleSwipeListener (com.activenetwork.android.provider.swipelayout),
// which no registry serves. It receives the served com.daimajia.swipe.SwipeLayout's callbacks and hands
// them on with the layout typed as this package's SwipeLayout.
package com.activenetwork.android.provider.swipelayout;

/**
 * A swipe listener whose callbacks all do nothing; subclasses override the ones they need.
 */
public class SimpleSwipeListener implements com.daimajia.swipe.SwipeLayout.SwipeListener {

    public void onStartOpen(SwipeLayout layout) {
    }

    public void onOpen(SwipeLayout layout) {
    }

    public void onStartClose(SwipeLayout layout) {
    }

    public void onClose(SwipeLayout layout) {
    }

    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
    }

    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
    }

    @Override
    public final void onStartOpen(com.daimajia.swipe.SwipeLayout layout) {
        onStartOpen((SwipeLayout) layout);
    }

    @Override
    public final void onOpen(com.daimajia.swipe.SwipeLayout layout) {
        onOpen((SwipeLayout) layout);
    }

    @Override
    public final void onStartClose(com.daimajia.swipe.SwipeLayout layout) {
        onStartClose((SwipeLayout) layout);
    }

    @Override
    public final void onClose(com.daimajia.swipe.SwipeLayout layout) {
        onClose((SwipeLayout) layout);
    }

    @Override
    public final void onUpdate(com.daimajia.swipe.SwipeLayout layout, int leftOffset, int topOffset) {
        onUpdate((SwipeLayout) layout, leftOffset, topOffset);
    }

    @Override
    public final void onHandRelease(com.daimajia.swipe.SwipeLayout layout, float xvel, float yvel) {
        onHandRelease((SwipeLayout) layout, xvel, yvel);
    }
}
