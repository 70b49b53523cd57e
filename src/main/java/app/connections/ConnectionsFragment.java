/*
 * Hosts a two-page pager of connection lists and opens on the page chosen by the showFollowing
 * argument. newInstance puts that flag into the arguments, onCreate reads it back, and
 * onViewCreated builds the pager, selects the page and starts a user load. onResume checks the
 * session and sets up the activity's action bar, whose right button swaps in
 * ConnectFriendsFragment.
 */
package app.connections;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.ui.view.base.BaseFragment2;
import com.pelvivio.aps.runner.ui.widget.TabLayout;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.facebook.R;

import app.lifecycle.ViewModelProviderFactory;
import app.social.FindUsersPresenter;

public class ConnectionsFragment extends BaseFragment2 {

    private ViewPager viewPager;

    private TabLayout tabLayout;

    private boolean showFollowing = true;

    /**
     * R in this file is com.facebook.R, so the container id comes from that class while app
     * resources are written out in full. The transaction joins the back stack, so Back returns to
     * the pager.
     */
    private void showConnectFriendsFragment() {
        ConnectFriendsFragment connectFriendsFragment = ConnectFriendsFragment.newInstance();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content, connectFriendsFragment, "fragment_ConnectFriendsFragment");
        transaction.addToBackStack("fragment_ConnectFriendsFragment");
        transaction.commit();
    }



    public static ConnectionsFragment newInstance(boolean showFollowing) {
        ConnectionsFragment connectionsFragment = new ConnectionsFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("ARGS_SHOW_FOLLOWING", showFollowing);
        connectionsFragment.setArguments(bundle);
        return connectionsFragment;
    }

    // Newing objects and creating data
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built without newInstance; the field then
        // keeps its default of true, and a missing key falls back to the current value the same
        // way.
        if(getArguments() != null) {
            showFollowing = getArguments().getBoolean("ARGS_SHOW_FOLLOWING", showFollowing);
        }
    }

    // Creating UI
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.pelvivio.aps.c25k.R.layout.fragment_connections2, container, false);
        return view;
    }

    // Updating UI
    @Override
    public void onResume() {
        super.onResume();

        // Without a session the whole activity closes, and the return skips the action bar setup.
        if (RunnerAndroidApplication.getPassportSession() == null) {
            getActivity().finish();
            return;
        }

        final TransparentActionBar actionBar = getActivity()
                .findViewById(com.pelvivio.aps.c25k.R.id.transparentActionBar);
        // The action bar is looked up in the activity and may be absent, in which case no title or
        // buttons are set.
        if (actionBar != null) {
            actionBar.setTrainer(RunnerAndroidApplication.getInstance().getTrainer());
            actionBar.setCenterText(com.pelvivio.aps.c25k.R.string.connections_label);
            actionBar.showBackButton();
            actionBar.setRightButton(com.pelvivio.aps.c25k.R.drawable.ic_social_add_people,
                    view -> showConnectFriendsFragment());
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = view.findViewById(com.pelvivio.aps.c25k.R.id.view_pager);
        tabLayout = view.findViewById(com.pelvivio.aps.c25k.R.id.tab_layout);
        ConnectionsPagerAdapter adapter = new ConnectionsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // Page 0 carries the title "Following", so true selects it and false selects page 1,
        // titled "Followers".
        viewPager.setCurrentItem(showFollowing ? 0 : 1);
        // Both pages show the screen's one list of connections: load it.
        ViewModelProviderFactory.of(this).get(FindUsersPresenter.class).loadUsers();
    }

    private static class ConnectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Caches the two page fragments by position; its length of 2 is also the page count that
         * getCount reports.
         */
        private ConnectionListFragment[] fragments = new ConnectionListFragment[2];

        private String[] titles = {"Following", "Followers"};

        ConnectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Position 1 is filled by newFollowingFragment and every other position, here only 0,
            // by newFollowersFragment; a slot is built once and the same instance is returned on
            // later calls.
            if (fragments[position] == null) {
                if (position == 1) {
                    fragments[position] = ConnectionListFragment.newFollowingFragment();
                } else {
                    fragments[position] = ConnectionListFragment.newFollowersFragment();
                }
            }
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
