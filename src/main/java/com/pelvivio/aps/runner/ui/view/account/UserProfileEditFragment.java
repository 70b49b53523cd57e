/*
 * Lets the user view and edit their profile, which loads from and saves to the server through an
 * EditProfilePresenter. After the activity is created the form rows are bound to view holders and
 * a load is requested; onProfileLoaded keeps the result as the baseline and fills the form. Saving
 * validates the rows, copies only values that differ from the baseline into a new UserProfile and
 * hands it to the presenter. For the avatar, onPhotoSelected opens an editor activity with request
 * code 201 and onActivityResult uploads the edited file. Every request shows one progress dialog,
 * which the matching success or error callback dismisses.
 */
package com.pelvivio.aps.runner.ui.view.account;

import editprofile.EditProfilePresenter;
import editprofile.EditProfileView;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.RequestFailedEvent;
import com.pelvivio.aps.runner.exception.RunnerException;
import com.pelvivio.aps.runner.ui.view.base.AppBaseFragment;
import com.pelvivio.aps.runner.ui.widget.AnimatedNetworkImageView;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.pelvivio.aps.runner.utils.AndroidUtils;
import com.pelvivio.aps.runner.utils.ValidationUtils;
import com.pelvivio.runner.pojo.Gender;
import com.pelvivio.runner.pojo.UserProfile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragment for editing the user profile.
 */
public class UserProfileEditFragment extends AppBaseFragment implements EditProfileView
{
    public static final String TAG = UserProfileEditFragment.class.getSimpleName();

    /**
     * A regular expression matching a literal asterisk; setRequired removes every match before it
     * appends its marker, so a label never ends up with two asterisks.
     */
    private static final String LABEL_SEPERATOR = "\\*";

    /**
     * Stays invisible until populateFields runs, so an empty form is not shown while the profile
     * is loading.
     */
    private ScrollView scrollView;

    // view holders
    private UserInfoViewHolder displayNameHolder;
    private UserInfoViewHolder firstNameHolder;
    private UserInfoViewHolder lastNameHolder;

    private UserInfoViewHolder birthDateHolder;
    private UserInfoViewHolder emailHolder;
    private UserInfoViewHolder phoneHolder;

    private UserInfoViewHolder streetHolder;
    private UserInfoViewHolder address2Holder;
    private UserInfoViewHolder cityHolder;
    private UserInfoViewHolder stateHolder;
    private UserInfoViewHolder zipHolder;
    /**
     * The chosen birthday as a Date, kept apart from the formatted text in the birth date field;
     * copyChangedFields compares this value, not the text.
     */
    private Date birthDate;
    /**
     * Follows the gender radio group; onCreateView resets it to NONE, and populateFields or the
     * radio listener sets it again.
     */
    private Gender gender;
    private UserInfoViewHolder genderHolder;
    private UserInfoViewHolder countryHolder;

    /**
     * Only one dialog is tracked at a time: showProgress dismisses the previous one before it
     * shows a new one.
     */
    private ProgressDialog progressDialog;

    private CountryAdapter countryAdapter;

    private AnimatedNetworkImageView avatarView;

    /**
     * Set when an update succeeds while the fragment is not resumed, so that onResume can close
     * the screen later; each new save or upload clears it.
     */
    private boolean finishOnResume;
    /**
     * The profile as loaded, used as the baseline for change detection; saveProfile does nothing
     * while it is null.
     */
    private UserProfile savedProfile;
    /**
     * Holds only the fields that differ from savedProfile for the update currently being sent.
     */
    private UserProfile pendingProfile;
    private EditProfilePresenter presenter;

    // re-evaluates the required address fields whenever the text changes
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // Also runs on the setText calls in populateFields, because setText fires
            // afterTextChanged, so the markers follow loaded values as well as typed ones.
            updateRequiredFieldsState();
        }
    };

    /**
     * Attaches the presenter to this view.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter already exists because onCreate runs before onViewCreated, and attaching
        // it here comes before onActivityCreated asks it to load the profile.
        attachPresenter(presenter, this);
    }

    /**
     * Hides the keyboard and opens the avatar picker.
     */
    private void bindViewsAndHide()
    {
        // The keyboard is hidden first so it does not cover the photo chooser that opens next.
        hideKeyboardAll();
        retryPhotoChoice();

    }

    /**
     * Required Field State change listener
     */
    private void updateRequiredFieldsState()
    {
        // Street counts as empty only when both street and address line 2 are empty.
        boolean streetEmpty = TextUtils.isEmpty(streetHolder.editText.getText().toString());
        if ( streetEmpty )
            streetEmpty = TextUtils.isEmpty(address2Holder.editText.getText().toString());

        boolean cityEmpty = TextUtils.isEmpty(cityHolder.editText.getText().toString());

        boolean zipEmpty = TextUtils.isEmpty(zipHolder.editText.getText().toString());

        // The placeholder row at position 0 of CountryAdapter has an empty code, so choosing it
        // counts as an empty country.
        boolean countryEmpty = TextUtils.isEmpty(((Country) countryHolder.spinner.getSelectedItem()).getCode());

        // The five address rows change together. For example, if the user types only a city,
        // cityEmpty is false and all five rows get an asterisk; if the city is cleared again, all
        // markers are removed. State is marked with the others but is never tested here.
        if (streetEmpty && cityEmpty && zipEmpty && countryEmpty) {
            // no required field is filled, set all to not required
            streetHolder.setRequired(false);
            cityHolder.setRequired(false);
            stateHolder.setRequired(false);
            zipHolder.setRequired(false);
            countryHolder.setRequired(false);
        } else {
            // at least one field is filled, mark all required
            streetHolder.setRequired(true);
            cityHolder.setRequired(true);
            stateHolder.setRequired(true);
            zipHolder.setRequired(true);
            countryHolder.setRequired(true);
        }

    }

    /**
     * Hides the keyboard for the input fields.
     */
    private void hideKeyboardAll()
    {
        // Only text rows are listed. The birth date field is not focusable, so it never opens the
        // keyboard.
        FragmentActivity parentActivity = getActivity();
        AndroidUtils.hideKeyboard(parentActivity, firstNameHolder.editText);
        AndroidUtils.hideKeyboard(parentActivity, lastNameHolder.editText);

        AndroidUtils.hideKeyboard(parentActivity, emailHolder.editText);
        AndroidUtils.hideKeyboard(parentActivity, phoneHolder.editText);

        AndroidUtils.hideKeyboard(parentActivity, streetHolder.editText);
        AndroidUtils.hideKeyboard(parentActivity, address2Holder.editText);
        AndroidUtils.hideKeyboard(parentActivity, cityHolder.editText);
        AndroidUtils.hideKeyboard(parentActivity, stateHolder.editText);
        AndroidUtils.hideKeyboard(parentActivity, zipHolder.editText);
    }

    // country code & display Name
    private static List<Country> countries = null;

    /**
     * Loading country names and their codes. Records will be in the form e.g.
     * UNITED STATES|US
     */
    static List<Country> loadCountries()
    {
        // The list is built on the first call and then kept in a static field, so every adapter in
        // the process shares the same Country objects.
        if ( countries == null )
        {
            countries = new ArrayList<>();
            String[] countryArray = RunnerAndroidApplication.getInstance().getResources()
                    .getStringArray(R.array.country_arrays);
            for ( String name : countryArray )
            {
                // The pipe is escaped because split takes a regular expression. Each entry must
                // contain a pipe, or reading index 1 throws. The name comes first and the code
                // second, so the arguments are swapped for Country(code, name).
                String[] parts = name.split("\\|");
                Country country = new Country(parts[1], parts[0]);
                countries.add(country);
            }
        }
        return countries;
    }

    private void dismissProgress() {
        if ( progressDialog != null && progressDialog.isShowing() )
        {
            progressDialog.dismiss();
        }
    }

    /**
     * Loading profile.
     */
    private void loadProfile() {
        // When offline, only a toast appears; the presenter is not called and no progress dialog
        // is shown.
        if ( RunnerAndroidApplication.isNetworkConnected() )
        {
            presenter.loadProfile();
            showProgress(0);
        }
        else {
            Toast.makeText(getActivity(), getString(R.string.network_offline), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private void saveProfile()
    {
        // Change detection needs the loaded profile as a baseline, so nothing can be saved before
        // onProfileLoaded has run.
        if (savedProfile == null)
            return;
        hideKeyboardAll();
        if ( !RunnerAndroidApplication.isNetworkConnected() )
        {
            Toast.makeText(getActivity(), getString(R.string.network_offline), Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // A failed row has already shown its own alert, so an invalid form just returns, and
        // pendingProfile keeps whatever it held before.
        if (validateFields())
        {
            pendingProfile = new UserProfile();
            copyChangedFields(savedProfile, pendingProfile);
            showProgress(1);
            // Clears any close left over from an earlier success, so only the result of this save
            // can close the screen.
            finishOnResume = false;
            presenter.updateProfile(pendingProfile);
        }
    }

    /**
     * Pops-up the date picker.
     */
    private void showDatePicker()
    {
        DatePickerDialog.OnDateSetListener dpListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth)
            {
                // Calendar.set(year, month, day) keeps the current time of day, so birthDate
                // carries the moment of picking. Because copyChangedFields compares to the
                // millisecond, picking the same day again still counts as a change.
                Calendar c = Calendar.getInstance();
                c.set(year, monthOfYear, dayOfMonth);
                birthDate = c.getTime();
                birthDateHolder.editText.setText(formatDate(c.getTime()));
            }
        };
        // The picker opens on the stored birthday if there is one, otherwise on today.
        Calendar date = Calendar.getInstance();
        if ( birthDate != null )
        {
            date.setTime(birthDate);
        }
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), dpListener, date.get(Calendar.YEAR),
                date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    private boolean validateFields()
    {
        if ( !displayNameHolder.validate() )
        {
            showAlert(R.string.user_profile_error_hint_display_name_title,
                    R.string.user_profile_error_hint_display_name_message);
            return false;
        }

        if ( !firstNameHolder.validate() )
        {
            showAlert(R.string.user_profile_error_hint_first_name_title,
                    R.string.user_profile_error_hint_first_name_message);
            return false;
        }

        if ( !lastNameHolder.validate() )
        {
            showAlert(R.string.user_profile_error_hint_last_name_title,
                    R.string.user_profile_error_hint_last_name_message);
            return false;
        }

        if ( !emailHolder.validate() )
        {
            showAlert(R.string.user_profile_error_hint_email_title,
                    R.string.user_profile_error_hint_email_message);
            return false;
        }

        if ( !phoneHolder.validate() )
        {
            showAlert(R.string.user_profile_error_hint_phone_number_title,
                    R.string.user_profile_error_hint_phone_number_message);
            return false;
        }

        if ( !streetHolder.validate() )
        {
            showAlert(R.string.user_profile_error_hint_street_title,
                    R.string.user_profile_error_hint_street_message);
            return false;
        }

        if ( !cityHolder.validate() )
        {
            showAlert(R.string.user_profile_error_hint_city_title,
                    R.string.user_profile_error_hint_city_message);
            return false;
        }

        if ( !stateHolder.validate() )
        {
            showAlert(R.string.user_profile_error_hint_state_title,
                    R.string.user_profile_error_hint_state_message);
            return false;
        }

        if ( !countryHolder.validate() )
        {
            showAlert(R.string.user_profile_error_hint_country_title,
                    R.string.user_profile_error_hint_country_message);
            return false;
        }

        // Zip is checked last because its rule depends on the selected country's code. The
        // placeholder row passes an empty code.
        if ( !zipHolder.validate(((Country) countryHolder.spinner.getSelectedItem()).getCode()) )
        {
            showAlert(R.string.user_profile_error_hint_zip_title,
                    R.string.user_profile_error_hint_zip_message);
            return false;
        }

        return true;
    }

    /**
     * Hides soft keyboard
     */
    public void hideKeyboard()
    {
        // Scroll events can arrive after the fragment has left its activity, hence the guards.
        // Using the root view's window token hides the keyboard whichever field has focus.
        if ( getActivity() != null )
        {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && getView() != null)
            {
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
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
            // A null throwable gives the dialog a null message.
            showErrorDialog(action, e != null ? e.getMessage() : null);
        }
    }

    @Override
    public void onUploadAvatarError(Throwable throwable) {
        // The progress dialog is dismissed before the error dialog so the error is not left behind
        // a dialog that cannot be cancelled.
        dismissProgress();
        handleError("Upload Avatar", throwable);
    }

    @Override
    public void onSaveProfileError(Throwable throwable) {
        dismissProgress();
        handleError("Save Profile", throwable);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up here, after the view hierarchy and the host activity both exist. Any
        // scroll of the form hides the keyboard.
        scrollView = getView().findViewById(R.id.userProfileScrollView);
        ViewTreeObserver vto = scrollView.getViewTreeObserver();
        vto.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged()
            {
                hideKeyboard();
            }
        });

        // Rows must be bound before a profile is loaded or populated, since populateFields and the
        // callbacks use the holders.
        bindViews(getView());
        loadProfile();
        // A fresh load is requested every time. If this fragment instance already holds a profile,
        // for example after its view was rebuilt, the form is filled at once instead of staying
        // hidden until the reply arrives.
        if (savedProfile != null)
            populateFields(savedProfile);
        else
            scrollView.setVisibility(View.INVISIBLE);
    }

    /**
     * Receives the file path of the edited avatar bitmap.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 201 is the request code used in onPhotoSelected to start AvatarEditActivity.
        if ( resultCode == Activity.RESULT_OK && requestCode == 201)
        {
            if ( data != null )
            {
                // The editor returns the path of the edited image in this extra; a missing or
                // empty path is ignored.
                String imageFilePath = data.getStringExtra("edited_avatar_bitmap_path");

                if ( !TextUtils.isEmpty(imageFilePath) )
                {
                    showAndUploadAvatar(imageFilePath);
                }
            }
        }
    }

    /**
     * Creates the presenter.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once for each fragment instance, so the presenter outlives a view that is
        // rebuilt.
        presenter = new EditProfilePresenter();
    }

    /**
     * Creates, and returns the view that will be displayed.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Both values are reset every time a view is inflated; gender becomes NONE until
        // populateFields or the radio group changes it.
        gender = Gender.NONE;
        View view = inflater.inflate(R.layout.fragment_user_profile, container, false);
        finishOnResume = false;
        return view;
    }

    /**
     *  On destroy release resources.
     */
    @Override
    public void onDestroy() {
        release();
        super.onDestroy();       
    }

    public void release()
    {
    }

    /**
     * Handles error event.
     */
    public void onEvent(RequestFailedEvent event)
    {
        // The failed request is matched by its API path, ignoring case; events for any other path
        // are ignored. Each matched branch dismisses progress and shows the error's friendly title
        // and a message built for that action. The event's error must not be null.
        if ( event.getApiMethod().equalsIgnoreCase("/api?action=getUserProfile") )
        {
            dismissProgress();
            showErrorDialog(event.getError().getCustomerFriendlyTitle(),(event.getError()
                    .getCustomerFriendlyMessage("load user profile")));
        }
        else if ( event.getApiMethod().equalsIgnoreCase("/api?action=updateUserProfile") )
        {
            dismissProgress();
            showErrorDialog(event.getError().getCustomerFriendlyTitle(),(event.getError()
                    .getCustomerFriendlyMessage("update user profile")));
        }
        else if ( event.getApiMethod().equalsIgnoreCase("/uploadUserAvatar") )
        {
            dismissProgress();
            showErrorDialog(event.getError().getCustomerFriendlyTitle(),(event.getError()
                    .getCustomerFriendlyMessage("upload user avatar")));
        }
    }

    /**
     * Resumes fragment.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Completes a close that onProfileUpdated deferred while the fragment was not resumed; the
        // flag is reset first so it runs only once.
        if (finishOnResume && getActivity() != null) {
            finishOnResume = false;
            getActivity().onBackPressed();
        }
        // The action bar belongs to the activity, so its title and buttons are set again on each
        // resume to point at this fragment.
        if (getActivity() != null) {
            TransparentActionBar actionBarDesign = getActivity()
                    .findViewById(R.id.transparentActionBar);
            if ( actionBarDesign != null )
            {
                actionBarDesign.setCenterText(R.string.settings_edit_profile);
                // The back button hides the keyboard both field by field and by window token
                // before leaving.
                actionBarDesign.setLeftClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        hideKeyboardAll();
                        hideKeyboard();
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                    }
                });
                // Save goes through saveProfile, which does nothing until a profile has loaded.
                actionBarDesign.setRightButton(R.string.user_profile_save, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveProfile();
                    }
                });
            }
        }
    }

    private void showAndUploadAvatar(String filePath)
    {
        // A 200 by 200 target, the same size requested from the editor in onPhotoSelected.
        Bitmap bmp = decodeSampledBitmap(filePath, 200, 200);

        // The preview is shown before the connectivity check, so an offline user still sees the
        // new image even though nothing is uploaded.
        if ( bmp != null )
            avatarView.setImageBitmap(bmp);
        hideKeyboardAll();
        if ( !RunnerAndroidApplication.isNetworkConnected() )
        {
            Toast.makeText(getActivity(), getString(R.string.network_offline), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        // Type 2 selects the upload message; clearing finishOnResume stops an earlier deferred
        // close from firing after the upload.
        showProgress(2);
        finishOnResume = false;
        presenter.uploadAvatar(filePath);
    }

    private void showProgress(final int type)
    {
        if ( getActivity() != null )
        {
            // Dismissing first means a new request never leaves an older dialog on screen with no
            // reference to it.
            if ( progressDialog != null && progressDialog.isShowing() )
                progressDialog.dismiss();

            // The type picks the message: 0 for load, 1 for save, 2 for avatar upload. These are
            // the only values passed in this file.
            int msg = 0;
            switch (type)
            {
                case 0:
                    msg = R.string.user_profile_progress_msg_load;
                    break;
                case 1:
                    msg = R.string.user_profile_progress_msg_save;
                    break;
                case 2:
                    msg = R.string.user_profile_progress_msg_upload_avatar;
            }
            progressDialog = ProgressDialog.show(getActivity(),
                    getString(R.string.user_profile_progress_title), getString(msg));
            // Not cancelable, so only a callback's dismissProgress can remove it while a request
            // is running.
            progressDialog.setCancelable(false);
        }
    }

    /**
     * Helper method to determine if this value has changed (string compare)
     */
    private boolean isChanged(String oldVal, String newVal)
    {

        // Two empty values are equal, so null, "" and "" count as unchanged.
        if ( TextUtils.isEmpty(oldVal) && TextUtils.isEmpty(newVal) )
            return false;

        // Examples: ("", "Bob") is a change; ("Bob", "Bob") is not; ("Bob", "") is a change, so
        // clearing a field sends an empty string.
        return (TextUtils.isEmpty(oldVal) || (!oldVal.equals(newVal)));

    }

    private void populateFields(UserProfile profile)
    {
        // Only non-empty values are written, so an empty profile field leaves whatever the row
        // already holds. Each text row puts its cursor at the end.
        scrollView.setVisibility(View.VISIBLE);
        if ( !TextUtils.isEmpty(profile.getProfilePhoto()) )
        {
            avatarView.setImageUrl(profile.getProfilePhoto(), RunnerAndroidApplication.getInstance()
                    .getImageLoader());
        }

        if ( !TextUtils.isEmpty(profile.getDisplayName()) )
        {
            displayNameHolder.editText.setText(profile.getDisplayName());
            displayNameHolder.editText.setSelection(displayNameHolder.editText.length());
        }

        if ( !TextUtils.isEmpty(profile.getFirstName()) )
        {
            firstNameHolder.editText.setText(profile.getFirstName());
            firstNameHolder.editText.setSelection(firstNameHolder.editText.length());
        }

        if ( !TextUtils.isEmpty(profile.getLastName()) )
        {
            lastNameHolder.editText.setText(profile.getLastName());
            lastNameHolder.editText.setSelection(lastNameHolder.editText.length());
        }

        if ( profile.getBirthday() != null )
        {
            birthDate = profile.getBirthday();
            birthDateHolder.editText.setText(formatDate(profile.getBirthday()));
        }

        if ( !TextUtils.isEmpty(profile.getEmail()) )
        {
            emailHolder.editText.setText(profile.getEmail());
            emailHolder.editText.setSelection(emailHolder.editText.length());
        }

        // NONE leaves the radio group untouched. MALE checks the left button, and any other value
        // checks the right one.
        if ( profile.getGender() != Gender.NONE )
        {
            gender = profile.getGender();
            if ( profile.getGender() == Gender.MALE )
            {
                genderHolder.radioGroup.check(R.id.radioLeft);
            }
            else
            {
                genderHolder.radioGroup.check(R.id.radioRight);
            }
        }

        if ( !TextUtils.isEmpty(profile.getPhoneNumber()) )
        {
            phoneHolder.editText.setText(profile.getPhoneNumber());
            phoneHolder.editText.setSelection(phoneHolder.editText.length());
        }

        if ( !TextUtils.isEmpty(profile.getStreet()) )
        {
            streetHolder.editText.setText(profile.getStreet());
            streetHolder.editText.setSelection(streetHolder.editText.length());
        }

        if ( !TextUtils.isEmpty(profile.getAddress2()) )
        {
            address2Holder.editText.setText(profile.getAddress2());
            address2Holder.editText.setSelection(address2Holder.editText.length());
        }

        if ( !TextUtils.isEmpty(profile.getCity()) )
        {
            cityHolder.editText.setText(profile.getCity());
            cityHolder.editText.setSelection(cityHolder.editText.length());
        }

        if ( !TextUtils.isEmpty(profile.getState()) )
        {
            stateHolder.editText.setText(profile.getState());
            stateHolder.editText.setSelection(stateHolder.editText.length());
        }

        if ( !TextUtils.isEmpty(profile.getZip()) )
        {
            zipHolder.editText.setText(profile.getZip());
            zipHolder.editText.setSelection(zipHolder.editText.length());
        }

        if ( !TextUtils.isEmpty(profile.getCountry()) )
        {
            int position = countryAdapter.indexOfCountry(profile.getCountry());
            // A code that is not in the adapter falls back to position 0, the placeholder row.
            if ( position < 0 )
            {
                position = 0;
            }
            countryHolder.spinner.setSelection(position);
        }

        // Run once at the end so the markers match the loaded address whether or not each listener
        // fired during the updates above.
        updateRequiredFieldsState();
    }

    private void bindViews(View root)
    {
        avatarView = root.findViewById(R.id.imageViewAvatar);
        // Tapping the avatar cell goes through bindViewsAndHide.
        root.findViewById(R.id.avatar_cell_view).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                bindViewsAndHide();
            }

        });

        String[] lables = getResources().getStringArray(R.array.user_profile_labels);
        LinearLayout parentLayout = root.findViewById(R.id.personInfoLabel);
        UserInfoViewFactory.setLabelText(parentLayout, getString(R.string.user_profile_label_personal_info));

        // Each row follows the same order: createHolder sets the label, setRequired may then
        // append an asterisk, and fieldType chooses the check in validate.
        parentLayout = root.findViewById(R.id.displayName);
        displayNameHolder = UserInfoViewFactory.createHolder(parentLayout,
                getString(R.string.user_profile_label_display_name));
        displayNameHolder.setRequired(true);
        displayNameHolder.fieldType = UserInfoViewHolder.FIELD_TYPE.STRING;
        parentLayout = root.findViewById(R.id.firstName);
        firstNameHolder = UserInfoViewFactory.createHolder(parentLayout,
                getString(R.string.user_profile_label_first_name));
        firstNameHolder.setRequired(true);
        firstNameHolder.fieldType = UserInfoViewHolder.FIELD_TYPE.STRING;

        parentLayout = root.findViewById(R.id.lastName);
        lastNameHolder = UserInfoViewFactory.createHolder(parentLayout,
                getString(R.string.user_profile_label_last_name));
        lastNameHolder.setRequired(true);
        lastNameHolder.fieldType = UserInfoViewHolder.FIELD_TYPE.STRING;

        parentLayout = root.findViewById(R.id.birthDate);
        birthDateHolder = UserInfoViewFactory.createHolder(parentLayout,
                getString(R.string.user_profile_label_data_of_birth));
        birthDateHolder.setRequired(true);
        birthDateHolder.fieldType = UserInfoViewHolder.FIELD_TYPE.STRING;
        // Not focusable, so the keyboard never opens for this row; a tap opens the date picker
        // instead, and the text only changes through that picker.
        birthDateHolder.editText.setFocusable(false);
        birthDateHolder.editText.setFocusableInTouchMode(false);
        birthDateHolder.editText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                hideKeyboardAll();
                showDatePicker();
            }
        });

        parentLayout = root.findViewById(R.id.email);
        emailHolder = UserInfoViewFactory.createHolder(parentLayout,
                getString(R.string.user_profile_label_email_address));
        emailHolder.setRequired(true);
        emailHolder.fieldType = UserInfoViewHolder.FIELD_TYPE.EMAIL;

        parentLayout = root.findViewById(R.id.gender);
        genderHolder = UserInfoViewFactory.createHolder(parentLayout,
                getString(R.string.user_profile_label_gender));
        // A checked id that is neither radio button leaves gender unchanged.
        genderHolder.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                group.check(checkedId);
                if ( checkedId == R.id.radioLeft )
                {
                    gender = Gender.MALE;
                }
                else if ( checkedId == R.id.radioRight )
                {
                    gender = Gender.FEMALE;
                }

            }
        });

        parentLayout = root.findViewById(R.id.contactInfoLabel);
        UserInfoViewFactory.setLabelText(parentLayout, getString(R.string.user_profile_label_contact_info));

        parentLayout = root.findViewById(R.id.phoneNumber);
        phoneHolder = UserInfoViewFactory.createHolder(parentLayout,
                getString(R.string.user_profile_label_phone_number));
        // Not marked required, so an empty phone number passes and a non-empty one must pass the
        // numeric check.
        phoneHolder.fieldType = UserInfoViewHolder.FIELD_TYPE.NUMERIC;
        if ( phoneHolder.editText != null )
        {
            // Shows the phone keypad; the value is still validated as NUMERIC, not PHONE.
            phoneHolder.editText.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        parentLayout = root.findViewById(R.id.streetAddress);
        streetHolder = UserInfoViewFactory.createHolder(parentLayout,
                getString(R.string.user_profile_label_street_address));
        streetHolder.setRequired(true);
        streetHolder.fieldType = UserInfoViewHolder.FIELD_TYPE.STRING;
        streetHolder.editText.addTextChangedListener(textWatcher);

        parentLayout = root.findViewById(R.id.addressLine2);
        address2Holder = UserInfoViewFactory.createHolder(parentLayout,
                getString(R.string.user_profile_label_address_line_2));
        address2Holder.fieldType = UserInfoViewHolder.FIELD_TYPE.STRING;
        address2Holder.editText.addTextChangedListener(textWatcher);

        parentLayout = root.findViewById(R.id.city);
        cityHolder = UserInfoViewFactory.createHolder(parentLayout,
                getString(R.string.user_profile_label_city));
        cityHolder.setRequired(true);
        cityHolder.fieldType = UserInfoViewHolder.FIELD_TYPE.STRING;
        cityHolder.editText.addTextChangedListener(textWatcher);

        parentLayout = root.findViewById(R.id.stateOrProvince);
        stateHolder = UserInfoViewFactory.createHolder(parentLayout,
                getString(R.string.user_profile_label_state));
        stateHolder.setRequired(true);
        stateHolder.fieldType = UserInfoViewHolder.FIELD_TYPE.STRING;

        if ( stateHolder.editText != null )
        {
            // setFilters replaces the field's filter array, so this length limit is the only
            // filter. Pasting "Texas" keeps only "Te".
            InputFilter filterLength = new InputFilter.LengthFilter(2);
            stateHolder.editText.setFilters(new InputFilter[]
            { filterLength });
        }
        stateHolder.editText.addTextChangedListener(textWatcher);

        parentLayout = root.findViewById(R.id.zip);
        zipHolder = UserInfoViewFactory.createHolder(parentLayout,
                getString(R.string.user_profile_label_postal_code));
        zipHolder.setRequired(true);
        zipHolder.fieldType = UserInfoViewHolder.FIELD_TYPE.ZIP;
        zipHolder.editText.addTextChangedListener(textWatcher);

        parentLayout = root.findViewById(R.id.country);
        countryHolder = UserInfoViewFactory.createHolder(parentLayout,
                getString(R.string.user_profile_label_country));
        countryHolder.setRequired(true);
        countryHolder.fieldType = UserInfoViewHolder.FIELD_TYPE.COUNTRY;
        // The adapter puts the placeholder row first, so spinner positions are one higher than
        // indexes in loadCountries.
        countryAdapter = new CountryAdapter(getActivity());
        countryHolder.spinner.setAdapter(countryAdapter);
        // Changing the country updates the markers just as typing in an address field does.
        countryHolder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
                updateRequiredFieldsState();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                updateRequiredFieldsState();
            }
        });

    }

    @Override
    public void onLoadProfileError(Throwable throwable) {
        dismissProgress();
        handleError("Load Profile", throwable);
    }

    /**
     * Opens the avatar editor for the captured picture.
     */
    @Override
    public void onPhotoSelected(String bitmapFilePath) {
        // The path of the chosen picture and a 200 by 200 target are passed to the editor; request
        // code 201 is the one onActivityResult checks.
        Intent i = new Intent(getActivity(), AvatarEditActivity.class);
        i.putExtra("avatar_url", bitmapFilePath);
        i.putExtra("avatar_target_width", 200);
        i.putExtra("avatar_target_height", 200);
        startActivityForResult(i, 201);
    }

    @Override
    public void onAvatarUploaded(Boolean success) {
        // success is unboxed by the negation below, so it must not be null.
        dismissProgress();
        if (getActivity() != null)
        {
            String msg = "Avatar of profile has update.";
            if (!success)
                msg = "Avatar of profile upload failed.";

            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * To format date
     */
    private String formatDate(java.util.Date date)
    {
        String retVal = null;
        // A null date gives null. Otherwise the pattern is fixed with US symbols, so the fifth of
        // March becomes 03/05 followed by the four-digit year, whatever the device locale.
        if ( date != null )
        {
            SimpleDateFormat myFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            retVal = myFormat.format(date);
        }
        return retVal;
    }

    /**
     *  Copies changed fields.
     */
    private void copyChangedFields(UserProfile oldVal, UserProfile newVal)
    {
        // Only changed values are set on newVal; any field left alone stays as a fresh UserProfile
        // leaves it.
        if ( oldVal == null || newVal == null )
            return;

        // Text is read from the rows as typed, without trimming, so a trailing space counts as a
        // change.
        String displayName = displayNameHolder.editText.getText().toString();
        if ( isChanged(oldVal.getDisplayName(), displayName) )
            newVal.setDisplayName(displayName);

        String firstName = firstNameHolder.editText.getText().toString();
        if ( isChanged(oldVal.getFirstName(), firstName) )
            newVal.setFirstName(firstName);

        String lastName = lastNameHolder.editText.getText().toString();
        if ( isChanged(oldVal.getLastName(), lastName) )
            newVal.setLastName(lastName);

        // A birthday is sent when one is picked and it differs from the stored one, or the
        // profile had none.
        if ( birthDate != null )
        {
            // A picked birthday is sent if the stored profile has none or if it differs by any
            // amount of time. A birthday that was never picked is never sent.
            if ( oldVal.getBirthday() == null || oldVal.getBirthday().compareTo(birthDate) != 0 )
                newVal.setBirthday(birthDate);
        }

        String email = emailHolder.editText.getText().toString();
        if ( isChanged(oldVal.getEmail(), email) )
            newVal.setEmail(email);

        // The stored gender must not be null, since equals is called on it.
        if ( !oldVal.getGender().equals(gender) )
            newVal.setGender(gender);

        String phoneNo = phoneHolder.editText.getText().toString();
        if ( isChanged(oldVal.getPhoneNumber(), phoneNo) )
            newVal.setPhoneNumber(phoneNo);

        String street = streetHolder.editText.getText().toString();
        if ( isChanged(oldVal.getStreet(), street) )
            newVal.setStreet(street);

        String address2 = address2Holder.editText.getText().toString();
        if ( isChanged(oldVal.getAddress2(), address2) )
            newVal.setAddress2(address2);

        String city = cityHolder.editText.getText().toString();
        if ( isChanged(oldVal.getCity(), city) )
            newVal.setCity(city);

        String state = stateHolder.editText.getText().toString();
        if ( isChanged(oldVal.getState(), state) )
        {
            // A changed state also sends the currently selected country code, so state and country
            // always travel together. The country check below may set the same code again.
            newVal.setState(state);
            Country c = ((Country) countryHolder.spinner.getSelectedItem());
            newVal.setCountry(c.getCode());
        }
        String zip = zipHolder.editText.getText().toString();
        if ( isChanged(oldVal.getZip(), zip) )
            newVal.setZip(zip);

        // The placeholder row gives an empty code, so choosing it over a stored "US" counts as a
        // change and sends an empty country.
        String country = ((Country) countryHolder.spinner.getSelectedItem()).getCode();
        if ( isChanged(oldVal.getCountry(), country) )
            newVal.setCountry(country);
    }

    /**
     * Updates UI using the loaded user profile.
     */
    @Override
    public void onProfileLoaded(UserProfile profileEntity) {
        dismissProgress();
        // The baseline is stored before the form is filled, so later edits are compared with this
        // loaded profile.
        savedProfile = profileEntity;
        populateFields(profileEntity);
    }

    @Override
    public void onProfileUpdated(Boolean success) {

        dismissProgress();
        // A null or false result shows a failure toast and keeps the screen open with the user's
        // edits.
        if (!Boolean.TRUE.equals(success)) {
            if (getActivity() != null)
                Toast.makeText(getActivity(), "Profile update failed.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (getActivity() != null) {

            Toast.makeText(getActivity(), "Profile has update.", Toast.LENGTH_SHORT).show();
        }
        // The screen is only closed while resumed; otherwise the close is deferred through
        // finishOnResume and done in onResume.
        if (isResumed() && getActivity() != null) {
            getActivity().onBackPressed();
        }
        else
            finishOnResume = true;
    }

    /**
     * A spinner adapter over a placeholder row with an empty code followed by the shared country
     * list. The same views are used for the closed spinner and for the drop-down.
     */
    static class CountryAdapter extends BaseAdapter
    {
        private Context context;
        private List<Country> countryList;
        LayoutInflater inflater;

        public CountryAdapter(Context context)
        {
            this.context = context;
            countryList = new ArrayList<>();

            // The placeholder is added first so position 0 always means no country; validate and
            // the grey text in getView both depend on this.
            String none = context.getString(R.string.user_profile_none);
            countryList.add(new Country("", none));

            countryList.addAll(loadCountries());
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Compares codes exactly, case included, and returns -1 if none matches. An empty code
         * matches the placeholder at 0, and a null code matches nothing.
         */
        public int indexOfCountry(String countryCode)
        {
            if ( countryList != null && countryList.size() > 0 )
            {
                for ( int i = 0; i < countryList.size(); i++ )
                {
                    if ( countryList.get(i).getCode().equals(countryCode) )
                        return i;
                }
            }
            return -1;
        }

        @Override
        public int getCount()
        {
            return countryList.size();
        }

        @Override
        public Country getItem(int position)
        {
            return countryList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0; selection is done by position.
            return 0;
        }

        @Override
        public View getDropDownView(int position, android.view.View convertView, android.view.ViewGroup parent)
        {
            // The drop-down rows reuse getView, so they look the same as the selected row.
            return getView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, android.view.ViewGroup parent)
        {
            View view = null;
            // A recycled view is reused; otherwise the row layout is inflated, and its root must
            // be a TextView for the cast below.
            if ( convertView == null )
            {

                view = inflater.inflate(R.layout.view_spinner_item, parent, false);
            }
            else
            {
                view = convertView;
            }

            Country c = countryList.get(position);
            TextView label = (TextView) view;
            label.setText(c.getName());
            // The placeholder row is drawn grey and real countries in the dark colour.
            if ( position == 0 )
            {
                label.setTextColor(context.getResources().getColor(R.color.grey));
            }
            else
            {
                label.setTextColor(context.getResources().getColor(R.color.dark));
            }
            return label;
        }
    }

    /**
     * Holds the widgets that createHolder found in one form row; any of them can be null if the
     * row's layout lacks that kind of view.
     */
    static class UserInfoViewHolder
    {
        TextView labelView;
        EditText editText;
        RadioGroup radioGroup;
        Spinner spinner;
        FIELD_TYPE fieldType;
        /**
         * Reset at the start of each validate call, so it only reflects the latest check.
         */
        boolean valid = true;
        boolean required = false;

        /**
         * The field type decides which ValidationUtils check validate applies.
         */
        public enum FIELD_TYPE
        {
            STRING, EMAIL, DATE, NUMERIC, PHONE, US_STATE, ZIP, COUNTRY
        };

        /**
         * Example: label "City" becomes "City*" when required; calling it again still gives
         * "City*", and false gives back "City". Every asterisk in the label is removed, not only a
         * trailing one. labelView must be set, or this throws.
         */
        public void setRequired(boolean required)
        {

            this.required = required;
            if ( this.required )
            {
                labelView.setText(labelView.getText().toString()
                        .replaceAll(UserProfileEditFragment.LABEL_SEPERATOR, "")
                        + "*");
            }
            else
            {
                labelView.setText(labelView.getText().toString().replaceAll(
                        UserProfileEditFragment.LABEL_SEPERATOR, ""));
            }
        }

        /**
         * For a zip row the optional argument is the selected country code; other rows pass none.
         */
        public boolean validate(String... args)
        {
            valid = true;
            // A required country is valid only when a real country is selected, not the
            // placeholder. A country row that is not required falls through to the text checks.
            if ( fieldType == FIELD_TYPE.COUNTRY && required )
            {
                return spinner.getSelectedItemPosition() > 0;
            }

            if ( editText != null )
            {
                String value = "";
                if ( editText.getText() != null )
                {
                    value = editText.getText().toString();
                }
                // An empty required value clears valid but does not return, so the type checks
                // below still run.
                if ( required )
                {
                    if ( !ValidationUtils.isNonEmpty(value) ) { valid = false; }
                }
                else
                {
                    // An optional empty field is valid at once and skips every type check.
                    if ( value.length() == 0 ) return valid;
                }

                // validate the value against the field type
                if ( fieldType == FIELD_TYPE.NUMERIC )
                {
                    // Each type check can only clear valid, never set it back, so one failure
                    // decides the result.
                    if ( ValidationUtils.isValidNumeric(value) == false )
                    {
                        valid = false;
                    }
                }
                if ( fieldType == FIELD_TYPE.EMAIL )
                {
                    if ( ValidationUtils.isValidEmail(value) == false )
                    {
                        valid = false;
                    }
                }
                if ( fieldType == FIELD_TYPE.DATE )
                {
                    if ( ValidationUtils.isValidDate(value) == false )
                    {
                        valid = false;
                    }
                }
                if ( fieldType == FIELD_TYPE.PHONE )
                {
                    if ( ValidationUtils.isValidPhone(value) == false )
                    {
                        valid = false;
                    }
                }
                if ( fieldType == FIELD_TYPE.US_STATE )
                {
                    if ( ValidationUtils.isValidUsState(value) == false )
                    {
                        valid = false;
                    }
                }
                // Unlike the checks above, this branch assigns valid directly, so for a zip row
                // the result is whatever isValidZip returns.
                if ( fieldType == FIELD_TYPE.ZIP )
                {
                    if ( args == null || args.length == 0 )
                    {
                        valid = ValidationUtils.isValidZip(value, null);
                    }
                    else
                    {
                        valid = ValidationUtils.isValidZip(value, args[0]);
                    }
                }
            }

            return valid;
        }
    }

    // Area of SUPPORT CLASSES

    static class Country
    {
        /**
         * The code is empty only for the adapter's placeholder row; both values are fixed at
         * construction.
         */
        private String code;
        private String name;

        public Country(String code, String name)
        {
            this.code = code;
            this.name = name;
        }

        public String getCode()
        {
            return code;
        }

        public String getName()
        {
            return name;
        }
    }

    // Utility class to construct the views
    static class UserInfoViewFactory
    {
        /**
         * Sets every direct TextView child of root. EditText is a TextView subclass, so a direct
         * EditText child would get the text too. A null root does nothing.
         */
        public static void setLabelText(ViewGroup root, String textToSet)
        {
            if ( root != null )
            {
                int l = root.getChildCount();
                for ( int x = 0; x < l; x++ )
                {
                    View v = root.getChildAt(x);
                    if ( v instanceof TextView )
                    {
                        ((TextView) v).setText(textToSet);
                    }
                }

            }
        }

        /**
         * Looks through root's direct children for the first LinearLayout and sorts its children
         * into the holder by type. With a null parent or no LinearLayout child, the holder comes
         * back with every widget null.
         */
        @SuppressWarnings("unused")
        static UserInfoViewHolder createHolder(ViewGroup parentView, String LABEL)
        {
            UserInfoViewHolder retVal = new UserInfoViewHolder();
            if ( parentView != null )
            {
                int l = parentView.getChildCount();
                for ( int x = 0; x < l; x++ )
                {
                    View v = parentView.getChildAt(x);
                    if ( v instanceof LinearLayout )
                    {
                        LinearLayout layout = (LinearLayout) v;
                        for ( int y = 0; y < layout.getChildCount(); y++ )
                        {
                            View aView = layout.getChildAt(y);
                            // EditText is tested before TextView because it is a subclass of it;
                            // otherwise an input box would be taken as the label. If there are
                            // several views of one kind, the last one wins.
                            if ( aView instanceof EditText )
                            {
                                retVal.editText = (EditText) aView;
                            }
                            else if ( aView instanceof RadioGroup )
                            {
                                retVal.radioGroup = (RadioGroup) aView;
                            }
                            else if ( aView instanceof TextView )
                            {
                                // The label text is set here, before the caller's setRequired
                                // appends any asterisk.
                                retVal.labelView = ((TextView) aView);
                                retVal.labelView.setText(LABEL);
                            }
                            else if ( aView instanceof Spinner )
                            {
                                retVal.spinner = (Spinner) aView;
                            }
                        }
                        // only the first nested layout is used
                        return retVal;
                    }

                }
            }
            return retVal;
        }
    }
}
