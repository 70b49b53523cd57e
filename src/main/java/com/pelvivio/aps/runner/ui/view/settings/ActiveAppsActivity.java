/*
 * Lists app summaries held by ActiveAppsPresenter, one row per app, each with a name, a short
 * description and an icon fetched through Volley's ImageLoader. The presenter is attached in
 * onCreate and detached in onDestroy. onResume either rebuilds the adapter from apps the presenter
 * already holds or, when the network is available, asks it to load them. Results arrive through
 * onAppsLoaded or onLoadFailed, and both rebuild the adapter from presenter.getApps(). Tapping a
 * row opens the app's detail page with an ACTION_VIEW intent.
 */
package com.pelvivio.aps.runner.ui.view.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import activeapps.ActiveAppsPresenter;
import activeapps.ActiveAppsView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.aps.runner.ui.widget.AnimatedNetworkImageView;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;

import app.api.AppSummary;

public class ActiveAppsActivity extends RunnerCompatBaseActivity implements ActiveAppsView {

    private AppListAdapter appAdapter;

    private ListView appList;
    private ImageLoader imageLoader;
    private ActiveAppsPresenter presenter;

    /**
     * Caches a row's subviews in the row's tag so recycled rows skip findViewById.
     */
    private static class AppViewHolder {
        TextView nameView;
        TextView descView;
        AnimatedNetworkImageView iconView;
    }

    private class AppListAdapter extends ArrayAdapter<AppSummary>
        implements AdapterView.OnItemClickListener {

        public AppListAdapter(Context context, int resource, List<AppSummary> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            AppViewHolder viewHolder = null;

            if (convertView != null) {
                viewHolder = (AppViewHolder) convertView.getTag();
            }

            // A recycled view is reused only if it carries a holder; otherwise a fresh row is
            // inflated. attachToRoot is false because the ListView adds the row itself.
            if (convertView == null || viewHolder == null) {
                convertView =
                    getLayoutInflater().inflate(
                        R.layout.active_app_item_layout,
                        parent, false);

                viewHolder = new AppViewHolder();
                viewHolder.nameView =
                    convertView.findViewById(R.id.textViewAppName);
                viewHolder.descView =
                    convertView.findViewById(R.id.textViewAppDesc);
                viewHolder.iconView =
                    convertView.findViewById(R.id.imageViewAppIcon);

                convertView.setTag(viewHolder);
            }

            AppSummary app = getItem(position);

            viewHolder.nameView.setText(app.getAppName());
            viewHolder.descView.setText(app.getAppShortDesc());
            // The icon URL is the application's base URL followed by the app's small-icon path.
            viewHolder.iconView.setImageUrl(
                RunnerAndroidApplication.getBaseUrl() + app.getSmallIconUrl(),
                imageLoader);

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            AppSummary app = getItem(position);

            // The detail URL is the string resource followed by the app id. If no activity handles
            // the URI, startActivity throws ActivityNotFoundException.
            Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.active_app_detail_page) + app.getAppId()));

            startActivity(intent);
        }

    }

    private void setupAdapter() {
        // The resource id passed to ArrayAdapter is not used for drawing, since getView inflates
        // its own rows.
        appAdapter =
            new AppListAdapter(this, R.layout.active_app_item_layout, presenter.getApps());

        appList.setAdapter(appAdapter);
        // The adapter also serves as the click listener, so clicks resolve against its items.
        appList.setOnItemClickListener(appAdapter);
    }

    private void loadAppsOrShowOffline() {
        // When offline, a toast is shown and the method returns without loading or showing the
        // loading indicator.
        if (!isNetworkAvailable()) {
            Toast.makeText(
                this,
                getString(R.string.network_offline), Toast.LENGTH_SHORT)
                .show();

            return;
        }

        presenter.loadApps();
        showLoading();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.active_apps_layout);
        // The cast picks the Trainer overload for the null argument.
        applyTrainerTheme((Trainer) null);

        appList = findViewById(R.id.listViewActiveApps);
        imageLoader = RunnerAndroidApplication.getInstance().getImageLoader();

        TransparentActionBar actionBar = findViewById(R.id.transparentActionBar);
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings_other_apps_label, true);
            actionBar.refresh();
        }

        presenter = new ActiveAppsPresenter();
        attachPresenter(presenter, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        detachPresenter(presenter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hiding here means an interrupted load leaves no indicator; onResume loads again while
        // the list is still empty.
        hideLoading();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A null or empty list counts as not loaded, so every resume retries until apps arrive.
        if ((presenter.getApps() != null) && (presenter.getApps().size() > 0)) {
            setupAdapter();
        }
        else {
            loadAppsOrShowOffline();
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, ActiveAppsActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onAppsLoaded(List<AppSummary> list) {
        // The adapter takes its items from presenter.getApps(), so the presenter must hold the
        // loaded list before this is called.
        onLoadingFinished();
        setupAdapter();
    }

    @Override
    public void onLoadFailed(Throwable t) {
        hideLoading();
        // The adapter is rebuilt on failure too, from whatever the presenter holds.
        setupAdapter();
    }
}
