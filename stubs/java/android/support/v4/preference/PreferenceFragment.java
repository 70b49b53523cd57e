/*
 * Stand-in for android.support.v4.preference.PreferenceFragment, a support-library fragment that
 * hosts a PreferenceScreen. No registry serves it, so this file gives the members the app calls:
 * addPreferencesFromResource, findPreference, getPreferenceScreen, setPreferenceScreen,
 * getPreferenceManager and getListView. The preferences are inflated by the framework's
 * PreferenceManager and shown in a ListView that the screen binds to. It extends the androidx
 * Fragment because its one user, the settings screen, shares its activity's fragment manager with
 * androidx fragments (workout options, profile edit).
 */
package android.support.v4.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A support fragment that shows a hierarchy of preferences as a list.
 */
public abstract class PreferenceFragment extends Fragment {

    /** First request code the preference manager hands to preferences that start activities. */
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(inflater.getContext());
        listView.setId(android.R.id.list);
        listView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindPreferences();
    }

    @Override
    public void onDestroyView() {
        listView = null;
        super.onDestroyView();
    }

    /**
     * The manager that inflated this fragment's preferences and gives them their shared
     * preferences.
     */
    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    /**
     * Sets the root of the shown preferences and shows it when the list already exists.
     */
    public void setPreferenceScreen(PreferenceScreen screen) {
        if (screen != preferenceScreen) {
            preferenceScreen = screen;
            bindPreferences();
        }
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    /**
     * Inflates the given XML resource and adds its preferences to the current screen, creating
     * the screen if there is none yet.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        setPreferenceScreen(preferenceManager.inflateFromResource(getActivity(), preferencesResId,
                getPreferenceScreen()));
        // The same screen object may have grown, so it is bound again.
        bindPreferences();
    }

    /**
     * Finds a preference of the current screen by its key; null when there is no screen or no
     * such preference.
     */
    public Preference findPreference(CharSequence key) {
        if (preferenceScreen == null) {
            return null;
        }
        return preferenceScreen.findPreference(key);
    }

    /**
     * The list that shows the preferences; null before the view is created.
     */
    public ListView getListView() {
        return listView;
    }

    private void bindPreferences() {
        if (listView != null && preferenceScreen != null) {
            preferenceScreen.bind(listView);
        }
    }
}
