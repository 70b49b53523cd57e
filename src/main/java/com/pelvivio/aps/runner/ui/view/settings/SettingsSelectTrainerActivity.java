/*
 * Lets the user browse trainers in a chooser view and previews each one as it becomes current.
 * Every trainer change cross-fades the background image, sets the background gradient and loads
 * that trainer's intro video into an alpha video player. The player is told about pager scrolls,
 * and the chooser is refreshed whenever a video starts or completes. The activity passes its
 * start, resume, pause, stop and destroy callbacks on to the player.
 */
package com.pelvivio.aps.runner.ui.view.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.aps.runner.ui.view.trainer.ViewChooseTrainerV2;
import com.pelvivio.aps.runner.ui.widget.VideoPlayerWidget;
import com.alphamovie.lib.AlphaMovieView;

public class SettingsSelectTrainerActivity extends RunnerCompatBaseActivity {

    private ImageSwitcher backgroundSwitcher;
    private VideoPlayerWidget videoPlayer;
    private ViewChooseTrainerV2 trainerChooser;

    /**
     * Runs for every trainer change the chooser reports, because the listener ignores its
     * userSelect and init flags.
     */
    private void applyTrainer(Trainer trainer) {
        backgroundSwitcher.setImageResource(trainer.getBackgroundImageId());
        backgroundSwitcher.setBackgroundResource(trainer.getGradientBackgroundId());

        playTrainerVideo(trainer);
    }

    private void playTrainerVideo(Trainer trainer) {
        videoPlayer.loadTrainer(trainer);


    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_trainer);


        backgroundSwitcher = findViewById(R.id.image_switcher_background);
        // The switcher calls this factory for each child it creates. Full-width, wrap-height
        // images with adjusted bounds keep the picture's aspect ratio.
        backgroundSwitcher.setFactory(() -> {
            ImageView imageView = new ImageView(getApplicationContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            imageView.setLayoutParams(params);
            imageView.setAdjustViewBounds(true);

            return imageView;
        });
        // The standard platform fade animations make the old background fade out while the new one
        // fades in.
        backgroundSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        backgroundSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));

        trainerChooser = findViewById(R.id.view_choose_trainer);
        trainerChooser.setup(getSupportFragmentManager(), true);
        trainerChooser.setOnTrainerChangedListener((trainer, userSelect, init) -> applyTrainer(trainer));
        // These lambdas read videoPlayer only when they are invoked, so the player created below
        // is in place for callbacks that arrive after onCreate.
        trainerChooser.setOnPagerScrollListener(() -> videoPlayer.onPagerScrolled());

        videoPlayer = new VideoPlayerWidget();
        videoPlayer.attachView((AlphaMovieView) findViewById(R.id.move_view_trainer));
        // Only the intro clip is played for each trainer.
        videoPlayer.setVideoTypes(new VideoPlayerWidget.VideoType[]{VideoPlayerWidget.VideoType.INTRO});
        videoPlayer.setListener(new VideoPlayerWidget.Listener() {

            @Override
            public void onVideoStarted(VideoPlayerWidget.VideoType videoType) {
                trainerChooser.refresh();
            }

            @Override
            public void onVideoCompleted(VideoPlayerWidget.VideoType videoType) {
                trainerChooser.refresh();
            }
        });

        // back button
        findViewById(R.id.action_back).setOnClickListener(view -> {
            onBackPressed();
        });
    }

    @Override
    public void onDestroy() {
        // The player is released before the base activity is torn down.
        videoPlayer.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoPlayer.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoPlayer.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        videoPlayer.onStart();
    }

    @Override
    protected void onStop() {
        // The player is stopped before the base onStop, while onStart and onResume forward to it
        // after the base call.
        videoPlayer.onStop();
        super.onStop();
    }
}
