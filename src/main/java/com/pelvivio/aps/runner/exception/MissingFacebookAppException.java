/*
 * Facebook SDK exception that carries only a reason string, which it hands unchanged to
 * FacebookException.
 */
package com.pelvivio.aps.runner.exception;

import com.facebook.FacebookException;

public class MissingFacebookAppException extends FacebookException {
	public MissingFacebookAppException(String reason) {
        super(reason);
    }
}
