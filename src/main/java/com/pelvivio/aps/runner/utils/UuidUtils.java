package com.pelvivio.aps.runner.utils;

import java.util.UUID;

public class UuidUtils {
    /**
     * Generate {@link java.util.UUID#randomUUID} and return string representation.
     *
     * @return Generated uuid.
     */
    public static String newUuid() {
        return UUID.randomUUID().toString();
    }
}
