/*
 * Enumerates four badge categories, each carrying a fixed numeric code.
 */
package com.pelvivio.runner.dataset.badge;

public enum BadgeType {

    Distance(100), Frequency(200), Effort(300), Community(400);

    private int value;

    BadgeType(int value) {
        this.value = value;
    }
}
