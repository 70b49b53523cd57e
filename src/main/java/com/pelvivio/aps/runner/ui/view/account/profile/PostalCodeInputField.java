/*
 * Same flow as the e-mail field: the base required check first, then the country rule, then the
 * warning update.
 */
package com.pelvivio.aps.runner.ui.view.account.profile;

/**
 * Input field for a postal code, checked by the rule of the country passed as the first element
 * of params (none: the US rule).
 */
public class PostalCodeInputField extends ValidatedInputField {

    public PostalCodeInputField(String hintString, boolean required) {
        super(hintString, required);
    }

    @Override
    public boolean isValid(String... params) {
        boolean isValid = super.isValid();
        if (isValid) {
            // An empty optional postal code counts as valid.
            if (isMissing()) {
                isValid = true;
            } else {
                // A null array and an empty one both fall back to a null country; for example
                // isValid() checks the text with null, while isValid("CA") checks it with "CA".
                String country = params != null && params.length != 0 ? params[0] : null;
                isValid = ProfileValidator.isValidPostalCode(getText(), country);
            }
        }
        updateWarning(isValid);
        return isValid;
    }
}
