/*
 * Base of the profile form fields, holding the hint label, the required flag and the last validity
 * result used for warning styling.
 */
package com.pelvivio.aps.runner.ui.view.account.profile;

public abstract class ProfileField {

    String hintString;
    boolean required;

    boolean wasValid = true;

    public ProfileField(String hintString, boolean required) {
        this.hintString = hintString;
        this.required = required;
    }

    public void setRequired(boolean required) {
        this.required = required;
        // Subclasses redraw the hint so the required marker matches the new flag.
        refreshHint();
    }

    public boolean isRequired() {
        return required;
    }

    protected abstract void refreshHint();
}
