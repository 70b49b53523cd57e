/*
 * Checks that a confirmation entry matches a source string passed as the first argument to
 * isValid; an empty optional field passes, and the warning style follows the result.
 */
package com.pelvivio.aps.runner.ui.view.account.profile;

public class ConfirmInputField extends ValidatedInputField {

    public ConfirmInputField(String hintString, boolean required) {
        super(hintString, required);
    }

    @Override
    public boolean isValid(String... params) {
        boolean isValid = super.isValid();
        if (isValid)
        {
            if (isMissing())
            {
                isValid = true;
            }
            else
            {
                // With no params, source stays null and the decision for that case is left to
                // ProfileValidator.matchesConfirm.
                String source = null;
                if (params != null && params.length != 0)
                {
                    source = params[0];
                }

                isValid = ProfileValidator.matchesConfirm(getText(), source);
            }
        }
        updateWarning(isValid);
        return isValid;
    }
}
