package com.pelvivio.passport.data;

import com.pelvivio.passport.network.TokenRequest;

/**
 * Adds nothing to TokenRequest.TokenListener as written here.
 */
class SessionErrorListener implements TokenRequest.TokenListener {
}
