package com.pelvivio.runner.dataset.retrofit.request.community;

import com.pelvivio.runner.dataset.retrofit.request.VersionRequest;

/**
 * Base for community requests that sets the API version to 3 on construction.
 */
public class CommunityVersionRequest extends VersionRequest {

    public CommunityVersionRequest() {
        super();
        setApiVersion(3);
    }
}
