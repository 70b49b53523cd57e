/*
 * Lets the user pick the server environment the app talks to from the EnvironmentManager's list.
 * Each row shows an environment's name and base URL, and the selected row is highlighted. The
 * action button reads Cancel while the selection equals the current environment and OK otherwise.
 * Confirming a different environment deletes local files, the local database and the default
 * preferences, clears the FacebookManager and UserSession sessions, sets the new environment and
 * restarts the app from SplashActivity in a fresh task.
 */
package com.pelvivio.aps.runner.ui.view.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.config.Environment2;
import com.pelvivio.aps.runner.config.EnvironmentManager;
import com.pelvivio.aps.runner.config.UserSession;
import com.pelvivio.aps.runner.ui.view.SplashActivity;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.aps.runner.ui.widget.FacebookManager;

import app.runner.db.LocalDataCleaner;

import java.io.File;

public class SwitchEnvironmentActivity extends RunnerCompatBaseActivity {

    private EnvironmentManager environmentManager;

    /**
     * Filled in onCreate. Entries are matched by name, so names serve as identifiers on this
     * screen.
     */
    private Environment2[] environments;
    /**
     * Name of the environment that was active when the screen opened. It is set only in onCreate.
     */
    private String currentEnv;
    /**
     * Starts equal to currentEnv and follows each tap on a row.
     */
    private String selectedEnv;
    private ListView environmentList;
    private TextView currentEnvView;
    private Button actionButton;


    /**
     * True when selectedEnv differs from currentEnv. It is set only by updateActionButton and read
     * by the button's click handler.
     */
    private boolean changed = false;


    static class EnvironmentViewHolder {

        TextView nameView;
        TextView urlView;
    }

    class EnvironmentAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            return environments.length;
        }

        @Override
        public Object getItem(int position) {
            return environments[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row that has no holder tag is treated like a missing row and inflated
            // again.
            EnvironmentViewHolder holder = view != null ? (EnvironmentViewHolder) view.getTag() : null;

            if (view == null || holder == null) {
                view = getLayoutInflater().inflate(R.layout.item_environment, parent, false);
                holder = new EnvironmentViewHolder();

                holder.nameView = view.findViewById(R.id.textViewEnvName);
                holder.urlView = view.findViewById(R.id.MobileServerUrl);

                view.setTag(holder);
            }

            Environment2 env = environments[position];

            holder.nameView.setText(env.getName());
            holder.urlView.setText(env.getBaseUrl());

            // Every row whose name equals selectedEnv is shown green and all others white. Setting
            // both colors clears any leftover color on recycled rows.
            if (!TextUtils.isEmpty(selectedEnv) && selectedEnv.equals(env.getName())) {
                view.setBackgroundResource(R.color.bgreen);
            } else {
                view.setBackgroundResource(R.color.white);
            }

            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Environment2 env = environments[position];

            // For example, with current environment A, tapping B sets selectedEnv to B and the
            // button turns to OK. Tapping A again turns it back to Cancel.
            selectedEnv = env.getName();

            updateActionButton();

            notifyDataSetChanged();
        }

    }


    private void clearCaches() {

        FacebookManager.clearSession();

        UserSession.logout();
    }


    private void updateActionButton() {
        // currentEnv comes from the environment manager in onCreate, and this call needs it to be
        // non-null.
        if (currentEnv.equals(selectedEnv)) {

            // No changes, so Ok button changes to Cancel
            changed = false;
            actionButton.setText("Cancel");
        } else {
            changed = true;
            actionButton.setText("OK");
        }
    }

    /**
     * The data is cleared before setCurrent, so anything setCurrent stores is not removed by the
     * preference clear. The restart comes last, so the app starts against the new environment.
     */
    private void applyEnvironmentChange() {

        clearAppData();

        clearCaches();

        switchEnvironment();

        restartApp();
    }

    /**
     * Restart the entire app
     */
    private void restartApp() {

        // Go to main activity(Splash)
        Intent targetIntent = new Intent(getApplicationContext(), SplashActivity.class);

        // makeRestartActivityTask adds NEW_TASK and CLEAR_TASK to the launch, so existing
        // activities are removed and the splash screen starts the new task. The extra marks the
        // launch as an environment switch.
        ComponentName targetComponent = targetIntent.getComponent();

        // Create new task and clear all
        Intent intent = Intent.makeRestartActivityTask(targetComponent);

        intent.putExtra("EXTRA_SWITCH_ENVIRONMENT", true);

        startActivity(intent);
    }


    private void switchEnvironment() {

        // Uses the first environment whose name matches. If none matches, the current environment
        // stays as it was.
        for (Environment2 env : environments) {

            if (!TextUtils.isEmpty(selectedEnv) && selectedEnv.equals(env.getName())) {

                environmentManager.setCurrent(env, this);
                break;
            }
        }
    }

    /**
     * delete all files on the app
     */
    private void clearAppData() {

        // Clear files saved
        Context context = getApplicationContext();

        // listFiles returns null when the directory cannot be read, which is why the loop is
        // guarded.
        File[] files = context.getFilesDir().listFiles();

        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }


        LocalDataCleaner.deleteAll();

        // Clear shared preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();

        // apply clears the in-memory preferences at once and writes the change to disk in the
        // background.
        editor.clear();
        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_environment);

        environmentManager = RunnerAndroidApplication.getEnvironmentManager();

        currentEnv = environmentManager.getCurrent().getName();
        selectedEnv = currentEnv;

        environments = environmentManager.getEnvironments();

        environmentList = findViewById(R.id.listViewEnvironments);
        currentEnvView = findViewById(R.id.textViewCurrentEnv);
        currentEnvView.setText(currentEnv);
        actionButton = findViewById(R.id.buttonAction);

        actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // finish only schedules the activity to close, so applyEnvironmentChange still
                // runs with this activity and starts the restart.
                if (changed) {
                    finish();
                    applyEnvironmentChange();
                } else {
                    finish();
                }
            }
        });

        // Sets the initial label to Cancel, because selectedEnv starts equal to currentEnv.
        updateActionButton();

        EnvironmentAdapter adapter = new EnvironmentAdapter();

        environmentList.setAdapter(adapter);
        environmentList.setOnItemClickListener(adapter);
    }

}
