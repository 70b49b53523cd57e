/*
 * Static checks for profile form fields; each returns false for null input instead of throwing.
 * Most of them trim surrounding white space before matching, but isValidNumeric does not. The
 * patterns are applied with matches(), so the whole value must fit, not just part of it.
 */
package com.pelvivio.aps.runner.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import util.EmailValidator;

/**
 * Checks of the values typed into the profile forms.
 */
public final class ValidationUtils {

    /**
     * Java's \d matches only ASCII 0 to 9 here, and + rejects the empty string.
     */
    private static final Pattern NUMERIC = Pattern.compile("\\d+");
    /** Digits with the usual separators; at least seven digits are counted separately. */
    private static final Pattern PHONE = Pattern.compile("\\+?[0-9 ().\\-]+");
    /**
     * Matches 12345 or 12345-6789; 12345-678 fails.
     */
    private static final Pattern US_ZIP = Pattern.compile("\\d{5}(-\\d{4})?");
    /**
     * Letter, digit, letter, an optional space or dash, then digit, letter, digit: A1B 2C3,
     * A1B-2C3 and a1b2c3 all match.
     */
    private static final Pattern CA_POSTAL_CODE = Pattern.compile("[A-Za-z]\\d[A-Za-z][ \\-]?\\d[A-Za-z]\\d");
    /**
     * A letter or digit first, then 1 to 9 more characters, so 2 to 10 characters in all.
     */
    private static final Pattern OTHER_POSTAL_CODE = Pattern.compile("[A-Za-z0-9][A-Za-z0-9 \\-]{1,9}");

    /** Postal abbreviations of the US states, the District of Columbia, territories and APO/FPO. */
    private static final Set<String> US_STATES = new HashSet<>(Arrays.asList(
            "AL", "AK", "AZ", "AR", "CA", "CO", "CT", "DE", "FL", "GA", "HI", "ID", "IL", "IN", "IA",
            "KS", "KY", "LA", "ME", "MD", "MA", "MI", "MN", "MS", "MO", "MT", "NE", "NV", "NH", "NJ",
            "NM", "NY", "NC", "ND", "OH", "OK", "OR", "PA", "RI", "SC", "SD", "TN", "TX", "UT", "VT",
            "VA", "WA", "WV", "WI", "WY", "DC", "AS", "GU", "MP", "PR", "VI", "AA", "AE", "AP"));

    /** Dates are typed and shown as MM/dd/yyyy. */
    private static final String DATE_FORMAT = "MM/dd/yyyy";

    private ValidationUtils() {
    }

    /**
     * @return true when the value holds more than white space
     */
    public static boolean isNonEmpty(String value) {
        return value != null && value.trim().length() > 0;
    }

    /**
     * @return true when the value is made of digits only
     */
    public static boolean isValidNumeric(String value) {
        // Leading or trailing spaces fail, since the value is not trimmed.
        return value != null && NUMERIC.matcher(value).matches();
    }

    public static boolean isValidEmail(String value) {
        return value != null && EmailValidator.isValid(value.trim());
    }

    /**
     * @return true when the value is a real date written as MM/dd/yyyy
     */
    public static boolean isValidDate(String value) {
        if (value == null) {
            return false;
        }
        // A new format on each call, since SimpleDateFormat is not thread-safe and this method is
        // static.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        // Non-lenient parsing rejects a date such as 02/30/2021 instead of rolling it into March.
        format.setLenient(false);
        try {
            format.parse(value.trim());
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * @return true when the value is a phone number: digits with spaces, brackets, dots or dashes,
     * an optional leading +, and at least seven digits
     */
    public static boolean isValidPhone(String value) {
        // Only the trimmed value is matched against the pattern. Counting digits in the untrimmed
        // value gives the same result, since spaces are not digits. (555) 123-4567 has 10 digits
        // and passes, 123-4567 has 7 and passes, and 123-456 has 6 and fails.
        if (value == null || !PHONE.matcher(value.trim()).matches()) {
            return false;
        }
        int digits = 0;
        for (int i = 0; i < value.length(); i++) {
            if (Character.isDigit(value.charAt(i))) {
                digits++;
            }
        }
        return digits >= 7;
    }

    /**
     * @return true when the value is the two-letter postal abbreviation of a US state or
     * territory, in either case
     */
    public static boolean isValidUsState(String value) {
        // Locale.US keeps upper-casing independent of the device language, so ny becomes NY.
        return value != null && US_STATES.contains(value.trim().toUpperCase(Locale.US));
    }

    /**
     * @param country country code of the address; null or US checks a US ZIP code (12345 or
     *                12345-6789), CA a Canadian postal code, any other country a plain code of
     *                2 to 10 letters, digits, spaces or dashes
     */
    public static boolean isValidZip(String value, String country) {
        if (value == null) {
            return false;
        }
        String zip = value.trim();
        // An empty country also means US, and so does USA in any case.
        if (country == null || country.isEmpty() || "US".equalsIgnoreCase(country) || "USA".equalsIgnoreCase(country)) {
            return US_ZIP.matcher(zip).matches();
        }
        if ("CA".equalsIgnoreCase(country) || "CAN".equalsIgnoreCase(country)) {
            return CA_POSTAL_CODE.matcher(zip).matches();
        }
        // Any other country gets only the loose length and character check.
        return OTHER_POSTAL_CODE.matcher(zip).matches();
    }
}
