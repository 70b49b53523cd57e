/*
 * Drives the screen for finding people to follow. It offers a search box backed by the search
 * presenter, plus entry points to address-book contacts, Facebook friends, and text or email
 * invites. onCreate obtains the presenters and observes the search state, and each update reaches
 * showSearchResults or showSearchError. onViewCreated builds the ConnectFriendsView helper, wires
 * its buttons, themes the icons and shows the one-time contacts banner. onActivityCreated then
 * attaches the search box listener to that helper. The helper is dropped in onDestroyView, which
 * is why most callbacks check it for null before touching the UI.
 */
package app.connections;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.config.UserSession;
import com.pelvivio.aps.runner.exception.RunnerException;
import com.pelvivio.aps.runner.model.data.AppStaticContent;
import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.ui.view.account.UserProfileEditFragment;
import com.pelvivio.aps.runner.ui.view.base.BackPressListener;
import com.pelvivio.aps.runner.ui.view.base.BaseFragment2;
import com.pelvivio.aps.runner.ui.view.community.FeedProfileActivity;
import com.pelvivio.aps.runner.ui.widget.BottomOptionsDialog;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.pelvivio.aps.runner.utils.BitmapHelper;
import com.pelvivio.aps.runner.utils.InviteHelper;
import com.pelvivio.runner.pojo.MobileUser;
import com.activenetwork.android.provider.SearchBox;
import com.facebook.R;
import com.flurry.android.FlurryAgent;

import app.lifecycle.LiveDataObserver;
import app.lifecycle.ViewModelProviderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.connections2.BaseConnectionsAdapter;
import app.connections2.ConnectionsAdapter;
import app.content.PermissionHelper;
import app.content.StaticContentStore;
import app.social.FindUsersPresenter;
import app.social.UserSearchPresenter;

/**
 * Fragment allowing users to search for users to follow and view accompanying buttons for facebook and
 * contacts access.
 */
public class ConnectFriendsFragment extends BaseFragment2 implements BackPressListener, BaseConnectionsAdapter.UserActionListener {

    /**
     * Holds the query and the search state; onResume reads the query back from it, so a query it
     * still holds can be put back into a recreated view.
     */
    private UserSearchPresenter searchViewModel;
    private FindUsersPresenter contactsViewModel;

    /**
     * Built in onViewCreated and set to null in onDestroyView; null means there is no view, and
     * the UI updates below are skipped then.
     */
    private ConnectFriendsView friendsView;
    private ConnectionsAdapter adapter;

    /**
     * Loaded once in onCreate; the adapter and the own-profile check in onFollowClick both use
     * this reference.
     */
    private CurrentUser currentUser;
    /**
     * The bottom sheet and the alert view live in the host activity's layout, not in this
     * fragment's view, so onViewCreated looks them up through the activity.
     */
    private BottomOptionsDialog optionsDialog;

    private View alertView;

    private boolean hasContactsPermission() {
        return PermissionHelper.hasContactsPermission(getActivity());
    }

    /**
     * Opens the contacts list when READ_CONTACTS is held and otherwise asks for it; after a grant,
     * onRequestPermissionsResult calls back here so the list opens then.
     */
    private void openContacts() {
        if (hasContactsPermission()) {
            // The transaction is committed only while the fragment is resumed, and a call at any
            // other stage does nothing; committing after the state has been saved would throw.
            if (isResumed()) {
                ContactsFragment contactsFragment = ContactsFragment.newInstance();

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.content, contactsFragment, "fragment_ContactFragment");
                // Putting the transaction on the back stack means Back pops the contacts list and
                // returns to this search screen.
                transaction.addToBackStack("fragment_ContactFragment");
                transaction.commit();
            }
        } else {
            // The rationale dialog appears only when the platform reports one should be shown,
            // typically after an earlier denial; OK then requests the permission, while Not now
            // leaves everything unchanged.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(com.pelvivio.aps.c25k.R.string.permission_dialog_contacts_title)
                        .setMessage(getString(com.pelvivio.aps.c25k.R.string.permission_dialog_contacts_message,
                                getString(com.pelvivio.aps.c25k.R.string.app_name)))
                        .setPositiveButton(com.pelvivio.aps.c25k.R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                requestContactsPermission();
                            }
                        })
                        .setNegativeButton(com.pelvivio.aps.c25k.R.string.permission_dialog_not_now, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .create()
                        .show();
            } else {
                requestContactsPermission();
            }
        }
    }

    private void openEditProfile() {
        showFragment(new UserProfileEditFragment(), "editProfile");
    }


    /**
     * Replaces the content container with the Facebook friends list under a fixed tag and
     * back-stack name, so Back returns here.
     */
    private void openFacebookFriends() {

        FacebookFriendsFragment facebookFriendsFragment = FacebookFriendsFragment.newInstance();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content, facebookFriendsFragment, "fragment_FacebookFriendsFragment");
        transaction.addToBackStack("fragment_FacebookFriendsFragment");
        transaction.commit();
    }

    /**
     * Builds an sms: view intent that carries the invite text, then checks whether any activity
     * can handle it before launching anything.
     */
    private void inviteByText() {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
        sendIntent.putExtra("sms_body", getString(com.pelvivio.aps.c25k.R.string.buddies_invite_msg));

        PackageManager packageManager = getActivity().getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // With no matching SMS handler, an explanatory dialog is shown instead of a launch that
        // would fail; its OK button only dismisses it.
        if (activities == null || activities.size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(com.pelvivio.aps.c25k.R.string.buddies_invite_no_text_intent_msg))
                    .setTitle(getResources().getString(com.pelvivio.aps.c25k.R.string.buddies_invite_no_text_intent_title))
                    .setPositiveButton(getResources().getString(android.R.string.ok), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // The BUDDY_INVITED event, tagged source=text, is logged before the chooser opens, so
            // it counts opened choosers rather than messages actually sent.
            Map<String, String> params = new HashMap<>();
            params.put("source", "text");
            FlurryAgent.logEvent("BUDDY_INVITED", params);
            startActivity(Intent.createChooser(sendIntent, getResources().getString(com.pelvivio.aps.c25k.R.string.buddies_invite_via_title)));
        }
    }

    public static ConnectFriendsFragment newInstance() {
        return new ConnectFriendsFragment();
    }

    private void requestContactsPermission() {
        PermissionHelper.requestContactsPermission(this);
    }

    /**
     * Shows the contacts banner at most once for the stored preferences. The flag is written as
     * soon as the banner appears, so the banner won't return even if the user never taps it.
     */
    private void showContactsAlert() {
        SharedPreferences preferences = getActivity().getSharedPreferences("CONNECT_CONTACTS_ALERT", Context.MODE_PRIVATE);
        boolean alertShown = preferences.getBoolean("PREFERENCE_CONNECT_CONTACTS_ALERT_SHOW", false);
        if (!alertShown) {
            alertView.setVisibility(View.VISIBLE);
            // Tapping anywhere on the banner hides it; the address-book link also opens contacts,
            // and the not-now link only hides it.
            alertView.setOnClickListener(v -> alertView.setVisibility(View.GONE));
            alertView.findViewById(com.pelvivio.aps.c25k.R.id.textViewAlertAddressBook).setOnClickListener(v -> {
                openContacts();
                alertView.setVisibility(View.GONE);
            });
            alertView.findViewById(com.pelvivio.aps.c25k.R.id.textViewAlertNotNew).setOnClickListener(v -> alertView.setVisibility(View.GONE));
            preferences.edit().putBoolean("PREFERENCE_CONNECT_CONTACTS_ALERT_SHOW", true).apply();
        }
    }

    /**
     * Returns the network state and shows a no-connection alert when offline; onFollowClick uses
     * it to skip the unfollow request while offline.
     */
    boolean checkConnected() {
        boolean connected = RunnerAndroidApplication.isNetworkConnected();
        if (!connected) {
            showAlert(com.pelvivio.aps.c25k.R.string.buddies_dialog_no_connect_title,
                    com.pelvivio.aps.c25k.R.string.buddies_dialog_no_connect_message);
        }
        return connected;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        friendsView.getSearchBox().getEditText()
                .setHint(this.getLocalizedString(com.pelvivio.aps.c25k.R.string.connect_search_user));
        // Search box events drive the presenter: non-empty text starts a search, while empty text,
        // finishing with an empty box, or cancelling stops it and resets the panels.
        friendsView.getSearchBox().setSearchListener(new SearchBox.SearchListener() {
            @Override
            public void onSearch(String query) {
                // Empty text cancels any running search, and refreshForQuery(false) then shows the
                // guidance message rather than a spinner.
                if (!TextUtils.isEmpty(query)) {
                    performSearch(query);
                } else {
                    ConnectFriendsFragment.this.searchViewModel.cancelSearch();
                    if (friendsView != null) {
                        friendsView.refreshForQuery(false);
                    }
                }
            }

            @Override
            public void onSearchFinished(String query) {
                // Finishing with an empty box returns to the guide, restores the default hint and
                // clears the list, so old results don't reappear. With text, the results panel
                // shows only once no search is still running.
                if (TextUtils.isEmpty(query)) {
                    if (friendsView != null) {
                        friendsView.showGuide();
                        friendsView.getSearchBox().getEditText()
                                .setHint(getLocalizedString(com.pelvivio.aps.c25k.R.string.connect_search_user));
                    }
                    ConnectFriendsFragment.this.searchViewModel.cancelSearch();

                    adapter.setUsers(new ArrayList<>());

                } else if (!searchViewModel.isSearching()) {
                    if (friendsView != null) {
                        friendsView.showResults();
                    }
                }
            }

            @Override
            public void onSearchStart() {
                if (friendsView != null) {

                    // The panel follows the query length and whether a search is running;
                    // refreshForQuery applies the three-character rule.
                    friendsView.refreshForQuery(searchViewModel.isSearching());
                    friendsView.setActionBarCancel();
                    // While searching, the hint switches to the placeholder from static content;
                    // onSearchFinished puts the localized hint back.
                    AppStaticContent content = StaticContentStore.getInstance().loadStaticContent();
                    friendsView.getSearchBox().getEditText().setHint(content.getSearchContent().getPlaceholderMsg());
                }
            }

            @Override
            public void onSearchCancelled() {
                if (friendsView != null) {
                    friendsView.refreshForQuery(false);
                }
                searchViewModel.cancelSearch();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contactsViewModel = ViewModelProviderFactory.of(this).get(FindUsersPresenter.class);

        searchViewModel = ViewModelProviderFactory.of(this).get(UserSearchPresenter.class);
        // Every search state update lands here: one carrying an exception shows the error text,
        // and any other passes its user list to showSearchResults.
        LiveDataObserver.of(searchViewModel).observe(this, searchResultState -> {
            RunnerException exception = searchResultState.getException();
            if (exception != null) {
                showSearchError(exception);
            } else {
                contactsViewModel.setError();
                showSearchResults(searchResultState.getUsers());
            }
        });

        currentUser = UserSession.load().getCurrentUser();
        // The adapter reports row clicks back to this fragment through the UserActionListener
        // methods below; it is created here, so it outlives any one view.
        adapter = new ConnectionsAdapter(this, currentUser);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(com.pelvivio.aps.c25k.R.layout.fragment_connect_friends, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that callbacks arriving after the view is gone see null and skip UI work
        // instead of touching stale views.
        friendsView = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 253 is handled, and results with any other code are ignored. After a
        // denial nothing opens until the user taps again.
        if (requestCode == 253) {
            if (PermissionHelper.hasContactsPermission(getActivity())) {
                openContacts();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a passport session, the hosting activity is finished instead of showing this
        // screen.
        if (RunnerAndroidApplication.getPassportSession() != null) {
            // The action bar belongs to the activity, so it is handed to the view helper and
            // configured again on each resume.
            TransparentActionBar actionBar = getActivity().findViewById(com.pelvivio.aps.c25k.R.id.transparentActionBar);
            if (friendsView != null) {
                friendsView.setActionBar(actionBar);
                friendsView.configureActionBar();
            }

            // Puts the query held by the presenter back into the search box; a blank query then
            // shows the guide, and any other shows the results panel.
            String query = searchViewModel.getQuery();
            friendsView.initWithQuery(query);
        } else {
            getActivity().finish();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Static content supplies the guidance text and the placeholder hint, while the
        // short-query message comes from string resources.
        AppStaticContent content = StaticContentStore.getInstance().loadStaticContent();
        friendsView = new ConnectFriendsView(view,
                content.getSearchContent().getGuidanceMsg(),
                this.getLocalizedString(com.pelvivio.aps.c25k.R.string.connect_search_more_characters));
        friendsView.getConnectView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContacts();
            }
        });

        friendsView.getFacebookView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFacebookFriends();
            }
        });

        friendsView.getInviteTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteByText();
            }
        });

        friendsView.getInviteEmailView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InviteHelper.sendInvite(null, getActivity());
            }
        });
        // The adapter created in onCreate is attached to each new list, so results already set on
        // it remain after the view is recreated.
        friendsView.getResultsList().setAdapter(adapter);
        friendsView.getSearchBox().getEditText().setHint(content.getSearchContent().getPlaceholderMsg());

        // The trainer's highlight color themes the search box background and tints the contact,
        // Facebook, text and email icons.
        Trainer trainer = RunnerAndroidApplication.getInstance().getTrainer();
        applyTheme(trainer);
        applyThemeToIcons(trainer, new int[]{com.pelvivio.aps.c25k.R.id.iv_ic_contact, com.pelvivio.aps.c25k.R.id.iv_ic_facebook,
                com.pelvivio.aps.c25k.R.id.iv_ic_text, com.pelvivio.aps.c25k.R.id.iv_ic_email});

        optionsDialog = getActivity().findViewById(com.pelvivio.aps.c25k.R.id.dialog_options);
        alertView = getActivity().findViewById(com.pelvivio.aps.c25k.R.id.viewAlert);
        showContactsAlert();
    }

    @Override
    public boolean onBackPressed() {
        // Returns false while the guide is visible and leaves the search untouched; otherwise it
        // closes the search box and returns true. With no view it returns true and does nothing.
        if (friendsView != null) {
            if (friendsView.getGuideView().getVisibility() == View.VISIBLE) {
                return false;
            }
            friendsView.getSearchBox().closeSearch();
        }
        return true;
    }

    private void performSearch(String query) {
        if (friendsView != null) {
            // Shows the spinner with no text before the request starts; the outcome arrives
            // through the observer set up in onCreate.
            friendsView.showLoading("");
        }
        searchViewModel.search(query);
    }

    private String getLocalizedString(int resId) {
        return this.getString(resId);
    }

    private void showSearchResults(List<MobileUser> results) {

        hideProgress();
        if (friendsView != null) {
            // If the user closed the search while the request was running, the results are dropped
            // here and never reach the adapter.
            if (friendsView.getSearchBox().isSearchClosed()) {
                return;
            }

            // A null or empty list shows the no-results message, and any other list shows the
            // results panel; without a view, only the adapter is updated.
            if (results == null || results.isEmpty()) {
                friendsView.showEmpty(getLocalizedString(com.pelvivio.aps.c25k.R.string.connect_search_no_results));
            } else {
                friendsView.showResults();
            }
        }
        adapter.setUsers(results);
    }

    @Override
    public void onUserClick(MobileUser result) {
        // Opens the tapped user's profile activity, passing the id and display name.
        openProfile(result.getUserId(), result.getDisplayName());
    }

    @Override
    public void onShareClick() {
    }

    @Override
    public void onMessageClick(MobileUser result) {
        searchViewModel.followSearchResult(result);
    }

    @Override
    public void onFollowClick(MobileUser result) {
        // Compares user ids to tell the signed-in user's own row from the others: the own row
        // opens profile editing, and any other row opens the shared bottom sheet with Unfollow and
        // Cancel. A null currentUser never counts as the own row.
        com.pelvivio.aps.runner.model.data.MobileUser user = currentUser;
        boolean mine = user != null && user.getUserId() == result.getUserId().longValue();
        if (mine) {
            openEditProfile();
        } else {
            BottomOptionsDialog dialog = optionsDialog;
            // The sheet is a single shared view, so earlier options are cleared first; otherwise
            // each click would append another Unfollow and Cancel.
            dialog.clearOptions();
            dialog.addOption("Unfollow", v -> {
                // While offline the unfollow is skipped and checkConnected shows its alert; the
                // sheet is hidden in either case.
                if (checkConnected()) {
                    searchViewModel.unfollowSearchResult(result);
                }
                optionsDialog.hide();
            });
            dialog.addOption("Cancel", v -> optionsDialog.hide());
            dialog.show();
        }
    }

    @Override
    public void onUnfollowClick(MobileUser result) {

    }

    @Override
    public void onRemoveClick(MobileUser result) {
    }

    private void showSearchError(RunnerException exception) {
        hideProgress();
        if (friendsView != null) {
            if (friendsView.getSearchBox().isSearchClosed()) {
                return;
            }
            // The error text joins the exception's customer-friendly title and message with a
            // colon in the indicator panel; as with results, nothing is shown if the search was
            // closed.
            friendsView.showEmpty(exception.getCustomerFriendlyTitle() + ": " + exception.getCustomerFriendlyMessage("find friends"));
        }
    }

    private void applyTheme(Trainer trainer) {
        LinearLayout search = friendsView.getSearchBox();
        if (search != null) {
            // setBackgroundResource receives the highlight color's resource id directly, so the
            // box takes that color as its background.
            search.setBackgroundResource(trainer.getTheme().getHighlightColor());
        }
    }

    /**
     * Resolves the theme color once, then tints each listed ImageView found in the fragment's
     * view. Ids that aren't found are skipped, and nothing happens when there is no view.
     */
    private void applyThemeToIcons(Trainer trainer, int[] resId) {
        if (getView() == null) {
            return;
        }

        final int color = getThemeColor(trainer);

        for (int id : resId) {
            final ImageView imageView = getView().findViewById(id);
            if (imageView != null) {
                BitmapHelper.tintImageView(imageView, color);
            }
        }
    }

    private int getThemeColor(Trainer trainer) {
        return ContextCompat.getColor(getContext(), trainer.getTheme().getHighlightColor());
    }

    protected void openProfile(long userId, String name) {
        Intent intent = new Intent(getActivity(), FeedProfileActivity.class);
        intent.putExtra("EXTRA_USER_ID", userId);
        intent.putExtra("EXTRA_USER_DISPLAY_NAME", name);
        startActivity(intent);
    }

    /**
     * Uses the activity's support fragment manager with the given back-stack name and no tag; does
     * nothing once the fragment is detached from its activity.
     */
    protected void showFragment(Fragment fragment, String name) {
        if (getActivity() != null) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content, fragment);
            fragmentTransaction.addToBackStack(name);
            fragmentTransaction.commit();
        }
    }

}
