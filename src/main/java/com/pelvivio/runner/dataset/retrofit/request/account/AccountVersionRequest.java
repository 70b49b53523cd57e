/*
 * Package-private base for account requests that sets the API version to 3 on construction.
 */
package com.pelvivio.runner.dataset.retrofit.request.account;

import com.pelvivio.runner.dataset.retrofit.request.VersionRequest;

class AccountVersionRequest extends VersionRequest {

    AccountVersionRequest() {
        super();
        setApiVersion(3);
    }
}
