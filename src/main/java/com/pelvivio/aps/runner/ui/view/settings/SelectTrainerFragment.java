/*
 * Lists the unlocked trainers from the shared TrainerRepository and lets the user pick one. The
 * tick mark shows on the row whose position equals selectedIndex, which is read from the
 * application's current trainer in onCreateView and again on each resume. A tap stores the new
 * index, re-themes the action bar and the host activity, plays the trainer's voice track 11, logs
 * an analytics event and saves the trainer id under "settings_trainer" in the default shared
 * preferences. onResume wires the host activity's action bar, and onPause stops any audio.
 */
package com.pelvivio.aps.runner.ui.view.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.model.data.trainer.TrainerRepository;
import com.pelvivio.aps.runner.ui.view.base.BaseFragment2;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.pelvivio.aps.runner.utils.BitmapHelper;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class SelectTrainerFragment extends BaseFragment2 {
    private TrainerAdapter adapter;
    private TransparentActionBar actionBar;
    private TrainerRepository trainers;
    /**
     * List position of the row that shows the tick. It is compared directly with positions in
     * getView, so the trainer index is taken to match the trainer's place among the unlocked
     * trainers.
     */
    private int selectedIndex;

    /**
     * Removes the trainer styling from the shared action bar and the host activity's theme. The
     * back handler runs this before onBackPressed, so the next screen does not keep this trainer
     * look.
     */
    private void onBackFromBar() {
        actionBar.reset();
        if (getActivity() instanceof RunnerCompatBaseActivity) {
            ((RunnerCompatBaseActivity) getActivity()).resetTheme();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_trainer_layout, container, false);

        // The repository must be set before the adapter is attached, because getCount returns 0
        // while it is null.
        trainers = TrainerRepository.getInstance();
        selectedIndex = ((RunnerAndroidApplication) getActivity().getApplication()).getTrainer().getIndex();

        ListView listView = view.findViewById(R.id.listViewSelectTrainer);
        // The same adapter also handles row clicks. It is kept in a field so updateTrainer and
        // onResume can refresh it.
        listView.setAdapter(adapter = new TrainerAdapter(getActivity()));
        listView.setOnItemClickListener(adapter);

        // The value read here is never used.
        PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext())
                .getString("settings_trainer",
                        getResources().getString(R.string.default_trainer_id));

        return view;
    }

    private static class TrainerViewHolder {
        ImageView avatarView;
        TextView titleView;
        TextView introView;
        ImageView checkView;
    }

    @Override
    public void onPause() {
        ((RunnerAndroidApplication) getActivity().getApplication()).getVolumeController().stop();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The action bar belongs to the host activity, so it is looked up again on each resume.
        // When it is missing, the back handler and updateTrainer are skipped, since updateTrainer
        // uses the bar directly.
        actionBar = getActivity().findViewById(R.id.transparentActionBar);

        if (actionBar != null) {
            actionBar.setCenterText(R.string.settings_trainer);
            actionBar.setOnBackClickListener((v) -> {
                onBackFromBar();
                getActivity().onBackPressed();
            });

            updateTrainer(RunnerAndroidApplication.getInstance().getTrainer());
        }

        // Read again here so the tick follows the application's current trainer if it changed
        // while this fragment was paused.
        selectedIndex = ((RunnerAndroidApplication) getActivity().getApplication()).getTrainer().getIndex();
        adapter.notifyDataSetChanged();
    }

    private class TrainerAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private final LayoutInflater inflater;

        /**
         * The inflater comes from the fragment's activity, so the adapter must be created while
         * the fragment is attached.
         */
        public TrainerAdapter(Context context) {
            this.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Goes through the outer adapter field, which holds this same instance once onCreateView
         * has assigned it.
         */
        private void refreshList() {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            // The repository is null only before onCreateView sets it, which gives an empty list.
            if (trainers == null) {
                return 0;
            }

            return trainers.countUnlocked();

        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself. Rows fetch their trainer from the repository by
            // position instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TrainerViewHolder viewHolder;

            // A new row looks up its four views once and stores them in its tag. A recycled row
            // reuses them from the tag.
            if (convertView == null) {

                convertView = this.inflater.inflate(R.layout.select_trainer_item_layout, parent, false);
                viewHolder = new TrainerViewHolder();
                viewHolder.avatarView = convertView.findViewById(R.id.imageViewTrainerAvatar);
                viewHolder.titleView = convertView.findViewById(R.id.textViewTrainerTitle);
                viewHolder.introView = convertView.findViewById(R.id.textViewTrainerIntro);
                viewHolder.checkView = convertView.findViewById(R.id.imageViewTrainerChecked);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (TrainerViewHolder) convertView.getTag();
            }

            // Positions count only unlocked trainers, so row 0 is the first unlocked trainer.
            Trainer trainer = trainers.getUnlockedTrainer(position, null);

            viewHolder.avatarView.setImageResource(trainer.getResourceId("drawable/select_trainer"));
            viewHolder.titleView.setText(trainer.getResourceId("string/trainer_name"));
            viewHolder.introView.setText(trainer.getResourceId("string/trainer_intro"));
            // Every bind sets the tick visibility, so a recycled row that was ticked before gets
            // cleared.
            viewHolder.checkView.setVisibility(selectedIndex == position ? View.VISIBLE : View.INVISIBLE);

            // tint the tick mark with the trainer's theme color
            if (selectedIndex == position) {

                // getHighlightColor returns a color resource id, which ContextCompat turns into an
                // actual color value. The base tick bitmap is decoded again each time the selected
                // row is bound.
                int theme = trainer.getTheme().getHighlightColor();
                int color = ContextCompat.getColor(getContext(), theme);

                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tick_base);

                BitmapHelper.applyTintToView(bitmap, viewHolder.checkView, color);
            }

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The index is stored first so that the refreshes that follow tick the tapped row.
            selectedIndex = position;

            Trainer trainer = trainers.getUnlockedTrainer(selectedIndex, null);

            updateTrainer(trainer);

            // After the refresh, any audio still playing is stopped before the new trainer's voice
            // track 11 starts, so two clips never overlap.
            refreshList();

            ((RunnerAndroidApplication) getActivity().getApplication()).getVolumeController().stop();
            ((RunnerAndroidApplication) getActivity().getApplication()).getVolumeController().
                    playResource(getActivity(), trainer.getVoiceTrack(11));

            // The chosen trainer's id is the only parameter of the analytics event.
            Map<String, String> params = new HashMap<String, String>();

            params.put("trainerId", trainer.getTrainerId());

            FlurryAgent.logEvent("SETTINGS_TRAINER_SELECT", params);

            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());

            // Saves the id under "settings_trainer", the same string as SettingsKeys.trainerKey.
            // commit writes synchronously, so the choice is on disk when this returns.
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                editor.putString("settings_trainer", trainer.getTrainerId());
                editor.commit();
            }
        }
    }

    /**
     * updates the ui trainer
     *
     * @param trainer
     */
    private void updateTrainer(Trainer trainer) {

        // Called from onResume and from row clicks. It applies the trainer to the action bar, the
        // host activity's theme and the list.
        actionBar.setTrainer(trainer);

        if (getActivity() instanceof RunnerCompatBaseActivity) {
            ((RunnerCompatBaseActivity) getActivity()).applyTrainerTheme(trainer);
        }

        adapter.notifyDataSetChanged();
    }

}
