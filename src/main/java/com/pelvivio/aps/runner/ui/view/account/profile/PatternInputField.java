/*
 * Input field whose non-empty text must also pass ProfileValidator.isValidPattern after the base
 * required check; an empty optional field passes, and the warning style follows the result.
 */
package com.pelvivio.aps.runner.ui.view.account.profile;

public class PatternInputField extends ValidatedInputField {

    public PatternInputField(String hintString, boolean required) {
        super(hintString, required);
    }

    @Override
    public boolean isValid(String... params) {
        boolean isValid = super.isValid();
        if (isValid) {
            if (isMissing()) {
                isValid = true;
            } else {
                isValid = ProfileValidator.isValidPattern(getText());
            }
        }
        updateWarning(isValid);
        return isValid;
    }
}
