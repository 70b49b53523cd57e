/*
 * Wraps the inflated connect-friends layout. The constructor binds the child views once, the
 * fragment reads them through getters, and the show methods switch among three panels shown one at
 * a time: the guide, the results list, and an indicator panel that holds a message and a spinner.
 * A trimmed query of at least three characters is the threshold both for the searching states and
 * for the viewEmpty view in the results panel. The action bar is optional, and its methods do
 * nothing until setActionBar is called.
 */
package app.connections;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.activenetwork.android.provider.SearchBox;

public class ConnectFriendsView {

    private SearchBox searchBox;

    private View rootView;

    /**
     * Shown for queries of one or two trimmed characters; guidanceMessage is shown for a blank
     * query, or for a longer one when no search is running.
     */
    private final String shortQueryMessage;
    private final String guidanceMessage;

    private View connectView;
    private View facebookView;
    private View inviteTextView;
    private View inviteEmailView;

    private ScrollView guideView;
    private View resultsView;
    private RecyclerView resultsList;
    private LinearLayout indicatorView;

    private TransparentActionBar actionBar;

    public ConnectFriendsView(View rootView, String guidanceMessage, String shortQueryMessage) {
        this.rootView = rootView;
        this.shortQueryMessage = shortQueryMessage;
        this.guidanceMessage = guidanceMessage;
        bindViews();
    }

    private void bindViews() {
        searchBox = rootView.findViewById(R.id.searchbox);
        connectView = rootView.findViewById(R.id.viewConnect);
        facebookView = rootView.findViewById(R.id.viewFacebook);
        inviteTextView = rootView.findViewById(R.id.viewInviteByText);
        inviteEmailView = rootView.findViewById(R.id.viewInviteByEmail);
        guideView = rootView.findViewById(R.id.connect_friends_guide);
        resultsView = rootView.findViewById(R.id.friends_result_list);
        resultsList = rootView.findViewById(R.id.userListView);
        // The RecyclerView needs a layout manager before it can lay out rows; a vertical linear
        // one is set here.
        LinearLayoutManager layoutManager = new LinearLayoutManager(rootView.getContext());
        resultsList.setLayoutManager(layoutManager);
        indicatorView = rootView.findViewById(R.id.search_indicator);
    }

    /**
     * Shared first step of showEmpty and showLoading: hides the guide and the results and shows
     * the indicator panel.
     */
    private void showIndicator() {
        guideView.setVisibility(View.GONE);
        resultsView.setVisibility(View.GONE);
        indicatorView.setVisibility(View.VISIBLE);
    }

    public SearchBox getSearchBox() {
        return searchBox;
    }

    public RecyclerView getResultsList() {
        return resultsList;
    }

    public View getConnectView() {
        return connectView;
    }

    public View getFacebookView() {
        return facebookView;
    }

    public View getInviteEmailView() {
        return inviteEmailView;
    }

    public View getInviteTextView() {
        return inviteTextView;
    }

    public void refreshActionBar() {
        configureActionBar();
    }

    public void configureActionBar() {
        if (actionBar != null) {
            actionBar.setCenterText(R.string.connect_friends_label);
            actionBar.resetStyle();
            actionBar.showBackButton();
        }
    }

    public void setActionBarCancel() {
        if (actionBar != null) {
            // Replaces the right action-bar button with Cancel, which closes the search box.
            actionBar.setRightButton("Cancel", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (searchBox != null) {
                        searchBox.closeSearch();
                    }
                }
            });
        }
    }

    public void setActionBar(TransparentActionBar actionBar) {
        this.actionBar = actionBar;
    }


    /**
     * Chooses the indicator content from the trimmed query. For example, " ab " trims to two
     * characters and shows the short-query message; "abc" shows the spinner while querying and the
     * guidance otherwise; blank or "   " shows the guidance.
     */
    public void refreshForQuery(boolean querying) {
        String query = searchBox.getQuery();
        if (!TextUtils.isEmpty(query) && query.trim().length() != 0) {

            if (!TextUtils.isEmpty(query) && query.trim().length() < 3) {
                showEmpty(shortQueryMessage);

            } else if (!TextUtils.isEmpty(query) && query.trim().length() >= 3) {
                if (querying) {
                    showLoading("");
                } else {
                    showEmpty(guidanceMessage);
                }
            }

        } else {
            showEmpty(guidanceMessage);
        }
    }

    /**
     * Always hides the spinner and viewEmpty, so showLoading has to call this first and then turn
     * the spinner back on.
     */
    public void showEmpty(String emptyMessage) {
        showIndicator();
        indicatorView.findViewById(R.id.search_indicator_loading).setVisibility(View.GONE);
        TextView emptyDescription = indicatorView.findViewById(R.id.search_indicator_description);
        emptyDescription.setText(emptyMessage);
        rootView.findViewById(R.id.viewEmpty).setVisibility(View.GONE);
    }


    public void showLoading(String emptyMessage) {
        showEmpty(emptyMessage);
        indicatorView.findViewById(R.id.search_indicator_loading).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.viewEmpty).setVisibility(View.GONE);
    }

    /**
     * Restores a saved query: a blank or whitespace-only query shows the guide with the default
     * action bar, and anything else shows the results with the Cancel button.
     */
    public void initWithQuery(String query) {
        this.searchBox.setQuery(query);
        if (TextUtils.isEmpty(query) || query.trim().length() == 0) {
            showGuide();
            refreshActionBar();
        } else {
            setActionBarCancel();
            showResults();
        }
    }

    public void showResults() {
        guideView.setVisibility(View.GONE);
        resultsView.setVisibility(View.VISIBLE);
        indicatorView.setVisibility(View.GONE);

        String queryText = searchBox.getQuery();
        // viewEmpty appears in the results panel only for a trimmed query of three or more
        // characters: "abc" shows it, and " ab " hides it.
        if (!TextUtils.isEmpty(queryText) && queryText.trim().length() >= 3) {
            rootView.findViewById(R.id.viewEmpty).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.viewEmpty).setVisibility(View.GONE);
        }
    }

    public View getGuideView() {
        return guideView;
    }

    /**
     * Showing the guide also reapplies the title, the style reset and the back button through
     * configureActionBar.
     */
    public void showGuide() {
        guideView.setVisibility(View.VISIBLE);
        resultsView.setVisibility(View.GONE);
        indicatorView.setVisibility(View.GONE);
        configureActionBar();
    }
}
