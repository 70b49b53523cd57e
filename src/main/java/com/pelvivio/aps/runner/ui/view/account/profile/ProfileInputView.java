/*
 * Edit text that switches between a warning look and a normal look. The warning uses fixed colour
 * and background resources, while the normal background is looked up by name from the current
 * trainer's id.
 */
package com.pelvivio.aps.runner.ui.view.account.profile;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;

public class ProfileInputView extends AppCompatEditText {

    public ProfileInputView(Context context) {
        super(context);
    }

    public ProfileInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setWarning(boolean setWarning) {

        if (setWarning) {
            setTextColor(ContextCompat.getColor(getContext(), R.color.profile_warn));
            setBackgroundResource(R.drawable.bkg_profile_input_warn);
        } else {
            setTextColor(ContextCompat.getColor(getContext(), R.color.text_message));
            // The drawable name is built at runtime, so trainer id x gives bkg_profile_input_x;
            // getIdentifier returns 0 when no such drawable exists, and a resource id of 0 clears
            // the background.
            String drawableString = String.format("bkg_profile_input_%s", RunnerAndroidApplication.getInstance().getTrainer().getTrainerId());
            setBackgroundResource(getContext().getResources().getIdentifier(drawableString, "drawable", getContext().getPackageName()));
        }
    }
}
