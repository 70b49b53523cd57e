/*
 * Immutable pair of a fragment name and the lifecycle step it entered, built only through the
 * static factory because the constructor is private.
 */
package com.pelvivio.passport.event;

/**
 * Lifecycle step of a passport fragment, reported to a host activity that implements
 * ActivePassport.LifecycleListener. The tag is the fragment's name (getFragmentName()).
 */
public class PassportLifecycleEvent {

    /**
     * The constants are spelled exactly like the fragment callbacks, so name() gives text such as
     * onResume; there is no value for onDestroy.
     */
    public enum Lifecycle {
        onCreate, onStart, onResume, onPause, onStop
    }

    private final String tag;
    private final Lifecycle lifecycle;

    private PassportLifecycleEvent(String tag, Lifecycle lifecycle) {
        this.tag = tag;
        this.lifecycle = lifecycle;
    }

    /**
     * Builds the event for the fragment named {@code tag} entering {@code lifecycle}.
     */
    public static PassportLifecycleEvent FragmentLifecycleEvent(String tag, Lifecycle lifecycle) {
        return new PassportLifecycleEvent(tag, lifecycle);
    }

    public String getTag() {
        return tag;
    }

    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    public String toString() {
        return "PassportLifecycleEvent{tag='" + tag + "', lifecycle=" + lifecycle + "}";
    }
}
