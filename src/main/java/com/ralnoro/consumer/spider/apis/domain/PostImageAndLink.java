/*
 * Read-only holder for the image link of a feed post and the link that the image points to.
 */
package com.ralnoro.consumer.spider.apis.domain;

import java.io.Serializable;

/**
 * Image of a feed post and the page it links to.
 */
public class PostImageAndLink implements Serializable {

    private String imageUrl;
    private String targetUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTargetUrl() {
        return targetUrl;
    }
}
