/*
 * Lets the user set body weight with three digit wheels (hundreds, tens and ones) in the current
 * units style, while WeightStore keeps the value in kilograms. onCreate picks on-boarding or
 * settings chrome and builds the text and wheel lists in matching order. It then attaches adapters
 * and listeners and loads the stored weight into the wheels, so each text view already mirrors its
 * wheel. Saving rebuilds the number from the wheels, converts it back to kilograms and stores it.
 * Back presses first dismiss a showing education popup.
 */
package com.pelvivio.aps.runner.ui.view.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.appunits.AppUnitsContext;
import com.pelvivio.aps.runner.model.appunits.UnitConverter;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.aps.runner.ui.view.education.EducationHost;
import com.pelvivio.aps.runner.ui.view.education.EducationManager;
import com.pelvivio.aps.runner.ui.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;

import units.UnitsStore;
import wheeladapter.DigitWheelAdapter;

public class EditWeightActivity extends RunnerCompatBaseActivity implements EducationHost {

    private boolean onBoarding = false;
    private List<TextView> weightViews;
    private List<WheelView> wheelViews;
    private View saveButton;
    private AppUnitsContext appUnits;
    private TextView unitView;
    private TextView infoView;

    private DigitWheelAdapter createWheelAdapter() {

        // Items run from 0 to 9, so a wheel's current item index equals its digit.
        DigitWheelAdapter adapter = new DigitWheelAdapter(this, 0, 9);

        adapter.setItemLayout(R.layout.view_distance_wheel_text);

        adapter.setItemTextId(com.facebook.R.id.text);

        return adapter;
    }

    private void loadWeightIntoWheels() {

        double weightKg = RunnerAndroidApplication.getEnvironmentManager().getWeightStore().getWeight();

        // A negative stored weight is treated as unset and defaults to 160 in imperial units,
        // converted to kilograms.
        if (weightKg < 0) {
            weightKg =
                appUnits.getUnit("Weight")
                    .convert(160.0, AppUnitsContext.UnitsStyle.IMPERIAL, AppUnitsContext.UnitsStyle.METRIC);
        }

        boolean isMetric = AppUnitsContext.UnitsStyle.METRIC == appUnits.getUnitsStyle();

        UnitConverter converter = appUnits.getUnit("Weight");

        // Converts kilograms to the display unit and rounds to a whole number; for example, a
        // converted 72.4 becomes 72.
        int weight =
            (int) Math.round(
                converter.convert(weightKg, AppUnitsContext.UnitsStyle.METRIC,
                    isMetric ? AppUnitsContext.UnitsStyle.METRIC : AppUnitsContext.UnitsStyle.IMPERIAL));

        // Three wheels hold at most 999, so imperial values above that are clamped.
        if ((weight > 999) && !isMetric) {
            weight = 999;
        }

        int lpad = 0;
        int rpad = 0;
        int kpad = 0;

        // lpad is the ones digit, rpad the tens and kpad the hundreds. The guards leave higher
        // digits at 0 for short values; for example, 72 gives kpad 0, rpad 7 and lpad 2.
        if (weight > 0) {
            lpad = selectDigit(weight, 0);
        }

        if (weight >= 10) {
            rpad = selectDigit(weight, 1);
        }

        if (weight >= 100) {
            kpad = selectDigit(weight, 2);
        }

        // Index 2 is the ones wheel, 1 the tens and 0 the hundreds. Each text view is set directly
        // and its wheel is moved to the same digit.
        setWeightText(2, lpad);
        setWheelItem(2, lpad);

        setWeightText(1, rpad);
        setWheelItem(1, rpad);

        setWeightText(0, kpad);
        setWheelItem(0, kpad);
    }

    private void setupWheels() {

        for (WheelView wheelView : wheelViews) {
            wheelView.setViewAdapter(createWheelAdapter());
        }

        // Listeners are added after all adapters are set, so text mirroring covers every wheel.
        setupWheelListeners();
    }

    private void saveWeight() {
        int kpad = wheelViews.get(0).getCurrentItem();
        int rpad = wheelViews.get(1).getCurrentItem();
        int lpad = wheelViews.get(2).getCurrentItem();

        // Example: wheels 1, 7 and 2 give 100 + 70 + 2 = 172, which is then converted from the
        // display unit to kilograms.
        int weight = kpad * 100 + rpad * 10 + lpad;

        boolean isMetric = AppUnitsContext.UnitsStyle.METRIC == appUnits.getUnitsStyle();

        double weightKg =
            appUnits.getUnit("Weight").convert(weight,
                isMetric ? AppUnitsContext.UnitsStyle.METRIC : AppUnitsContext.UnitsStyle.IMPERIAL,
                AppUnitsContext.UnitsStyle.METRIC);

        RunnerAndroidApplication.getEnvironmentManager().getWeightStore().setWeight(weightKg);

        // onBackPressed closes the screen, or, if the education popup is showing, only dismisses
        // the popup; in both cases the weight has already been saved.
        onBackPressed();
    }

    // Returns the decimal digit of the given value at position n0 (0 = ones).
    private int selectDigit(int i, int n0) {

        int t0 = n0;
        int nRem = i;

        // Example: selectDigit(172, 1) divides once to get 17, then 17 % 10 gives 7.
        while (t0-- > 0) {
            nRem /= 10;
        }

        nRem %= 10;

        return nRem;
    }

    private void setupWheelListeners() {

        for (int i = 0; i < wheelViews.size(); i++) {
            // A final copy is needed so the anonymous listener can capture the loop index.
            final int index = i;

            wheelViews.get(i).addChangingListener(
                new com.pelvivio.aps.runner.ui.widget.wheel.OnWheelChangedListener() {
                    @Override
                    public void onChanged(WheelView wheel, int oldValue, int newValue) {

                        // newValue is the item index, which is the digit because the adapter
                        // starts at 0.
                        weightViews.get(index).setText(String.valueOf(newValue));
                    }
                });
        }
    }

    @Override
    public String getKey() {
        // Used as the key for EducationManager.isPopupShowing in onBackPressed.
        return EditWeightActivity.class.getName();
    }

    @Override
    public void onBackPressed() {
        if (EducationManager.isPopupShowing(getKey())) {
            EducationManager.dismissAndAdvance(R.id.dialog_education, this);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_weight);

        appUnits = new AppUnitsContext(new UnitsStore());

        if (getIntent() != null) {
            // A missing extra leaves the screen in settings mode.
            onBoarding = getIntent().getBooleanExtra("EXTRA_ON_BOARDING", false);
        }

        infoView = findViewById(R.id.text_view_info);
        TextView titleView = findViewById(R.id.text_view_title);
        titleView.setText(R.string.edit_weight_title);

        unitView = findViewById(R.id.textUnit);
        boolean isMetric = AppUnitsContext.UnitsStyle.METRIC == appUnits.getUnitsStyle();
        unitView.setText(isMetric ? R.string.edit_weight_kg : R.string.edit_weight_lbs);

        View imageBack = findViewById(R.id.image_view_back);
        TextView rightText = findViewById(R.id.text_view_right);

        // In on-boarding, Skip goes through onBackPressed and saves nothing. In settings, the back
        // image calls finish directly, bypassing the education popup check.
        if (onBoarding) {
            rightText.setText(R.string.edit_weight_skip);
            rightText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });

            rightText.setVisibility(View.VISIBLE);
            imageBack.setVisibility(View.GONE);

            infoView.setText(R.string.edit_weight_info_onboard);
        }
        else {
            imageBack.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });

            rightText.setVisibility(View.GONE);
            imageBack.setVisibility(View.VISIBLE);

            infoView.setText(R.string.edit_weight_info_setting);
        }

        // List order matches the digit positions used elsewhere: index 0 is hundreds, 1 tens and 2
        // ones.
        weightViews = new ArrayList<TextView>();
        weightViews.add((TextView) findViewById(R.id.text_view_weight_1));
        weightViews.add((TextView) findViewById(R.id.text_view_weight_2));
        weightViews.add((TextView) findViewById(R.id.text_view_weight_3));

        wheelViews = new ArrayList<WheelView>();
        wheelViews.add((WheelView) findViewById(R.id.wheel_view_1));
        wheelViews.add((WheelView) findViewById(R.id.wheel_view_2));
        wheelViews.add((WheelView) findViewById(R.id.wheel_view_3));

        saveButton = findViewById(R.id.button_save);
        saveButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveWeight();
                }
            });

        // Adapters must be set before loadWeightIntoWheels moves the wheels with setCurrentItem.
        setupWheels();

        loadWeightIntoWheels();

        // Runs last, once every view is in place.
        EducationManager.advance(this, R.id.dialog_education);
    }

    private void setWheelItem(int index, int value) {
        // Out-of-range indices are ignored; setWeightText below does the same.
        if ((index >= 0) && (index < wheelViews.size())) {
            wheelViews.get(index).setCurrentItem(value);
        }
    }

    private void setWeightText(int index, int weight) {
        if ((index >= 0) && (index < weightViews.size())) {
            weightViews.get(index).setText(String.valueOf(weight));
        }
    }

    @Override
    public Activity getHostActivity() {
        return this;
    }
}
