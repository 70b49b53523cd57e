/*
 * Package-private static checks called by the profile fields; each passes the text straight to
 * ValidationUtils, except matchesConfirm, which compares the two values itself.
 */
package com.pelvivio.aps.runner.ui.view.account.profile;

import com.pelvivio.aps.runner.utils.ValidationUtils;

/**
 * Checks of the profile input fields, on top of {@link ValidationUtils}.
 */
final class ProfileValidator {

    private ProfileValidator() {
    }

    /**
     * @return true when a required field holds more than white space
     */
    static boolean isValid(String text) {
        return ValidationUtils.isNonEmpty(text);
    }

    /**
     * @return true when the text matches the pattern of a {@link PatternInputField}: digits only
     */
    static boolean isValidPattern(String text) {
        return ValidationUtils.isValidNumeric(text);
    }

    static boolean isValidPhone(String text) {
        return ValidationUtils.isValidPhone(text);
    }

    static boolean isValidEmail(String text) {
        return ValidationUtils.isValidEmail(text);
    }

    /**
     * @param country country code the postal code belongs to, or null
     */
    static boolean isValidPostalCode(String text, String country) {
        // The country is passed to isValidZip unchanged, including when it is null.
        return ValidationUtils.isValidZip(text, country);
    }

    /**
     * @return true when the confirmation equals the value it confirms; without that value it fails
     */
    static boolean matchesConfirm(String text, String source) {
        // Comparing from source means a null text never throws; for example source "abc" with text
        // null gives false, and both null also give false.
        return source != null && source.equals(text);
    }
}
