package com.pelvivio.passport.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.ActivePassportApi;
import com.pelvivio.passport.R;
import com.pelvivio.passport.event.PassportEvent;
import com.pelvivio.passport.event.PassportLifecycleEvent;
import com.pelvivio.passport.server.PassportError;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import java.io.Serializable;

import util.EmailValidator;
import util.FragmentUtils;

public abstract class AbsPassportFragment extends Fragment {

  protected ActivePassportApi passportManager;
  private LoadingDialogHelper progressHelper;

  /**
   * Update ActionBar in AppCompatActivity.
   */
  private void updateActionBar(@Nullable ActionBar actionBar) {
    if (null == actionBar) return;

    // fix display home as up state
    if (FragmentUtils.getBackStackCount(getActivity()) > 1) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    } else {
      actionBar.setDisplayHomeAsUpEnabled(false);
    }
  }

  /**
   * Hide keyboard.
   */
  protected abstract void hideKeyboard();

  /**
   * Verify all input forms.
   *
   * @return Verification status.
   */
  protected abstract boolean validateForm();

  /**
   * Open browser and show Privacy Policy page.
   */
  protected void openPrivacyPolicy() {
    Intent intent = new Intent();
    intent.setData(Uri.parse("http://www.company.example/information/privacy-policy.htm"));
    intent.setAction(Intent.ACTION_VIEW);
    startActivity(intent);
  }

  /**
   * Open browser and show Terms of Use page.
   */
  protected void openTermsOfUse() {
    Intent intent = new Intent();
    intent.setData(Uri.parse("http://www.company.example/information/terms-of-use.htm"));
    intent.setAction(Intent.ACTION_VIEW);
    startActivity(intent);
  }

  /**
   * Cancel all pending requests.
   */
  public void cancelRequest() {
    // Called from onDestroy and from the progress dialog cancel; passportManager must still be
    // non-null.
    passportManager.cancelAll();
    setControlsEnabled(true);
  }

  /**
   * Get fragment name.
   *
   * @return Fragment name.
   */
  public abstract String getFragmentName();

  /**
   * Set all controls of current fragment enabled.
   *
   * @param enabled Flag if all controls should be enabled.
   */
  protected void setControlsEnabled(boolean enabled) {
  }

  /**
   * Dismiss progress dialog.
   */
  protected void dismissProgress() {
    // check if parent implemented dialog helper
    if (getActivity() instanceof ActivePassport.UiCallback) {
      ((ActivePassport.UiCallback) getActivity()).hideProgress();
    } else {
      progressHelper.dismiss();
    }
  }

  /**
   * Read the String value associated with the key in bundle.
   *
   * @param key Key of value in bundle.
   * @return stored String value
   */
  protected String getStringArgument(String key) {
    Bundle args = getArguments();
    if (null != args) {
      return args.getString(key);
    }

    return null;
  }

  /**
   * Read the Serializable value associated with the key in bundle.
   *
   * @param key Key of value in bundle.
   * @return stored Serializable value
   */
  protected Serializable getSerializableArgument(String key) {
    Bundle args = getArguments();
    if (null != args) {
      return args.getSerializable(key);
    }

    return null;
  }

  /**
   * Show progress UI with the given text.
   */
  protected void showProgress(String text) {
    // check if parent implemented dialog helper
    if (getActivity() instanceof ActivePassport.UiCallback) {
      ((ActivePassport.UiCallback) getActivity()).showLoading(text);
    } else {
      progressHelper.setMessageTitle(text);
      progressHelper.show();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // setup passport manager
    passportManager = new ActivePassportApi(new Handler());
    // The dialog cancel action cancels all pending requests and re-enables the controls.
    progressHelper = new LoadingDialogHelper(getActivity(), new LoadingDialogHelper.CancelCallback() {
      @Override
      public void cancel() {
        cancelRequest();
      }
    });

    // notify host parent passport.fragments lifecycle.
    dispatchLifecycle(PassportLifecycleEvent.Lifecycle.onCreate);

    setHasOptionsMenu(true);
  }

  @Override
  public void onDestroy() {
    cancelRequest();
    // Cleared after cancelling so late callbacks and onActivityResult can see the fragment is
    // gone.
    passportManager = null;
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    // hide keyboard
    hideKeyboard();
    super.onDestroyView();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home: {
        FragmentUtils.popBackStack(getActivity());
        return true;
      }
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();

    // notify host parent passport.fragments lifecycle.
    dispatchLifecycle(PassportLifecycleEvent.Lifecycle.onPause);
  }

  @Override
  public void onResume() {
    super.onResume();

    // notify host parent passport.fragments lifecycle.
    dispatchLifecycle(PassportLifecycleEvent.Lifecycle.onResume);

    if (null != getActivity()) {
      if (getActivity() instanceof AppCompatActivity) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        updateActionBar(activity.getSupportActionBar());
      } else {
        updateFrameworkActionBar(getActivity().getActionBar());
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // notify host parent passport.fragments lifecycle.
    dispatchLifecycle(PassportLifecycleEvent.Lifecycle.onStart);
  }

  @Override
  public void onStop() {
    super.onStop();

    // notify host parent passport.fragments lifecycle.
    dispatchLifecycle(PassportLifecycleEvent.Lifecycle.onStop);
  }

  /**
   * Get error message according to {@code VolleyError}
   */
  protected String getErrorMessage(VolleyError error) {
    // getString needs an attached activity; a detached fragment gets an empty message.
    if (getActivity() == null) return "";

    // Service unavailable is the fallback when the error is null or carries no usable text.
    String result = getString(R.string.passport_service_unavailable);
    if (null == error) {
      // no error object
    } else if (error instanceof PassportError) {
      PassportError serverResponse = (PassportError) error;
      // A server error code is preferred over the server description; each is used only if
      // non-empty.
      if (!TextUtils.isEmpty(serverResponse.getErrorCodeRes(getContext())))
        result = serverResponse.getErrorCodeRes(getContext());
      else if (!TextUtils.isEmpty(serverResponse.getErrorDescription(getContext())))
        result = serverResponse.getErrorDescription(getContext());
    } else if (error instanceof NoConnectionError) {
      result = getString(R.string.passport_error_offline);
    } else if (!TextUtils.isEmpty(error.getMessage())) {
      result = error.getMessage();
    }

    return result;
  }

  /**
   * Update FrameworkActionBar.
   *
   * @param actionBar {@link android.app.ActionBar}
   */
  private void updateFrameworkActionBar(@Nullable android.app.ActionBar actionBar) {
    if (null == actionBar) return;

    // fix display home as up state
    if (FragmentUtils.getBackStackCount(getActivity()) > 1)
      actionBar.setDisplayHomeAsUpEnabled(true);
    else
      actionBar.setDisplayHomeAsUpEnabled(false);
  }

  private void dispatchLifecycle(PassportLifecycleEvent.Lifecycle type) {
    if (getActivity() instanceof ActivePassport.LifecycleListener) {
      PassportLifecycleEvent event = PassportLifecycleEvent.FragmentLifecycleEvent(getFragmentName(), type);
      ((ActivePassport.LifecycleListener) getActivity()).onLifecycleEvent(event);
    }
  }

  protected void addChildFragment(Fragment fragment) {
    FragmentUtils.addChildFragment(this, fragment);
  }

  /**
   * Show another {@code AbsPassportFragment} with {@code fragment} and {@code tag}
   * It will replace the current fragment.
   *
   * @param fragment Fragment to replacement
   * @param tag      new tag of the fragment
   */
  protected void showFragment(AbsPassportFragment fragment, String tag) {
    // verify current container
    int containerId = ((ViewGroup) getView().getParent()).getId();
    if (containerId <= 0)
      throw new RuntimeException("Invalid container id in layout of join.");

    // display sign in
    if (getActivity() instanceof ActivePassport.FragmentCallback) {
      ((ActivePassport.FragmentCallback) getActivity()).onFragmentResult(containerId, fragment, tag);
    } else {
      FragmentUtils.replaceFragment(getActivity(), containerId, fragment);
    }
  }

  /**
   * Show error message through the host activity or the default message helper.
   *
   * @param context context instance
   * @param msg     message to be displayed.
   */
  protected void showError(Context context, String msg) {
    // check arguments and activity
    if (context == null || getActivity() == null) {
      return;
    }

    // check if parent implemented dialog helper
    if (getActivity() instanceof ActivePassport.UiCallback) {
      ((ActivePassport.UiCallback) getActivity()).showErrorDialog(context, msg);
    } else {
      EmailValidator.showMessage(context, msg);
    }
  }

  /**
   * Create dialog
   *
   * @param context          Android Context for the dialog
   * @param title            dialog title
   * @param msg              dialog description
   * @param positiveActionId Button Text
   * @param callback         Callback after pressing positive button
   */
  protected void showDialog(Context context, String title, String msg, String positiveActionId, DialogInterface.OnClickListener callback) {
    if (context == null || getActivity() == null) {
      return;
    }

    // check if parent implemented dialog helper
    if (getActivity() instanceof ActivePassport.UiCallback) {
      ((ActivePassport.UiCallback) getActivity()).showDialog(context, title, msg, positiveActionId, callback);
    } else {
      EmailValidator.showDialog(context, title, msg, positiveActionId, callback);
    }
  }

  /**
   * Dispatch {@link PassportEvent} to specified callback.
   *
   * @param event event data
   */
  protected void dispatchEvent(@Nullable PassportEvent event) {
    if (getActivity() instanceof ActivePassport.EventListener && event != null) {
      ((ActivePassport.EventListener) getActivity()).onPassportEvent(event);
    }
  }

  /**
   * Get integer from fragment arguments.
   *
   * @param key          key of integer
   * @param defaultValue default value of integer with key
   * @return value of integer with key or default value.
   */
  protected int getIntArgument(String key, int defaultValue) {
    Bundle args = getArguments();
    // Zero and negative values count as unset, since Bundle.getInt returns 0 for missing keys; an
    // id of 0 can therefore never override the default.
    if (null != args && (args.getInt(key) > 0)) {
      return args.getInt(key);
    }

    return defaultValue;
  }

  /**
   * Search view from {@code parent}, current activity.
   *
   * @param parent Parent View.
   * @param viewId ViewId
   * @return Instance of {@link android.view.View} with viewId.
   */
  protected View findViewInHierarchy(View parent, int viewId) {
    View node = parent.findViewById(viewId);

    // check current view hierarchy
    if (null != node) return node;

    // check parent view hierarchy
    return getActivity().findViewById(viewId);
  }

  /**
   * Hide keyboard with {@code EditText}.
   *
   * @param editText {@link android.widget.EditText}
   */
  protected void hideKeyboardFor(View editText) {
    // hide keyboard
    if (editText != null && editText.isFocused()) {
      InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
      editText.clearFocus();
    }
  }

  /**
   * Abstracted arguments.
   */
  public static abstract class Arguments implements Serializable {

    /**
     * Invalid Resource Id
     */
    protected static final int INVALID_ID = -1;

    /**
     * INVALID_ID (-1) tells subclasses to use their own default layout.
     */
    protected int layoutId = INVALID_ID;

    public Arguments() {
      this(INVALID_ID);
    }

    public Arguments(int layoutId) {
      this.layoutId = layoutId;
    }

    public abstract Bundle get();
  }
}
