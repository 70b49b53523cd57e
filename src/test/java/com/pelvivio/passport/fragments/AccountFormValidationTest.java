/*
 * Hosts the sign-in, join and forgot-password fragments in a bare FragmentActivity. Each test
 * fills a fragment's edit texts, calls validateForm directly, and reads any refusal from the
 * latest AlertDialog. A refusal message is a newline, usually followed by a field label and a
 * string resource, so expected texts are built from the same resources. Profile fields are checked
 * without a fragment: each is bound to a ProfileInputView and asked isValid against a value such
 * as the other email or a country code.
 */
package com.pelvivio.passport.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvivio.aps.runner.ui.view.account.profile.ConfirmInputField;
import com.pelvivio.aps.runner.ui.view.account.profile.PostalCodeInputField;
import com.pelvivio.aps.runner.ui.view.account.profile.ProfileInputView;
import com.pelvivio.passport.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * What the sign-in, join and forgot-password forms and the profile fields accept before anything
 * is sent, and the message the user is shown when a form is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFormValidationTest {

    /**
     * A new host is built before every test, so each fragment starts from an empty activity.
     */
    private FragmentActivity activity;

    @Before
    public void openHost() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * commitNow attaches the fragment synchronously, so its views and edit text fields are in
     * place when this returns and the test can set text at once.
     */
    private <T extends Fragment> T show(T fragment) {
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** The message of the error dialog shown since the last call, or null if none was shown. */
    private static String shownError() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Resetting after each read makes the next call see only dialogs shown after it. Without
        // the reset, a valid form would still find the earlier error and fail assertNull.
        ShadowAlertDialog.reset();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private String text(int id) {
        return activity.getString(id);
    }

    @Test
    public void signInNeedsBothFieldsAndAWellFormedEmail() {
        SignInFragment signIn = show(SignInFragment.newInstance());

        signIn.emailEditText.setText("runner@example.com");
        signIn.passwordEditText.setText("");
        // A blank password gives one combined username and password message with no field label in
        // front of it.
        assertFalse(signIn.validateForm());
        assertEquals("\n" + text(R.string.dialog_missing_username_password), shownError());

        signIn.emailEditText.setText("runner.example.com");
        signIn.passwordEditText.setText("secret");
        assertFalse(signIn.validateForm());
        // An email without '@' fails the format check, and the message is prefixed with the label
        // "Email".
        assertEquals("\nEmail " + text(R.string.dialog_novalid_txt), shownError());

        signIn.emailEditText.setText("runner@example.com");
        assertTrue(signIn.validateForm());
        assertNull(shownError());
    }

    @Test
    public void joinNeedsMatchingPasswordsAndAnAgeOfThirteen() {
        JoinFragment join = show(JoinFragment.newInstance());
        // The current year is read from the calendar, so the ages below stay 20 and 5 in any year.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        join.firstNameEditText.setText("Ada");
        join.lastNameEditText.setText("Runner");
        join.emailEditText.setText("ada@example.com");
        join.passwordEditText.setText("secret1");
        join.confirmPasswordEditText.setText("secret1");
        // Dates are typed as MM/dd/yyyy. 15 June of twenty years back is well past thirteen.
        join.dobEditText.setText("06/15/" + (year - 20));
        assertTrue(join.validateForm());
        assertNull(shownError());

        join.confirmPasswordEditText.setText("secret2");
        assertFalse(join.validateForm());
        // A mismatch is reported on the confirmation field, under the label "Password Confirm".
        assertEquals("\nPassword Confirm " + text(R.string.dialog_pwdnotmatch_txt), shownError());

        join.confirmPasswordEditText.setText("secret1");
        join.dobEditText.setText("06/15/" + (year - 5));
        assertFalse(join.validateForm());
        // A five-year-old is refused with the age message on the "Date of birth" label.
        assertEquals("\nDate of birth " + text(R.string.signup_overage_txt), shownError());
    }

    @Test
    public void joinRefusesOneWhoseThirteenthBirthdayIsTomorrow() {
        JoinFragment join = show(JoinFragment.newInstance());
        Calendar birthday = Calendar.getInstance();
        // Thirteen years back plus one day is one day short of a thirteenth birthday, the closest
        // refused case to the boundary.
        birthday.add(Calendar.YEAR, -13);
        birthday.add(Calendar.DAY_OF_MONTH, 1);
        join.dobEditText.setText(new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(birthday.getTime()));
        assertFalse(join.validateForm());
        // The assertion uses endsWith because the name, email and password fields are left empty
        // here, so the dialog may list their messages before the age one.
        assertTrue(shownError().endsWith("\nDate of birth " + text(R.string.signup_overage_txt)));
    }

    @Test
    public void forgotPasswordNeedsAnEmailBeforeItSendsTheReset() {
        ForgotPwdFragment forgot = show(ForgotPwdFragment.newInstance(null));

        forgot.emailEditText.setText("");
        assertFalse(forgot.validateForm());
        // A blank email gives the "Email" label with the blank-field resource.
        assertEquals("\nEmail " + text(R.string.dialog_blank_txt), shownError());

        forgot.emailEditText.setText("ada@example.com");
        assertTrue(forgot.validateForm());
        assertNull(shownError());
    }

    @Test
    public void profileFieldsCheckRequiredValuesConfirmationsAndPostalCodesByCountry() {
        // Built with true as the second argument. The checks below show that a blank confirmation
        // is refused.
        ConfirmInputField confirm = new ConfirmInputField("Confirm email", true);
        confirm.bindView(new ProfileInputView(activity));
        confirm.setText("");
        // isValid takes the value the entry must equal. A blank entry does not match it.
        assertFalse(confirm.isValid("ada@example.com"));
        confirm.setText("ada@example.com");
        assertTrue(confirm.isValid("ada@example.com"));
        assertFalse(confirm.isValid("bob@example.com"));

        PostalCodeInputField zip = new PostalCodeInputField("Postal code", false);
        zip.bindView(new ProfileInputView(activity));
        zip.setText("");
        // With false as the second argument, a blank postal code is accepted even for "US".
        assertTrue(zip.isValid("US"));
        zip.setText("1234");
        assertFalse(zip.isValid("US"));
        // The same code is valid for "CA" but not for "US", so the accepted format depends on the
        // country code passed in.
        zip.setText("K1A 0B6");
        assertTrue(zip.isValid("CA"));
        assertFalse(zip.isValid("US"));
    }
}
