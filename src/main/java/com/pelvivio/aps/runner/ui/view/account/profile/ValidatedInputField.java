/*
 * Editable profile field that binds to a ProfileInputView, validates its text and toggles the
 * view's warning style. Any edit clears the warning and forwards the text to an optional change
 * listener, while a failed isValid sets the warning again. wasValid remembers the last failure, so
 * a later passing check restyles only when needed. Subclasses call super.isValid first and then
 * add their own check.
 */
package com.pelvivio.aps.runner.ui.view.account.profile;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;

public class ValidatedInputField extends ProfileField {

    ProfileInputView view;

    public ValidatedInputField(String hintString, boolean required) {
        super(hintString, required);
    }

    public void bindView(ProfileInputView view) {

        this.view = view;
        this.view.setHint(String.format("%s%s", hintString, isRequired() ? " *" : ""));
        // afterTextChanged fires on every edit, setText calls included, so programmatic updates
        // also clear the warning and reach the change listener.
        this.view.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                onTextEdited(s);
                if (changeListener != null) {
                    changeListener.onTextChanged(s);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
    }

    @Override
    protected void refreshHint() {
        if (view != null) {
            view.setHint(String.format("%s%s", hintString, isRequired() ? " *" : ""));
        }
    }

    /**
     * True only for an optional field left empty, which subclasses accept without running their
     * format check; a required field is never reported missing.
     */
    protected boolean isMissing() {
        if (!isRequired() && getText().length() == 0) {
            return true;
        }
        return false;
    }

    public String getText() {
        return view.getText().toString();
    }

    /**
     * A failure always marks the view. A success restyles only after a failure: fail then pass
     * resets the look, while pass then pass leaves it untouched.
     */
    protected void updateWarning(boolean isValid) {

        if (!isValid) {
            wasValid = false;
            if (view != null) {
                view.setWarning(true);
            }
        } else if (!wasValid) {
            if (view != null) {
                view.setWarning(false);
            }
            wasValid = true;
        }
    }

    protected void onTextEdited(Editable s) {
        if (view != null) {
            view.setWarning(false);
        }
    }

    public boolean isValid(String... params) {
        boolean isValid = true;
        if (isRequired()) {
            isValid = ProfileValidator.isValid(getText());
        }
        updateWarning(isValid);
        return isValid;
    }

    public void setText(String text) {
        view.setText(text);
        // Moves the cursor to the end of the new text.
        view.setSelection(view.length());
    }

    public void setMaxLength(int maxLength) {
        if (view != null) {
            InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(maxLength);
            // Replaces any filters already on the view with this single length limit.
            view.setFilters(new InputFilter[]{lengthFilter});
        }
    }

    public void hideKeyboard(Context context) {

        if (context != null && view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            view.clearFocus();
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    TextChangeListener changeListener;

    public void setChangeListener(TextChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public interface TextChangeListener {

        void onTextChanged(Editable s);
    }
}
