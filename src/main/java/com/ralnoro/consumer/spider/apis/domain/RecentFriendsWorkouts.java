package com.ralnoro.consumer.spider.apis.domain;

import java.io.Serializable;

/**
 * Body of getRecentFriendWorkouts. No caller reads its content, so no field is mapped; unknown
 * keys are skipped by the shared converter.
 */
public class RecentFriendsWorkouts implements Serializable {
}
