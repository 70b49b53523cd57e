/*
 * Shows a gender choice as two radio buttons under a hint label and maps their checked state to
 * and from the Gender enum. bindViews must run before getGender or setGender, which use the
 * buttons directly; refreshHint tolerates an unbound label.
 */
package com.pelvivio.aps.runner.ui.view.account.profile;

import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelvivio.runner.pojo.Gender;

public class GenderSelectField extends ProfileField {

    TextView hintView;
    RadioGroup genderGroup;
    RadioButton maleButton;
    RadioButton femaleButton;

    public GenderSelectField(String hintString, boolean required) {
        super(hintString, required);
    }

    public void bindViews(TextView hintView, RadioGroup genderGroup, RadioButton maleButton, RadioButton femaleButton) {
        this.hintView = hintView;
        // Required fields get " *" appended, so the hint Gender becomes Gender *.
        this.hintView.setHint(String.format("%s%s", hintString, isRequired() ? " *" : ""));
        this.genderGroup = genderGroup;
        this.maleButton = maleButton;
        this.femaleButton = femaleButton;
    }

    @Override
    protected void refreshHint() {
        if (hintView != null) {
            hintView.setHint(String.format("%s%s", hintString, isRequired() ? " *" : ""));
        }
    }

    public Gender getGender() {
        if (maleButton.isChecked()) {
            return Gender.MALE;
        } else if (femaleButton.isChecked()) {
            return Gender.FEMALE;
        } else {
            // Neither button checked maps to NONE.
            return Gender.NONE;
        }
    }

    public void setGender(String gender) {

        // Matches enum constant names case-insensitively, so "male" checks the male button; any
        // other value, including null, clears both buttons.
        if (Gender.MALE.name().equalsIgnoreCase(gender)) {
            maleButton.setChecked(true);
            femaleButton.setChecked(false);
        } else if (Gender.FEMALE.name().equalsIgnoreCase(gender)) {
            maleButton.setChecked(false);
            femaleButton.setChecked(true);
        } else {
            maleButton.setChecked(false);
            femaleButton.setChecked(false);
        }
    }
}
