/*
 * Read-only profile field backed by a text view. Binding sets the hint, with " *" for required
 * fields, and routes taps to onClick, which subclasses override to open a picker. Validation
 * checks only required fields, through ProfileValidator.isValid.
 */
package com.pelvivio.aps.runner.ui.view.account.profile;

public class ProfileTextField extends ProfileField {

    ProfileTextView view;

    public ProfileTextField(String hintString, boolean required) {
        super(hintString, required);
    }

    public void bindView(ProfileTextView view) {

        this.view = view;
        this.view.setHint(String.format("%s%s", hintString, isRequired() ? " *" : ""));
        this.view.setOnClickListener(v -> {
            onClick();
        });
    }

    @Override
    protected void refreshHint() {
        if (view != null) {
            view.setHint(String.format("%s%s", hintString, isRequired() ? " *" : ""));
        }
    }

    /**
     * Reads from the bound view, so bindView must run first; subclasses that keep their own value
     * override this.
     */
    public String getText() {
        return view.getText().toString();
    }

    public boolean isValid(String... params) {
        if (isRequired()) {
            return ProfileValidator.isValid(getText());
        }
        return true;
    }

    public void setText(String text) {
        view.setText(text);
    }

    protected void onClick()
    {
        throw new NullPointerException();
    }
}
