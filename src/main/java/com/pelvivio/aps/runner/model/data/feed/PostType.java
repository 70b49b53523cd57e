/*
 * Lists the kinds of feed post, parses type names coming from the feed API with a fallback, and
 * maps each kind to a title string resource.
 */
package com.pelvivio.aps.runner.model.data.feed;

import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.aps.c25k.R;

public enum PostType {
    ENDURANCEWORKOUT,
    IMAGEANDLINK,
    UNKNOWN,
    BADGE,
    WORKOUT_COMPLETE,
    PROGRAM_COMPLETE;

    /**
     * Matching is exact and case-sensitive through valueOf. "BADGE" gives BADGE, while "badge"
     * throws, is logged and gives UNKNOWN. Null or empty input gives UNKNOWN without logging.
     */
    public static PostType valueForName(String str) {
        if (!TextUtils.isEmpty(str)) {
            try {
                return valueOf(str);
            } catch (IllegalArgumentException e) {
                Log.w("PostType",  "Parser post type issue", e);
            }
        }
        return UNKNOWN;
    }

    public int getTitleResId() {
        int titleId = 0;
        switch (this) {
            case ENDURANCEWORKOUT:
                titleId = R.string.post_title_workout;
                break;
            case IMAGEANDLINK:
                titleId = R.string.post_title_article;
                break;
            case BADGE:
                titleId = R.string.post_title_badge;
                break;
            case WORKOUT_COMPLETE:
                titleId = R.string.post_title_workout_complete;
                break;
            case PROGRAM_COMPLETE:
                titleId = R.string.post_title_program_complete;
                break;
        }
        // UNKNOWN has no case, so it returns 0, which callers must treat as no title.
        return titleId;
    }
}
