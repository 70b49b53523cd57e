/*
 * Error for a Facebook login without an email that keeps the partly read profile, so a caller can
 * still read the id and name through getUser.
 */
package com.pelvivio.passport.server;

import com.pelvivio.passport.R;
import com.pelvivio.passport.data.FacebookUser;

/**
 * Facebook login that gave no email address; carries the profile read so far.
 */
public class FbWithoutEmailError extends PassportError {

    private final FacebookUser user;

    public FbWithoutEmailError(FacebookUser user) {
        super(ERROR_FB_EMAIL_CANNOT_BE_EMPTY, R.string.passport_error_fb_email_cannot_empty);
        this.user = user;
    }

    public FacebookUser getUser() {
        return user;
    }
}
