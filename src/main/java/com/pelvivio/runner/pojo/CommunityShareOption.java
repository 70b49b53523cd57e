package com.pelvivio.runner.pojo;

/**
 * Community share options.
 *
 */
public enum CommunityShareOption {
    /** Public to everyone*/
    PUBLIC,
    /** Public to the community */
    PRIVATE,
    /** Public to just friends */
    FRIENDS
}
