/*
 * Loads the signed-in user's profile from the server, shows it in an editable form, and on save
 * sends only the fields that differ from the loaded copy. onActivityCreated builds the form and
 * issues the load request. The onEvent handlers then receive the loaded profile, the update result
 * or a request error for either call, and each one closes the progress dialog. saveProfile does
 * nothing until originalProfile is set by the load. It then checks the network and validates, and
 * bindModel diffs the form against originalProfile into a fresh UserProfile. The address block is
 * required only while any of its fields holds a value, and updateButtonsState recomputes that
 * after a fill.
 */
package com.pelvivio.aps.runner.fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ActivityIntents;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.data.ApiClient;
import com.pelvivio.aps.runner.data.Gender;
import com.pelvivio.aps.runner.data.UserProfile;
import com.pelvivio.aps.runner.views.TransparentActionBar;

import events.RequestErrorEvent;
import events.UserProfileLoadedEvent;
import events.UserProfileUpdatedEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Its ProfileField members are created in bindViews and keep no state across view rebuilds.
 * originalProfile and the static country list outlive the view.
 */
public class UserProfileEditFragment extends RunnerBaseFragment {
    public static final String TAG = UserProfileEditFragment.class.getSimpleName();

    private ScrollView scrollView;
    private ProfileField displayNameField;
    private ProfileField firstNameField;
    private ProfileField lastNameField;
    ProfileField birthDateField;
    /**
     * Held apart from the birth date text, which shows only the MM/dd/yyyy form. showDatePicker
     * and bindModel read this Date, not the text.
     */
    Date birthDate;
    private ProfileField emailField;
    private ProfileField genderField;
    private ProfileField phoneField;
    private ProfileField streetField;
    private ProfileField addressLine2Field;
    private ProfileField cityField;
    private ProfileField stateField;
    private ProfileField zipField;
    private ProfileField countryField;
    private CountryAdapter countryAdapter;

    private ProgressDialog progressDialog;
    private UserProfile originalProfile;
    private UserProfile editedProfile;
    private TextWatcher formWatcher = new FormTextWatcher(this);

    /**
     * Reset to NONE with every new view, then set from the loaded profile in fillForm. bindModel
     * compares it with the original to decide whether gender is sent.
     */
    Gender gender;
    /**
     * Set when an update succeeds while the fragment is not resumed, so the back navigation
     * happens on the next onResume instead.
     */
    private boolean pendingBack;
    /**
     * Set true in onDestroy through markDestroyed, and set back to false at the start of each save
     * request.
     */
    private boolean destroyed;

    private String[] labels;
    /**
     * Static, so the parsed country list is built once per process and shared by every instance of
     * this fragment.
     */
    private static List<CountryEntry> countryEntries;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both are reset here because onCreateView runs again whenever the view is rebuilt for the
        // same fragment instance.
        gender = Gender.NONE;
        View view = inflater.inflate(R.layout.fragment_user_profile, container, false);
        pendingBack = false;
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        scrollView = (ScrollView) getView().findViewById(R.id.userProfileScrollView);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ScrollChangeListener(this));
        bindViews(getView());
        // The request is sent on every view creation, even when a profile is already held. Its
        // result arrives later through onEvent(UserProfileLoadedEvent).
        requestProfile();
        // A profile kept from an earlier view fills the form at once. Otherwise the form stays
        // invisible until the load event calls fillForm, which makes it visible.
        if (originalProfile != null) {
            fillForm(originalProfile);
        } else {
            scrollView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Finishes a back navigation that was deferred because the update succeeded while paused.
        // The flag is cleared first so it fires once.
        if (pendingBack && getActivity() != null) {
            Log.d(TAG, "should back because request is successful");
            pendingBack = false;
            getActivity().onBackPressed();
        }

        TransparentActionBar bar = (TransparentActionBar) getActivity().findViewById(R.id.transparentActionBar);
        if (bar != null) {
            bar.setCenterText(R.string.settings_edit_profile);
            bar.setLeftButtonListener(new ActionBarBackListener(this));
            bar.setRightButton(R.string.user_profile_save, new SaveClickListener(this));
        }
    }

    @Override
    public void onDestroy() {
        markDestroyed();
        super.onDestroy();
    }

    /**
     * A null profile leaves originalProfile unchanged. After a first load that means the form
     * stays hidden and saveProfile stays a no-op.
     */
    public void onEvent(UserProfileLoadedEvent event) {
        dismissProgress();
        if (event.getProfile() != null) {
            originalProfile = event.getProfile();
            fillForm(originalProfile);
        }
    }

    public void onEvent(UserProfileUpdatedEvent event) {
        dismissProgress();
        if (getActivity() != null) {
            Toast.makeText(getActivity(), "Profile has update.", Toast.LENGTH_SHORT).show();
        }

        // Calling onBackPressed while not resumed is avoided. The flag makes onResume perform the
        // navigation instead.
        if (isResumed() && getActivity() != null) {
            getActivity().onBackPressed();
        } else {
            pendingBack = true;
        }
    }

    public void onEvent(RequestErrorEvent event) {
        // Errors are told apart only by the request path, compared ignoring case. Errors for any
        // other path are ignored here and leave the progress dialog open.
        if (event.getPath().equalsIgnoreCase("/api?action=getUserProfile")) {
            dismissProgress();
            showAlertDialogText(event.getError().getTitle(), event.getError().getMessage("load user profile"));
        } else if (event.getPath().equalsIgnoreCase("/api?action=updateUserProfile")) {
            dismissProgress();
            showAlertDialogText(event.getError().getTitle(), event.getError().getMessage("update user profile"));
        }
    }

    private void requestProfile() {
        // When offline, only a toast appears. No request or progress dialog follows, so the form
        // stays hidden if nothing was loaded before.
        if (RunnerAndroidApplication.isNetworkAvailable()) {
            ApiClient client = new ApiClient(RunnerAndroidApplication.getInstance(), RunnerAndroidApplication.getInstance().getHttpClient());
            client.requestUserProfile();
            showProgress(0);
        } else {
            Toast.makeText(getActivity(), getString(R.string.network_offline), Toast.LENGTH_SHORT).show();
        }
    }

    private void bindViews(View view) {
        labels = getResources().getStringArray(R.array.user_profile_labels);
        //Personal Information
        ProfileFieldFactory.createSectionHeader((LinearLayout) view.findViewById(R.id.personInfoLabel), getString(R.string.user_profile_label_personal_info));

        displayNameField = ProfileFieldFactory.createField((LinearLayout) view.findViewById(R.id.displayName), getString(R.string.user_profile_label_display_name));
        displayNameField.setRequired(true);
        displayNameField.inputType = InputType.STRING;

        firstNameField = ProfileFieldFactory.createField((LinearLayout) view.findViewById(R.id.firstName), getString(R.string.user_profile_label_first_name));
        firstNameField.setRequired(true);
        firstNameField.inputType = InputType.STRING;

        lastNameField = ProfileFieldFactory.createField((LinearLayout) view.findViewById(R.id.lastName), getString(R.string.user_profile_label_last_name));
        lastNameField.setRequired(true);
        lastNameField.inputType = InputType.STRING;

        birthDateField = ProfileFieldFactory.createField((LinearLayout) view.findViewById(R.id.birthDate), getString(R.string.user_profile_label_data_of_birth));
        birthDateField.setRequired(true);
        birthDateField.inputType = InputType.STRING;
        // The birth date text cannot take focus, so a tap reaches BirthDateClickListener instead
        // of opening the keyboard.
        birthDateField.editText.setFocusable(false);
        birthDateField.editText.setFocusableInTouchMode(false);
        birthDateField.editText.setOnClickListener(new BirthDateClickListener(this));

        emailField = ProfileFieldFactory.createField((LinearLayout) view.findViewById(R.id.email), getString(R.string.user_profile_label_email_address));
        emailField.setRequired(true);
        emailField.inputType = InputType.EMAIL;

        genderField = ProfileFieldFactory.createField((LinearLayout) view.findViewById(R.id.gender), getString(R.string.user_profile_label_gender));
        genderField.radioGroup.setOnCheckedChangeListener(new GenderCheckListener(this));

        //Contact Information
        ProfileFieldFactory.createSectionHeader((LinearLayout) view.findViewById(R.id.contactInfoLabel), getString(R.string.user_profile_label_contact_info));

        phoneField = ProfileFieldFactory.createField((LinearLayout) view.findViewById(R.id.phoneNumber), getString(R.string.user_profile_label_phone_number));
        // Validation treats the phone as NUMERIC while the keyboard is the phone layout. The
        // platform constant is written with its full name because the unqualified InputType in
        // this class names the field's validation kind.
        phoneField.inputType = InputType.NUMERIC;
        if (phoneField.editText != null) {
            phoneField.editText.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        }

        streetField = ProfileFieldFactory.createField((LinearLayout) view.findViewById(R.id.streetAddress), getString(R.string.user_profile_label_street_address));
        streetField.setRequired(true);
        streetField.inputType = InputType.STRING;
        streetField.editText.addTextChangedListener(formWatcher);

        addressLine2Field = ProfileFieldFactory.createField((LinearLayout) view.findViewById(R.id.addressLine2), getString(R.string.user_profile_label_address_line_2));
        addressLine2Field.inputType = InputType.STRING;
        addressLine2Field.editText.addTextChangedListener(formWatcher);

        cityField = ProfileFieldFactory.createField((LinearLayout) view.findViewById(R.id.city), getString(R.string.user_profile_label_city));
        cityField.setRequired(true);
        cityField.inputType = InputType.STRING;
        cityField.editText.addTextChangedListener(formWatcher);

        stateField = ProfileFieldFactory.createField((LinearLayout) view.findViewById(R.id.stateOrProvince), getString(R.string.user_profile_label_state));
        stateField.setRequired(true);
        stateField.inputType = InputType.STRING;
        if (stateField.editText != null) {
            // Caps the state or province entry at 2 characters. For example, typing "TXA" keeps
            // only "TX".
            InputFilter.LengthFilter inputFilter = new InputFilter.LengthFilter(2);
            stateField.editText.setFilters(new InputFilter[]{inputFilter});
        }
        stateField.editText.addTextChangedListener(formWatcher);

        zipField = ProfileFieldFactory.createField((LinearLayout) view.findViewById(R.id.zip), getString(R.string.user_profile_label_postal_code));
        zipField.setRequired(true);
        zipField.inputType = InputType.ZIP;
        zipField.editText.addTextChangedListener(formWatcher);

        countryField = ProfileFieldFactory.createField((LinearLayout) view.findViewById(R.id.country), getString(R.string.user_profile_label_country));
        countryField.setRequired(true);
        countryField.inputType = InputType.COUNTRY;
        countryAdapter = new CountryAdapter(getActivity());
        countryField.spinner.setAdapter(countryAdapter);
        countryField.spinner.setOnItemSelectedListener(new CountrySelectListener(this));
    }

    /**
     * Empty or null profile values leave the matching field as it is rather than clearing it.
     * setSelection puts the cursor after the filled text.
     */
    private void fillForm(UserProfile profile) {
        scrollView.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(profile.getDisplayName())) {
            displayNameField.editText.setText(profile.getDisplayName());
            displayNameField.editText.setSelection(displayNameField.editText.length());
        }

        if (!TextUtils.isEmpty(profile.getFirstName())) {
            firstNameField.editText.setText(profile.getFirstName());
            firstNameField.editText.setSelection(firstNameField.editText.length());
        }
        if (!TextUtils.isEmpty(profile.getLastName())) {
            lastNameField.editText.setText(profile.getLastName());
            lastNameField.editText.setSelection(lastNameField.editText.length());
        }

        if (profile.getDateOfBirth() != null) {
            birthDate = profile.getDateOfBirth();
            birthDateField.editText.setText(formatDate(profile.getDateOfBirth()));
        }

        if (!TextUtils.isEmpty(profile.getEmail())) {
            emailField.editText.setText(profile.getEmail());
            emailField.editText.setSelection(emailField.editText.length());
        }

        // NONE leaves the radio group untouched. MALE checks the left button and every other
        // gender checks the right one.
        if (profile.getGender() != Gender.NONE) {
            gender = profile.getGender();
            if (profile.getGender() == Gender.MALE) {
                genderField.radioGroup.check(R.id.radioLeft);
            } else {
                genderField.radioGroup.check(R.id.radioRight);
            }
        }

        if (!TextUtils.isEmpty(profile.getPhoneNumber())) {
            phoneField.editText.setText(profile.getPhoneNumber());
            phoneField.editText.setSelection(phoneField.editText.length());
        }

        if (!TextUtils.isEmpty(profile.getAddressLine1())) {
            streetField.editText.setText(profile.getAddressLine1());
            streetField.editText.setSelection(streetField.editText.length());
        }

        if (!TextUtils.isEmpty(profile.getAddressLine2())) {
            addressLine2Field.editText.setText(profile.getAddressLine2());
            addressLine2Field.editText.setSelection(addressLine2Field.editText.length());
        }

        if (!TextUtils.isEmpty(profile.getCity())) {
            cityField.editText.setText(profile.getCity());
            cityField.editText.setSelection(cityField.editText.length());
        }

        if (!TextUtils.isEmpty(profile.getStateProvince())) {
            stateField.editText.setText(profile.getStateProvince());
            stateField.editText.setSelection(stateField.editText.length());
        }

        if (!TextUtils.isEmpty(profile.getPostalCode())) {
            zipField.editText.setText(profile.getPostalCode());
            zipField.editText.setSelection(zipField.editText.length());
        }

        if (!TextUtils.isEmpty(profile.getCountry())) {
            // A code the adapter does not know gives -1 and falls back to the first entry. For
            // example, an unknown "ZZ" selects index 0.
            int countryIndex = countryAdapter.indexOfCountry(profile.getCountry());
            if (countryIndex < 0)
                countryIndex = 0;
            this.countryField.spinner.setSelection(countryIndex);
        }
        // Run after the fill so the address fields' required flags match the loaded address.
        updateButtonsState();
    }

    final void updateButtonsState() {
        boolean emptyFlag = (TextUtils.isEmpty(streetField.editText.getText().toString()));

        emptyFlag = emptyFlag && TextUtils.isEmpty(addressLine2Field.editText.getText().toString());
        emptyFlag = emptyFlag && TextUtils.isEmpty(cityField.editText.getText().toString());
        emptyFlag = emptyFlag && TextUtils.isEmpty(zipField.editText.getText().toString());
        CountryEntry countryEntry = (CountryEntry) countryField.spinner.getSelectedItem();
        emptyFlag = emptyFlag && TextUtils.isEmpty(countryEntry.getCode());

        if (emptyFlag) {
            streetField.setRequired(false);
            cityField.setRequired(false);
            stateField.setRequired(false);
            zipField.setRequired(false);
            countryField.setRequired(false);
        } else {
            streetField.setRequired(true);
            cityField.setRequired(true);
            stateField.setRequired(true);
            zipField.setRequired(true);
            countryField.setRequired(true);
        }
    }

    /**
     * With no birth date chosen yet, the picker opens on the current date. Calendar.MONTH is
     * zero-based, which is the month form DatePickerDialog takes.
     */
    final void showDatePicker() {
        DatePickerDialog.OnDateSetListener dateListener = new BirthDateSetListener(this);
        Calendar c = Calendar.getInstance();
        if (birthDate != null) {
            c.setTime(birthDate);
        }
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateListener, c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    private String formatDate(Date date) {
        if (date != null) {
            // Uses the device's default locale. For example, 3 March 1990 becomes "03/03/1990".
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
            return format.format(date);
        }
        return null;
    }

    // type 0 shows the loading message, any other value the saving message
    private void showProgress(int type) {
        // Nothing is shown while detached from an activity. Any open dialog is dismissed first, so
        // only one exists, and it cannot be cancelled, which holds the user on the form until a
        // result event arrives.
        if (getActivity() != null) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = ProgressDialog.show(getActivity(),
                    getString(R.string.user_profile_progress_title),
                    getString(type == 0 ? R.string.user_profile_progress_msg_load : R.string.user_profile_progress_msg_save));
            progressDialog.setCancelable(false);
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Steps run in order: clear focus, check the network, validate, diff, show progress, send. A
     * failure at any step before the send returns with no request made. The result comes back
     * through onEvent(UserProfileUpdatedEvent) or onEvent(RequestErrorEvent).
     */
    final void saveProfile() {
        if (originalProfile != null) {
            clearFieldFocus();

            if (!RunnerAndroidApplication.isNetworkAvailable()) {
                Toast.makeText(getActivity(), getString(R.string.network_offline), Toast.LENGTH_SHORT).show();
                return;
            }

            boolean result = validateForm();
            if (!result)
                return;

            editedProfile = new UserProfile();
            bindModel(originalProfile, editedProfile);
            destroyed = false;
            showProgress(1);
            // Clears any back navigation left from an earlier save, so only this request's success
            // can trigger one.
            pendingBack = false;
            ApiClient apiClient = new ApiClient(RunnerAndroidApplication.getInstance(), RunnerAndroidApplication.getInstance().getHttpClient());
            apiClient.updateUserProfile(editedProfile);
        }
    }

    public void markDestroyed() {
        destroyed = true;
    }

    /**
     * Checks fields in a fixed order and stops at the first failure, showing that field's alert.
     * Display name and birth date are not checked here.
     */
    private boolean validateForm() {
        if (!firstNameField.validate()) {
            showAlertDialogRes(R.string.user_profile_error_hint_first_name_title, R.string.user_profile_error_hint_first_name_message);
            return false;
        }

        if (!lastNameField.validate()) {
            showAlertDialogRes(R.string.user_profile_error_hint_last_name_title, R.string.user_profile_error_hint_last_name_message);
            return false;
        }

        if (!emailField.validate()) {
            showAlertDialogRes(R.string.user_profile_error_hint_email_title, R.string.user_profile_error_hint_email_message);
            return false;
        }

        if (!phoneField.validate()) {
            showAlertDialogRes(R.string.user_profile_error_hint_phone_number_title, R.string.user_profile_error_hint_phone_number_message);
            return false;
        }

        if (!streetField.validate()) {
            showAlertDialogRes(R.string.user_profile_error_hint_street_title, R.string.user_profile_error_hint_street_message);
            return false;
        }

        if (!cityField.validate()) {
            showAlertDialogRes(R.string.user_profile_error_hint_city_title, R.string.user_profile_error_hint_city_message);
            return false;
        }

        if (!stateField.validate()) {
            showAlertDialogRes(R.string.user_profile_error_hint_state_title, R.string.user_profile_error_hint_state_message);
            return false;
        }

        if (!countryField.validate()) {
            showAlertDialogRes(R.string.user_profile_error_hint_country_title, R.string.user_profile_error_hint_country_message);
            return false;
        }

        // The postal code is checked last because its rule takes the selected country's code as an
        // argument.
        if (!zipField.validate(new String[]{((CountryEntry) countryField.spinner.getSelectedItem()).getCode()})) {
            showAlertDialogRes(R.string.user_profile_error_hint_zip_title, R.string.user_profile_error_hint_zip_message);
            return false;
        }
        return true;
    }

    /**
     * edited starts empty, so each field of it is set only when the form value differs from the
     * original, and unchanged fields are not sent. If either profile is null, nothing is copied.
     */
    private void bindModel(UserProfile original, UserProfile edited) {
        if (original == null || edited == null)
            return;
        String displayName = displayNameField.editText.getText().toString();
        if (valueChanged(original.getDisplayName(), displayName)) {
            edited.setDisplayName(displayName);
        }
        String firstName = firstNameField.editText.getText().toString();
        if (valueChanged(original.getFirstName(), firstName)) {
            edited.setFirstName(firstName);
        }
        String lastName = lastNameField.editText.getText().toString();
        if (valueChanged(original.getLastName(), lastName)) {
            edited.setLastName(lastName);
        }
        // A birth date is sent only when one was chosen and it differs from the original by
        // Date.compareTo. A null original date counts as different.
        if (birthDate != null
                && (original.getDateOfBirth() == null || original.getDateOfBirth().compareTo(birthDate) != 0)) {
            edited.setDateOfBirth(birthDate);
        }
        String email = emailField.editText.getText().toString();
        if (valueChanged(original.getEmail(), email)) {
            edited.setEmail(email);
        }
        if (!original.getGender().equals(gender)) {
            edited.setGender(gender);
        }
        String phoneNumber = phoneField.editText.getText().toString();
        if (valueChanged(original.getPhoneNumber(), phoneNumber)) {
            edited.setPhoneNumber(phoneNumber);
        }
        String addressLine1 = streetField.editText.getText().toString();
        if (valueChanged(original.getAddressLine1(), addressLine1)) {
            edited.setAddressLine1(addressLine1);
        }
        String addressLine2 = addressLine2Field.editText.getText().toString();
        if (valueChanged(original.getAddressLine2(), addressLine2)) {
            edited.setAddressLine2(addressLine2);
        }
        String city = cityField.editText.getText().toString();
        if (valueChanged(original.getCity(), city)) {
            edited.setCity(city);
        }
        String stateProvince = stateField.editText.getText().toString();
        if (valueChanged(original.getStateProvince(), stateProvince)) {
            edited.setStateProvince(stateProvince);
            // Changing the state also sends the selected country code, so the two travel together
            // even when the country itself is unchanged.
            edited.setCountry(((CountryEntry) countryField.spinner.getSelectedItem()).getCode());
        }
        String zip = zipField.editText.getText().toString();
        if (valueChanged(original.getPostalCode(), zip)) {
            edited.setPostalCode(zip);
        }
        String country = ((CountryEntry) countryField.spinner.getSelectedItem()).getCode();
        if (valueChanged(original.getCountry(), country)) {
            edited.setCountry(country);
        }
    }

    /**
     * A null old value always counts as changed. For example, null becomes "" and is sent, while
     * "Austin" becoming "Austin" is not.
     */
    private boolean valueChanged(String oldValue, String newValue) {
        return oldValue == null || !oldValue.equals(newValue);
    }

    /**
     * Passes every editable text field except display name to ActivityIntents.clearFocus. The
     * birth date text is not focusable and is skipped.
     */
    final void clearFieldFocus() {
        FragmentActivity activity = getActivity();
        ActivityIntents.clearFocus(activity, this.firstNameField.editText);
        ActivityIntents.clearFocus(activity, this.lastNameField.editText);
        ActivityIntents.clearFocus(activity, this.emailField.editText);
        ActivityIntents.clearFocus(activity, phoneField.editText);
        ActivityIntents.clearFocus(activity, streetField.editText);
        ActivityIntents.clearFocus(activity, addressLine2Field.editText);
        ActivityIntents.clearFocus(activity, cityField.editText);
        ActivityIntents.clearFocus(activity, stateField.editText);
        ActivityIntents.clearFocus(activity, zipField.editText);
    }

    public void hideKeyboard() {
        if (getActivity() != null) {
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && getView() != null) {
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }
    }

    /**
     * Lazily parses the country resource once into the static cache, and later calls return that
     * same list. Each entry is split on "|". The part after the bar is passed to CountryEntry
     * first and the part before it second. An entry without a bar throws
     * ArrayIndexOutOfBoundsException.
     */
    static List<CountryEntry> loadCountries() {
        if (countryEntries != null)
            return countryEntries;
        countryEntries = new ArrayList<>();
        RunnerAndroidApplication app = RunnerAndroidApplication.getInstance();
        String[] values = app.getResources().getStringArray(R.array.country_arrays);
        for (String value : values) {
            String[] strings = value.split("\\|");
            CountryEntry entry = new CountryEntry(strings[1], strings[0]);
            countryEntries.add(entry);
        }
        return countryEntries;
    }
}
