/*
 * Plain reply type that holds a single success flag read from the JSON.
 */
package com.ralnoro.consumer.spider.apis.response;

import java.io.Serializable;

/**
 * Reply of uploadUserAvatar; it is not wrapped in a RestResponse, so it carries its own success
 * flag.
 */
public class UploadAvatarResults implements Serializable {

    /**
     * Primitive, so a reply without the key reads as false.
     */
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
