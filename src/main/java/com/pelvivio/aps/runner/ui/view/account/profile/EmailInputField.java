/*
 * Adds an e-mail keyboard and an address check on top of the required-field check of
 * ValidatedInputField.
 */
package com.pelvivio.aps.runner.ui.view.account.profile;

import android.text.InputType;

/**
 * Input field using the e-mail keyboard and checking non-empty text as an e-mail address.
 */
public class EmailInputField extends ValidatedInputField {

    public EmailInputField(String hintString, boolean required) {
        super(hintString, required);
    }

    @Override
    public void bindView(ProfileInputView view) {
        super.bindView(view);
        this.view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }

    @Override
    public boolean isValid(String... params) {
        // The params are not passed on; the base check runs first, and a field that fails it is
        // reported invalid without the address check.
        boolean isValid = super.isValid();
        if (isValid) {
            // An empty optional e-mail counts as valid.
            if (isMissing()) {
                isValid = true;
            } else {
                isValid = ProfileValidator.isValidEmail(getText());
            }
        }
        // The warning is updated on every call, so it also clears once the text becomes valid.
        updateWarning(isValid);
        return isValid;
    }
}
