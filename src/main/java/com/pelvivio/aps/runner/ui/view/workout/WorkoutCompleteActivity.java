/*
 * Shows the workout-complete screen with a button that closes it. When the session flag is set,
 * the screen also loads a Google publisher ad into a banner. The ad listener logs each ad stage to
 * Flurry with the same screen name and ad unit id. It hides the ad title until an ad loads and
 * hides both views if loading fails. onDestroy detaches and destroys the ad view.
 */
package com.pelvivio.aps.runner.ui.view.workout;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.HashMap;
import java.util.Map;

public class WorkoutCompleteActivity extends RunnerCompatBaseActivity {

    private PublisherAdView adView;
    private View adTitleView;

    /**
     * The listener is set before loadAd, so the loaded or failed callback from this request is
     * caught. "GOOGLE_AD_LOADING" is logged just before the request.
     */
    private void setupAd() {
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);

                // Both the ad and its title are hidden on failure, leaving blank space rather than
                // an empty banner.
                adView.setVisibility(View.INVISIBLE);
                adTitleView.setVisibility(View.INVISIBLE);

                logAdEvent("GOOGLE_AD_LOAD_FAILED");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                adTitleView.setVisibility(View.VISIBLE);

                logAdEvent("GOOGLE_AD_LOADED");
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                logAdEvent("GOOGLE_AD_OPEN_URL");
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                logAdEvent("GOOGLE_AD_CLOSE");
            }
        });

        logAdEvent("GOOGLE_AD_LOADING");
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Each ad event carries the operator "WorkoutComplete" and the ad unit id from resources, so
     * ad stages can be grouped per screen.
     */
    private void logAdEvent(String eventName) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("GOOGLE_AD_OPERATOR", "WorkoutComplete");
        params.put("GOOGLE_AD_UNIT_ID", getString(R.string.google_ad_unit_id_of_complete_workout));
        FlurryAgent.logEvent(eventName, params);
    }

    public void closeOnComplete() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workout_complete);

        int workoutIndex = getIntent().getIntExtra("EXTRA_WORKOUT_INDEX", 0);
        RunnerAndroidApplication application = (RunnerAndroidApplication) getApplication();
        application.getTrainer();

        boolean show10kApp = getResources().getBoolean(R.bool.post_workout_show_10k_app);

        findViewById(R.id.buttonComplete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOnComplete();
            }
        });

        // The ad views are looked up only in this branch. Without the session flag, adView stays
        // null, and onDestroy checks for that.
        if (RunnerAndroidApplication.getSessionFlag()) {
            adTitleView = findViewById(R.id.ad_title_view);
            adTitleView.setVisibility(View.INVISIBLE);
            adView = findViewById(R.id.ad_view);
            adView.setVisibility(View.VISIBLE);
            setupAd();
        }

    }

    @Override
    public void onDestroy() {
        // Clearing the listener before destroy stops ad callbacks from reaching views of a
        // finished activity.
        if (adView != null) {
            adView.setAdListener(null);
            adView.destroy();
            adView = null;
        }

        super.onDestroy();
    }
}
