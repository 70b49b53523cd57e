/*
 * Screen that asks the user to rate the app. A heading is painted with a vertical yellow-to-green
 * gradient, and two buttons are offered. "Rate now" saves the rated flag, logs the choice and
 * opens the store page. When the user comes back, onResume forwards to the main activity. If no
 * app can open the store link, it forwards to the main activity at once. "No" logs the choice and
 * forwards straight away. hasRated and setRated read and write the same default-preferences key.
 */
package com.pelvivio.aps.runner.ui.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ui.view.base.RunnerBaseActivity;
import com.flurry.android.FlurryAgent;

public class RateStarActivity extends RunnerBaseActivity {

    /**
     * Set just before the store is opened, so the onResume that follows the user's return knows to
     * move on.
     */
    private boolean returnedFromStore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_5star_layout);

        TextView iconText = findViewById(R.id.textViewRateLove);
        float w = getResources().getDimension(R.dimen.rate_love_text);
        // The gradient runs along the y axis from 0 to the text-size dimension. CLAMP repeats the
        // end colours beyond that span.
        LinearGradient gradient = new LinearGradient(0, 0, 0, w,
                new int[]{0xFFffff00, 0xFF00ff00}, new float[]{0.0f, 1.0f},
                Shader.TileMode.CLAMP);

        iconText.getPaint().setShader(gradient);

        findViewById(R.id.textViewRateNow).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("INTERSTITIAL_RATE_US", true);
                // The flag is saved before the store opens, so it stays set even if no store app
                // can handle the link.
                setRated(RateStarActivity.this, true);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(getString(R.string.active_app_detail_page)
                                + getApplication().getPackageName()));

                returnedFromStore = true;

                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    openMainActivity(true);
                }
            }
        });

        findViewById(R.id.textViewRateNo).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("INTERSTITIAL_RATE_US", false);
                openMainActivity(true);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A plain first resume, before any store visit, leaves the user on this screen.
        if (returnedFromStore) {
            openMainActivity(true);
        }
    }


    public static boolean hasRated(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Gives false until setRated has stored a value.
        return preferences.getBoolean("PREFERENCE_RATE_US", false);
    }

    public static void setRated(Context context, boolean rated) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("PREFERENCE_RATE_US", rated);
        // apply writes asynchronously. A hasRated call made straight afterwards still sees the new
        // value through the in-memory preferences.
        editor.apply();
    }

}
