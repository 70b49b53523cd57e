package com.ralnoro.consumer.spider.apis.response;

import com.ralnoro.consumer.spider.rest.BaseResults;

/**
 * Results of the secure registerAndroid call; the caller reads only the response's success flag.
 */
public class RegisterAndroidResults extends BaseResults {
}
