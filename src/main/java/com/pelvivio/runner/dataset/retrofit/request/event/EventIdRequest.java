/*
 * Request body that adds one asset identifier to whatever EventVersionRequest and VersionRequest
 * already carry.
 */
package com.pelvivio.runner.dataset.retrofit.request.event;

public class EventIdRequest extends EventVersionRequest {

    private String assetGuid;

    public EventIdRequest(String assetGuid){
        this.assetGuid = assetGuid;
    }

    public String getAssetGuid() {
        return assetGuid;
    }

    public void setAssetGuid(String assetGuid) {
        this.assetGuid = assetGuid;
    }
}
