package com.pelvivio.runner.dataset.retrofit;

import com.pelvivio.runner.dataset.retrofit.exception.MissCookieException;

/**
 * Supplies the session cookie and user id; both calls fail with MissCookieException when no cookie
 * is present.
 */
public interface CookieProvider {
    /**
     * Get cookie for user
     *
     * @throws MissCookieException if the cookie is missing
     */
    String getCookie() throws MissCookieException;

    Long getUserId() throws MissCookieException;

}
