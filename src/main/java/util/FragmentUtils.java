/*
 * Wraps the support FragmentManager of a FragmentActivity for the passport screens. managerOf is
 * the single gate: with any other activity, or null, the methods do nothing or return 0, except
 * that popBackStack still finishes a non-null activity. replaceFragment names both the transaction
 * and its back stack entry with tagOf. That shared tag is what later lets addChildFragment find a
 * screen and pop back to it.
 */
package util;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelvivio.passport.fragments.AbsPassportFragment;

/**
 * Back stack and fragment transactions used by the passport screens. Each screen shown goes onto
 * the back stack under its tag (a passport fragment's getFragmentName()), so screens can be found
 * again by tag and the host can step back through them.
 */
public final class FragmentUtils {

    private FragmentUtils() {
    }

    private static FragmentManager managerOf(Activity activity) {
        if (activity instanceof FragmentActivity) {
            return ((FragmentActivity) activity).getSupportFragmentManager();
        }
        return null;
    }

    /**
     * @return number of entries on the activity's back stack, 0 without a fragment activity
     */
    public static int getBackStackCount(Activity activity) {
        FragmentManager manager = managerOf(activity);
        return manager == null ? 0 : manager.getBackStackEntryCount();
    }

    /**
     * Pops the top back stack entry, or finishes the activity when only one screen is left.
     */
    public static void popBackStack(Activity activity) {
        FragmentManager manager = managerOf(activity);
        // Requires more than one entry, so the first screen is never popped, which would leave the
        // container empty. With one entry, none, or no support manager, the activity is finished
        // instead.
        if (manager != null && manager.getBackStackEntryCount() > 1) {
            manager.popBackStack();
        } else if (activity != null) {
            activity.finish();
        }
    }

    private static String tagOf(Fragment fragment) {
        if (fragment instanceof AbsPassportFragment) {
            return ((AbsPassportFragment) fragment).getFragmentName();
        }
        // Other fragments fall back to their simple class name, so two instances of one class
        // share a tag.
        return fragment.getClass().getSimpleName();
    }

    /**
     * Replaces the content of {@code containerId} with {@code fragment} and puts the change on
     * the back stack under the fragment's tag.
     */
    public static void replaceFragment(Activity activity, int containerId, Fragment fragment) {
        FragmentManager manager = managerOf(activity);
        if (manager == null) {
            return;
        }
        String tag = tagOf(fragment);
        // commit schedules the transaction rather than running it now, so the new fragment is not
        // in place until the main thread processes it.
        manager.beginTransaction()
                .replace(containerId, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * Brings {@code child}, a screen found again by its tag, back in place of {@code parent}: an
     * earlier screen on the back stack is returned to by popping the entries above it; one the
     * manager no longer holds is shown in parent's container.
     */
    public static void addChildFragment(Fragment parent, Fragment child) {
        FragmentManager manager = managerOf(parent.getActivity());
        // Bringing back the parent itself, or having no support manager, changes nothing.
        if (manager == null || child == parent) {
            return;
        }
        String tag = tagOf(child);
        // Flag 0 pops the entries above the most recent entry with this tag and keeps that entry,
        // so with stack A, B, C and child A the stack becomes A. The identity check makes sure the
        // fragment found by tag is this very child. If it is not, or nothing was popped, the child
        // is shown anew below.
        if (manager.findFragmentByTag(tag) == child && manager.popBackStackImmediate(tag, 0)) {
            return;
        }
        // Takes the container id from the parent view's own parent, so the child is shown only
        // when the parent's view sits directly inside its container; otherwise nothing happens.
        if (parent.getView() != null && parent.getView().getParent() instanceof android.view.View) {
            int containerId = ((android.view.View) parent.getView().getParent()).getId();
            replaceFragment(parent.getActivity(), containerId, child);
        }
    }
}
