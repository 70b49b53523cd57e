/*
 * Phone-number input field: binding switches the keyboard to the phone input type, and validation
 * adds ProfileValidator.isValidPhone to the base required check, accepting empty optional input.
 */
package com.pelvivio.aps.runner.ui.view.account.profile;

import android.text.InputType;

public class PhoneInputField extends ValidatedInputField {

    public PhoneInputField(String hintString, boolean required) {
        super(hintString, required);
    }

    @Override
    public void bindView(ProfileInputView view) {
            super.bindView(view);
            // Runs after super.bindView so that this.view is already set.
            this.view.setInputType(InputType.TYPE_CLASS_PHONE);
    }

    @Override
    public boolean isValid(String... params) {
        boolean isValid = super.isValid();
        if (isValid) {
            if (isMissing()) {
                isValid = true;
            } else {
                isValid = ProfileValidator.isValidPhone(getText());
            }
        }
        updateWarning(isValid);
        return isValid;
    }
}
