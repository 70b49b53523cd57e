/*
 * Lets the user view and edit their account profile and avatar. It acts as the view side of an
 * EditProfilePresenter, which runs the load, update and upload requests and reports back through
 * the EditProfileView callbacks. The presenter is created in onCreate and attached in
 * onViewCreated; onActivityCreated then binds the form fields and starts the load, and
 * onProfileLoaded stores the profile and fills the form. Saving validates the fields, copies only
 * the values that differ from the loaded profile into a fresh UserProfile and sends it; a
 * successful update leaves the screen at once, or at the next onResume if the fragment is not
 * resumed. A picked photo goes through AvatarEditActivity, and the edited image is previewed and
 * uploaded under one non-cancelable progress dialog, which the load, save and upload result
 * callbacks dismiss.
 */
package com.pelvivio.aps.runner.ui.view.account;

import editprofile.EditProfilePresenter;
import editprofile.EditProfileView;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.RequestFailedEvent;
import com.pelvivio.aps.runner.exception.RunnerException;
import com.pelvivio.aps.runner.ui.view.account.profile.CountrySelectField;
import com.pelvivio.aps.runner.ui.view.account.profile.DateSelectField;
import com.pelvivio.aps.runner.ui.view.account.profile.EmailInputField;
import com.pelvivio.aps.runner.ui.view.account.profile.GenderSelectField;
import com.pelvivio.aps.runner.ui.view.account.profile.PhoneInputField;
import com.pelvivio.aps.runner.ui.view.account.profile.PostalCodeInputField;
import com.pelvivio.aps.runner.ui.view.account.profile.ValidatedInputField;
import com.pelvivio.aps.runner.ui.view.base.AppBaseFragment;
import com.pelvivio.aps.runner.ui.widget.CircleFadingNetworkImageView;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.pelvivio.runner.pojo.Gender;
import com.pelvivio.runner.pojo.UserProfile;

public class EditProfileFragment extends AppBaseFragment implements EditProfileView {

    public static final String TAG = EditProfileFragment.class.getSimpleName();

    /**
     * Request code passed to startActivityForResult for AvatarEditActivity; onActivityResult acts
     * only on results that carry this code together with RESULT_OK.
     */
    private static final int REQUEST_CODE_AVATAR_EDIT = 201;

    /**
     * Stage values for showProgressDialog; each one selects the message shown while loading,
     * saving or uploading the avatar.
     */
    private static final int PROGRESS_DIALOG_STAGE_LOAD = 0;
    private static final int PROGRESS_DIALOG_STAGE_SAVE = 1;
    private static final int PROGRESS_DIALOG_STAGE_UPLOADING_AVATAR = 2;

    /**
     * Target size in pixels, sent to AvatarEditActivity and used again to decode the edited image
     * for the on-screen preview.
     */
    private static final int AVATAR_MAX_WIDTH = 200;
    private static final int AVATAR_MAX_HEIGHT = 200;

    /**
     * Created once in onCreate and attached in onViewCreated, so it exists before
     * onActivityCreated starts the load.
     */
    private EditProfilePresenter presenter;

    private NestedScrollView scrollView;

    private ValidatedInputField displayNameField;
    private ValidatedInputField firstNameField;
    private ValidatedInputField lastNameField;
    private DateSelectField dateOfBirthField;
    private EmailInputField emailField;
    private GenderSelectField genderField;
    private PhoneInputField phoneField;
    private ValidatedInputField streetField;
    private ValidatedInputField address2Field;
    private ValidatedInputField cityField;
    private ValidatedInputField stateField;
    private PostalCodeInputField postalCodeField;
    private CountrySelectField countryField;
    private CircleFadingNetworkImageView avatarView;

    private ProgressDialog progressDialog;
    /**
     * Profile as last loaded from the server; null until onProfileLoaded runs. It is the baseline
     * every edit is compared against, and saveProfile does nothing while it is null.
     */
    private UserProfile savedProfile;
    /**
     * Holds only the fields that differ from savedProfile; it is rebuilt from scratch on each
     * save.
     */
    private UserProfile editedProfile;
    /**
     * Set when a successful update arrives while the fragment is not resumed, so onResume performs
     * the back navigation instead. It is cleared on view creation and before each new save or
     * upload request.
     */
    private boolean popOnResume;

    /**
     * Open camera intent.
     */
    private void onAvatarClicked() {
        // Keyboards are hidden first so the soft keyboard is not left open while the photo choice
        // runs.
        attachFieldsToActivity();
        retryPhotoChoice();
    }

    /** Update all address fields state - in case all are empty, none of them should be required. */
    private void updateAddressFieldsState() {
        final boolean b = TextUtils.isEmpty(streetField.getText())
                && TextUtils.isEmpty(address2Field.getText())
                && TextUtils.isEmpty(cityField.getText())
                && TextUtils.isEmpty(postalCodeField.getText())
                && TextUtils.isEmpty(countryField.getText());

        if (b) {
            streetField.setRequired(false);
            cityField.setRequired(false);
            stateField.setRequired(false);
            postalCodeField.setRequired(false);
            countryField.setRequired(false);
        } else {
            streetField.setRequired(true);
            cityField.setRequired(true);
            stateField.setRequired(true);
            postalCodeField.setRequired(true);
            countryField.setRequired(true);
        }
    }

    /** Take the focus and the keyboard off the input fields. */
    private void attachFieldsToActivity() {
        // Covers the nine free-text fields; display name, date, gender and country are not touched
        // here.
        final FragmentActivity activity = getActivity();

        firstNameField.hideKeyboard(activity);
        lastNameField.hideKeyboard(activity);
        emailField.hideKeyboard(activity);
        phoneField.hideKeyboard(activity);
        streetField.hideKeyboard(activity);
        address2Field.hideKeyboard(activity);
        cityField.hideKeyboard(activity);
        stateField.hideKeyboard(activity);
        postalCodeField.hideKeyboard(activity);
    }

    @Override
    protected void hideProgressDialog() {
        // Does nothing when no dialog has been created or it is already gone, so every callback
        // can call it unconditionally.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /** Load profile data. */
    private void loadProfile() {
        // The progress dialog is shown only when a request was actually started; offline, a toast
        // appears and the form keeps its current visibility.
        if (RunnerAndroidApplication.isNetworkConnected()) {
            presenter.loadProfile();
            showProgressDialog(PROGRESS_DIALOG_STAGE_LOAD);
        } else {
            Toast.makeText(getActivity(), getString(R.string.network_offline), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /** Validate fields and save. */
    private void saveProfile() {
        // A save before the profile has loaded is ignored, because there is no baseline to compare
        // the form against.
        if (savedProfile == null) {
            return;
        }

        // Keyboards are hidden before any alert, toast or progress dialog can appear.
        attachFieldsToActivity();

        if (!RunnerAndroidApplication.isNetworkConnected()) {
            Toast.makeText(getActivity(), getString(R.string.network_offline), Toast.LENGTH_SHORT)
                    .show();
            return;
        }


        // validateInputs shows its own alert on failure, so a false result simply ends the save.
        if (validateInputs()) {
            // A fresh object means that only changed values are set on the profile sent to the
            // server.
            editedProfile = new UserProfile();

            copyChangedFields(savedProfile, editedProfile);
            showProgressDialog(PROGRESS_DIALOG_STAGE_SAVE);

            // Reset so that only this request's success decides whether onResume should leave the
            // screen.
            popOnResume = false;
            presenter.updateProfile(editedProfile);
        }
    }

    /**
     * Checks fields in a fixed order and stops at the first invalid one, showing that field's
     * alert, so the user sees one problem at a time. Gender and date of birth are not checked
     * here.
     */
    private boolean validateInputs() {
        if (!displayNameField.isValid()) {
            showAlert(R.string.user_profile_error_hint_display_name_title, R.string.user_profile_error_hint_display_name_message);
            return false;
        }

        if (!firstNameField.isValid()) {
            showAlert(R.string.user_profile_error_hint_first_name_title, R.string.user_profile_error_hint_first_name_message);
            return false;
        }

        if (!lastNameField.isValid()) {
            showAlert(R.string.user_profile_error_hint_last_name_title, R.string.user_profile_error_hint_last_name_message);
            return false;
        }

        if (!emailField.isValid()) {
            showAlert(R.string.user_profile_error_hint_email_title, R.string.user_profile_error_hint_email_message);
            return false;
        }

        if (!phoneField.isValid()) {
            showAlert(R.string.user_profile_error_hint_phone_number_title, R.string.user_profile_error_hint_phone_number_message);
            return false;
        }

        if (!streetField.isValid()) {
            showAlert(R.string.user_profile_error_hint_street_title, R.string.user_profile_error_hint_street_message);
            return false;
        }

        if (!cityField.isValid()) {
            showAlert(R.string.user_profile_error_hint_city_title, R.string.user_profile_error_hint_city_message);
            return false;
        }

        if (!stateField.isValid()) {
            showAlert(R.string.user_profile_error_hint_state_title, R.string.user_profile_error_hint_state_message);
            return false;
        }

        if (!countryField.isValid()) {
            showAlert(R.string.user_profile_error_hint_country_title, R.string.user_profile_error_hint_country_message);
            return false;
        }

        // The postal code is checked last, and its check takes the country field's text as input.
        if (!postalCodeField.isValid(countryField.getText())) {
            showAlert(R.string.user_profile_error_hint_zip_title, R.string.user_profile_error_hint_zip_message);
            return false;
        }

        return true;
    }

    /**
     * Must run before populateFields, validateInputs or copyChangedFields, since all of them read
     * the field objects created here.
     */
    private void initViews(View root) {
        avatarView = root.findViewById(R.id.image_view_avatar);
        root.findViewById(R.id.layout_user_avatar).setOnClickListener(v -> onAvatarClicked());

        displayNameField = new ValidatedInputField(getString(R.string.user_profile_label_display_name), true);
        displayNameField.bindView(root.findViewById(R.id.edit_text_display_name));

        firstNameField = new ValidatedInputField(getString(R.string.user_profile_label_first_name), true);
        firstNameField.bindView(root.findViewById(R.id.edit_text_first_name));

        lastNameField = new ValidatedInputField(getString(R.string.user_profile_label_last_name), true);
        lastNameField.bindView(root.findViewById(R.id.edit_text_last_name));

        dateOfBirthField = new DateSelectField(getString(R.string.user_profile_label_data_of_birth), true);
        dateOfBirthField.bindView(root.findViewById(R.id.text_view_date_of_birth));
        // The date field's listener hides the text fields' keyboards.
        dateOfBirthField.setListener(this::attachFieldsToActivity);

        emailField = new EmailInputField(getString(R.string.user_profile_label_email_address), true);
        emailField.bindView(root.findViewById(R.id.edit_text_email));

        genderField = new GenderSelectField(getString(R.string.user_profile_label_gender), false);
        genderField.bindViews(
                root.findViewById(R.id.text_view_gender),
                root.findViewById(R.id.radio_group_gender),
                root.findViewById(R.id.radio_button_male),
                root.findViewById(R.id.radio_button_female)
        );

        phoneField = new PhoneInputField(getString(R.string.user_profile_label_phone_number), false);
        phoneField.bindView(root.findViewById(R.id.edit_text_phone));

        streetField = new ValidatedInputField(getString(R.string.user_profile_label_street_address), true);
        streetField.bindView(root.findViewById(R.id.edit_text_address1));
        // Every address control, including the country picker's selection listener, calls
        // updateAddressFieldsState, so the required flags follow the text as the user edits it.
        streetField.setChangeListener(s -> updateAddressFieldsState());

        address2Field = new ValidatedInputField(getString(R.string.user_profile_label_address_line_2), false);
        address2Field.bindView(root.findViewById(R.id.edit_text_address2));
        address2Field.setChangeListener(s -> updateAddressFieldsState());

        cityField = new ValidatedInputField(getString(R.string.user_profile_label_city), true);
        cityField.bindView(root.findViewById(R.id.edit_text_city));
        cityField.setChangeListener(s -> updateAddressFieldsState());

        stateField = new ValidatedInputField(getString(R.string.user_profile_label_state), true);
        stateField.bindView(root.findViewById(R.id.edit_text_state));
        // State input is limited to two characters.
        stateField.setMaxLength(2);
        stateField.setChangeListener(s -> updateAddressFieldsState());

        postalCodeField = new PostalCodeInputField(getString(R.string.user_profile_label_postal_code), true);
        postalCodeField.bindView(root.findViewById(R.id.edit_text_zip));
        postalCodeField.setChangeListener(s -> updateAddressFieldsState());

        countryField = new CountrySelectField(getString(R.string.user_profile_label_country), true);
        countryField.bindView(root.findViewById(R.id.text_view_country));
        countryField.setSelectionListener(s -> updateAddressFieldsState());
    }

    /**
     * Hide keyboard for the fragment.
     */
    public void hideKeyboard() {
        // Runs on every scroll change through the listener set in onActivityCreated, so it checks
        // for a missing activity and view each time.
        if(getActivity() != null) {
            final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null && getView() != null) {
                inputMethodManager.hideSoftInputFromWindow(getView()
                        .getWindowToken(), 0);
            }
        }
    }

    /**
     * Shows why a request failed: the friendly title and message of a RunnerException, otherwise
     * the action and the error's own message.
     */
    private void handleError(String action, Throwable e) {
        if (e instanceof RunnerException) {
            RunnerException error = (RunnerException) e;
            showErrorDialog(error.getCustomerFriendlyTitle(), error.getCustomerFriendlyMessage(action));
        } else {
            // With a null error the dialog shows the action as title and a null message.
            showErrorDialog(action, e != null ? e.getMessage() : null);
        }
    }

    @Override
    public void onUploadAvatarError(Throwable e) {
        // Error callbacks dismiss the progress dialog before showing the error, so the two never
        // overlap.
        hideProgressDialog();
        handleError("Upload Avatar", e);
    }

    @Override
    public void onSaveProfileError(Throwable e) {
        hideProgressDialog();
        handleError("Save Profile", e);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView returns the layout inflated in onCreateView, which runs before this method.
        scrollView = getView().findViewById(R.id.scroll_view);
        // Scrolling the form dismisses the soft keyboard.
        scrollView.getViewTreeObserver()
                .addOnScrollChangedListener(this::hideKeyboard);
        initViews(getView());

        // The load starts before the form is filled. If this fragment instance still holds a
        // profile from an earlier load, that profile is shown at once while the new load runs;
        // otherwise the form stays invisible until onProfileLoaded calls populateFields.
        loadProfile();

        if (savedProfile != null) {
            populateFields(savedProfile);
        } else {
            scrollView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both the request code and RESULT_OK must match; a cancelled editor, a missing intent or
        // an empty path leaves the avatar unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_AVATAR_EDIT) {
            if (data != null) {
                final String editedAvatarUrl = data.getStringExtra("edited_avatar_bitmap_path");

                if (!TextUtils.isEmpty(editedAvatarUrl)) {
                    uploadAvatar(editedAvatarUrl);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new EditProfilePresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        // A freshly created view starts with no pending back navigation.
        popOnResume = false;

        return rootView;
    }

    /**
     * Failed requests are matched to one of three API paths, ignoring case, and any other method
     * is ignored. Each match dismisses the progress dialog and shows the error's friendly title
     * and its message for that action.
     */
    public void onEvent(RequestFailedEvent event) {
        if (event.getApiMethod().equalsIgnoreCase("/api?action=getUserProfile")) {

            hideProgressDialog();
            showMessageDialog(
                    event.getError().getCustomerFriendlyTitle(),
                    event.getError().getCustomerFriendlyMessage("load user profile")
            );
        } else if (event.getApiMethod().equalsIgnoreCase("/api?action=updateUserProfile")) {

            hideProgressDialog();
            showMessageDialog(
                    event.getError().getCustomerFriendlyTitle(),
                    event.getError().getCustomerFriendlyMessage("update user profile")
            );
        } else if (event.getApiMethod().equalsIgnoreCase("/uploadUserAvatar")) {

            hideProgressDialog();
            showMessageDialog(
                    event.getError().getCustomerFriendlyTitle(),
                    event.getError().getCustomerFriendlyMessage("upload user avatar")
            );
        }
    }

    @Override
    public void onResume() {
        super.onResume();


        // Performs the back navigation that a successful update postponed; the flag is cleared
        // first so it runs only once.
        if (popOnResume && getActivity() != null) {
            popOnResume = false;
            getActivity().onBackPressed();
        }

        if (getActivity() != null) {
            // The action bar belongs to the activity, so its title, back handler and Save button
            // are set again on every resume to point at this fragment.
            final TransparentActionBar actionBar = getActivity().findViewById(R.id.transparentActionBar);
            if (actionBar != null) {
                actionBar.setCenterText(R.string.settings_edit_profile);
                actionBar.setOnBackClickListener(v -> {
                    attachFieldsToActivity();
                    hideKeyboard();

                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                });

                // Save calls saveProfile, which returns at once until a profile has loaded.
                actionBar.setRightButton(R.string.user_profile_save, v -> saveProfile());
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        attachPresenter(presenter, this);
    }


    /**
     * Check if value was changed.
     *
     * @param oldValue    Old value;
     * @param editedValue New value;
     * @return {@code true} if changed, {@code false} otherwise.
     */
    private boolean isValueChanged(String oldValue, String editedValue) {
        // Two empty values, null or "", count as unchanged. Otherwise a value counts as changed
        // when the old one is empty or differs exactly, case included. Examples: old null and new
        // "" gives false; old null and new "Ann" gives true; old "Ann" and new "ann" gives true;
        // old "Ann" and new "" gives true.
        if (TextUtils.isEmpty(oldValue) && TextUtils.isEmpty(editedValue)) {
            return false;
        }

        return TextUtils.isEmpty(oldValue) || !oldValue.equals(editedValue);
    }

    private void populateFields(UserProfile profile) {
        // The form becomes visible only once there is a profile to show.
        scrollView.setVisibility(View.VISIBLE);

        // Only non-empty values are written, so a field with no stored value keeps whatever text
        // it already holds.
        if (!TextUtils.isEmpty(profile.getProfilePhoto())) {
            avatarView.loadImage(profile.getProfilePhoto(), RunnerAndroidApplication.getInstance()
                    .getImageLoader());
        }

        if (!TextUtils.isEmpty(profile.getDisplayName())) {
            displayNameField.setText(profile.getDisplayName());
        }

        if (!TextUtils.isEmpty(profile.getFirstName())) {
            firstNameField.setText(profile.getFirstName());
        }

        if (!TextUtils.isEmpty(profile.getLastName())) {
            lastNameField.setText(profile.getLastName());
        }

        if (profile.getBirthday() != null) {
            dateOfBirthField.setDate(profile.getBirthday());
        }

        if (!TextUtils.isEmpty(profile.getEmail())) {
            emailField.setText(profile.getEmail());
        }

        // Gender.NONE leaves the gender controls as they are; any other value is passed by its
        // enum name.
        if (profile.getGender() != Gender.NONE) {
            genderField.setGender(profile.getGender().name());
        }

        if (!TextUtils.isEmpty(profile.getPhoneNumber())) {
            phoneField.setText(profile.getPhoneNumber());
        }

        if (!TextUtils.isEmpty(profile.getStreet())) {
            streetField.setText(profile.getStreet());
        }

        if (!TextUtils.isEmpty(profile.getAddress2())) {
            address2Field.setText(profile.getAddress2());
        }

        if (!TextUtils.isEmpty(profile.getCity())) {
            cityField.setText(profile.getCity());
        }

        if (!TextUtils.isEmpty(profile.getState())) {
            stateField.setText(profile.getState());
        }

        if (!TextUtils.isEmpty(profile.getZip())) {
            postalCodeField.setText(profile.getZip());
        }

        if (!TextUtils.isEmpty(profile.getCountry())) {
            countryField.setText(profile.getCountry());
        }

        // Recomputes the address requirements from the filled values, so a profile with no address
        // leaves all address fields optional.
        updateAddressFieldsState();
    }

    @Override
    public void onLoadProfileError(Throwable e) {
        hideProgressDialog();
        handleError("Load Profile", e);
    }

    /**
     * Copy all changed fields.
     *
     * @param profile Profile object, containing original values;
     * @param changed Changed profile. Will contain user edits at the end.
     */
    private void copyChangedFields(UserProfile profile, UserProfile changed) {
        // Null arguments skip the copy and leave changed untouched.
        if (profile == null || changed == null) {
            return;
        }

        // Each text field goes through isValueChanged, so clearing a stored value sends the empty
        // text, while leaving an empty field empty sends nothing.
        String value = displayNameField.getText();
        if (isValueChanged(profile.getDisplayName(), value)) {
            changed.setDisplayName(value);
        }

        value = firstNameField.getText();
        if (isValueChanged(profile.getFirstName(), value)) {
            changed.setFirstName(value);
        }

        value = lastNameField.getText();
        if (isValueChanged(profile.getLastName(), value)) {
            changed.setLastName(value);
        }

        // A birthday change is recorded when a date is picked and the profile has no stored
        // birthday or a different one.
        if (dateOfBirthField.getDate() != null && (profile.getBirthday() == null || profile.getBirthday()
                .compareTo(dateOfBirthField.getDate()) != 0)) {
            changed.setBirthday(dateOfBirthField.getDate());
        }

        value = emailField.getText();
        if (isValueChanged(profile.getEmail(), value)) {
            changed.setEmail(value);
        }


        // Gender is sent whenever the picked value is not equal to the stored one.
        if (!((profile.getGender()).equals(genderField.getGender()))) {
            changed.setGender(genderField.getGender());
        }

        value = phoneField.getText();
        if (isValueChanged(profile.getPhoneNumber(), value)) {
            changed.setPhoneNumber(value);
        }

        value = streetField.getText();
        if (isValueChanged(profile.getStreet(), value)) {
            changed.setStreet(value);
        }

        value = address2Field.getText();
        if (isValueChanged(profile.getAddress2(), value)) {
            changed.setAddress2(value);
        }

        value = cityField.getText();
        if (isValueChanged(profile.getCity(), value)) {
            changed.setCity(value);
        }

        value = stateField.getText();
        if (isValueChanged(profile.getState(), value)) {
            changed.setState(value);
            // A changed state also carries the current country text, even when the country itself
            // did not change; the country check below may then set the same value again.
            changed.setCountry(countryField.getText());
        }

        value = postalCodeField.getText();
        if (isValueChanged(profile.getZip(), value)) {
            changed.setZip(value);
        }

        value = countryField.getText();
        if (isValueChanged(profile.getCountry(), value)) {
            changed.setCountry(value);
        }
    }

    @Override
    public void onPhotoSelected(String avatarPath) {
        // The picked photo goes to AvatarEditActivity with the target size; its result comes back
        // through onActivityResult under REQUEST_CODE_AVATAR_EDIT.
        final Intent intent = new Intent(getActivity(), AvatarEditActivity.class);

        intent.putExtra("avatar_url", avatarPath);
        intent.putExtra("avatar_target_width", AVATAR_MAX_WIDTH);
        intent.putExtra("avatar_target_height", AVATAR_MAX_HEIGHT);

        startActivityForResult(intent, REQUEST_CODE_AVATAR_EDIT);
    }

    @Override
    public void onAvatarUploaded(Boolean success) {
        hideProgressDialog();

        // The progress dialog is always dismissed, but the toast is skipped when the fragment has
        // no activity.
        if (getActivity() != null) {

            final String message = success ? "Avatar of profile has update." : "Avatar of profile upload failed.";
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Show progress dialog with default activity title and stage message.
     *
     * @param stage one of the PROGRESS_DIALOG_STAGE_* values.
     */
    private void showProgressDialog(int stage) {
        // Nothing is shown without an activity to host the dialog.
        if (getActivity() == null) {
            return;
        }

        // Any dialog from an earlier stage is dismissed first, so at most one is on screen and
        // progressDialog always refers to it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        int message = 0;

        if (stage == PROGRESS_DIALOG_STAGE_LOAD) {
            message = R.string.user_profile_progress_msg_load;
        } else if (stage == PROGRESS_DIALOG_STAGE_SAVE) {
            message = R.string.user_profile_progress_msg_save;
        } else if (stage == PROGRESS_DIALOG_STAGE_UPLOADING_AVATAR) {
            message = R.string.user_profile_progress_msg_upload_avatar;
        }

        progressDialog = ProgressDialog.show(
                getActivity(),
                getString(R.string.user_profile_progress_title),
                getString(message)
        );
        // Not cancelable, so it stays until one of the result callbacks dismisses it.
        progressDialog.setCancelable(false);
    }

    @Override
    public void onProfileLoaded(UserProfile profile) {
        hideProgressDialog();
        // The loaded profile becomes the baseline for later change detection in copyChangedFields.
        savedProfile = profile;
        populateFields(savedProfile);
    }

    @Override
    public void onProfileUpdated(Boolean success) {
        hideProgressDialog();

        // A null result counts as failure, as does false; the screen then stays open so the user
        // can try again.
        if (!Boolean.TRUE.equals(success)) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "Profile update failed.", Toast.LENGTH_SHORT)
                        .show();
            }
            return;
        }

        if (getActivity() != null) {
            Toast.makeText(getActivity(), "Profile has update.", Toast.LENGTH_SHORT)
                    .show();
        }

        // Back navigation runs only while resumed; otherwise it is postponed to onResume through
        // popOnResume.
        if (isResumed() && getActivity() != null) {
            getActivity().onBackPressed();
        } else {
            popOnResume = true;
        }
    }

    /**
     * Show the image at the specified path as avatar and upload it.
     *
     * @param avatarPath Path to avatar;
     */
    private void uploadAvatar(String avatarPath) {
        // The preview is decoded at the avatar target size and shown before the network check, so
        // the new image appears even when the upload cannot start.
        final Bitmap showAvatarPath = decodeSampledBitmap(avatarPath, AVATAR_MAX_WIDTH, AVATAR_MAX_HEIGHT);

        if (showAvatarPath != null) {
            avatarView.setImageBitmap(showAvatarPath);
        }

        attachFieldsToActivity();

        if (!RunnerAndroidApplication.isNetworkConnected()) {
            Toast.makeText(getActivity(), getString(R.string.network_offline), Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        showProgressDialog(PROGRESS_DIALOG_STAGE_UPLOADING_AVATAR);

        // Reset so that a pending back navigation from an earlier update does not close the screen
        // during the upload.
        popOnResume = false;
        presenter.uploadAvatar(avatarPath);
    }
}
