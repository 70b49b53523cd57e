/*
 * Static shortcuts that build a ViewModelProvider for an owner. Each call makes a new provider
 * object, but providers for the same owner hand back the same stored view-models.
 */
package app.lifecycle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

/**
 * Gives the ViewModelProvider of a fragment or an activity, which keeps view-models across
 * configuration changes for that owner.
 */
public final class ViewModelProviderFactory {

    private ViewModelProviderFactory() {
    }

    /**
     * The provider of the fragment's activity: the fragments of one screen share its view-models
     * (the connection pages, the find-friends page and the container that resets them).
     */
    public static ViewModelProvider of(Fragment fragment) {
        // requireActivity throws IllegalStateException when the fragment is not attached, so call
        // this only while it is.
        return new ViewModelProvider(fragment.requireActivity());
    }

    public static ViewModelProvider of(FragmentActivity activity) {
        return new ViewModelProvider(activity);
    }
}
