package com.pelvivio.passport.fragments;

import handler.CancelHandler;

import android.app.Activity;
import android.support.v4.app.BugFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.pelvivio.passport.ActivePassport;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base for passport screens: it finds the listener, tracks cancellation and validates email.
 */
public abstract class PassportFragment extends BugFragment {
    protected ActivePassport.PassportListener listener;

    protected LoadingDialogHelper progressButton;

    protected CancelHandler cancelHandler;

    protected boolean canceled = false;

    private final String logTag = PassportFragment.class.getSimpleName();

    /**
     * Takes the listener from the host activity, or else from the parent fragment.
     * @param activity the activity the fragment is attached to
     */
    @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The activity is preferred; the parent fragment is used only when the activity is not
            // a listener.
            if (activity instanceof ActivePassport.PassportListener) {
                listener = (ActivePassport.PassportListener) activity;
            } else if (getParentFragment() != null
                       && getParentFragment() instanceof ActivePassport.PassportListener) {
                listener = (ActivePassport.PassportListener) getParentFragment();
            }

            // Attaching without a listener fails at once, since reportError and the success path
            // use it unchecked.
            if (listener == null) {
                throw new ClassCastException(activity.toString()
                                             + (getParentFragment() == null ? "" : " or "
                                                + getParentFragment().toString())
                                             + " must implement PassportListener");
            }
        }

    /**
     * Determine whether this is the first fragment shown.
     */
    public boolean isFirstOne() {
        // Defaults to false when the flag was never set.
        return getArguments().getBoolean("FIRST_ONE", false);
    }

    /**
     * Passes the error on to the listener.
     */
    public void reportError(Exception e) {
        listener.onError(e);
    }

    protected abstract void submit();

    /**
     * Validate the email is correct.
     * @param email The email address in the editable text
     * @return Return is valid
     */
    public boolean isValidEmail(String email) {
        Pattern pattern;
        Matcher matcher;
        String EMAIL_PATTERN = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(email);
        return matcher.find();
    }

    /**
     * Marks the fragment as canceled and notifies the cancel handler, if any.
     */
    public void onCancel() {
        Log.i(logTag, "User canceled!");
        canceled = true;
        // The cancel handler is optional, so the flag is set whether or not it exists.
        if (cancelHandler != null) {
            cancelHandler.cancel();
        }
    }

    /**
     * Once the user clicks the done action on the soft keyboard, hide the keyboard and submit data.
     */
    protected TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {

            @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    Log.d(logTag, "actionId = " + actionId + ", event = " + event);

                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager ime = ((InputMethodManager) v.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE));
                        // The keyboard is hidden only when the input method is active; submit runs
                        // either way.
                        if (ime.isActive()) {
                            ime.hideSoftInputFromWindow(
                                                        v.getApplicationWindowToken(), 0);
                        }
                        submit();
                        handled = true;
                    }
                    return handled;
                }
        };
}
