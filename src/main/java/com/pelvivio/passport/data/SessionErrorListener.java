/*
 * Declares an abstract, package-private TokenRequest.TokenListener with no members of its own.
 */
package com.pelvivio.passport.data;

import com.pelvivio.passport.network.TokenRequest;

abstract class SessionErrorListener implements TokenRequest.TokenListener {
}
