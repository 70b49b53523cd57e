package com.ralnoro.consumer.spider.apis.response;

import com.ralnoro.consumer.spider.rest.BaseResults;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/*
 * When a call that does not return any data is made, just return this.
 * It is just the basic response.
 */
@JsonIgnoreProperties
public class SimpleResults extends BaseResults {
}
