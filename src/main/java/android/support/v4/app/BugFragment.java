/*
 * Routes activity results back to the nested child fragment that asked for them. When a fragment
 * whose parent is a BugFragment starts an activity for result, it records the request code and its
 * own hash code in the parent, then hands the start to the parent. When the result comes back to
 * the parent, onActivityResult looks up that hash among its child fragments and delivers the
 * result there. If nothing was recorded or no child matches, the normal fragment handling runs.
 */
package android.support.v4.app;

import android.content.Intent;
import android.util.SparseIntArray;

import java.util.Iterator;
import java.util.List;

public class BugFragment extends android.support.v4.app.Fragment {

    // request code -> hash code of the child fragment that started the request
    private final SparseIntArray childByRequestCode = new SparseIntArray();

    public void recordChildRequest(int requestCode, int childHash) {
        childByRequestCode.put(requestCode, childHash);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Only the direct parent records this child. If the parent itself has a BugFragment
        // parent, the parent's own startActivityForResult records the parent one level up, so a
        // result passes down the chain one level at a time.
        if (getParentFragment() instanceof BugFragment) {
            ((BugFragment) getParentFragment()).recordChildRequest(requestCode, hashCode());
            getParentFragment().startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!dispatchResultToChild(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected boolean dispatchResultToChild(int requestCode, int resultCode, Intent data) {
        // SparseIntArray.get returns 0 for a missing key, so 0 here means no child recorded this
        // request code.
        int key = childByRequestCode.get(requestCode);
        if (key == 0) {
            return false;
        }
        // The entry is dropped before the search, so a request code is dispatched at most once,
        // even when no matching child is found.
        childByRequestCode.delete(requestCode);
        List<Fragment> children = getChildFragmentManager().getFragments();
        if (children != null) {
            for (Fragment child : children) {
                // Children are matched by hash code only, and the first child with that hash
                // receives the result.
                if (child.hashCode() == key) {
                    child.onActivityResult(requestCode, resultCode, data);
                    return true;
                }
            }
        }
        return false;
    }
}
