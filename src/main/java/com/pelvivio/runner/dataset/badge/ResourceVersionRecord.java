/*
 * Realm record holding the version last cached for a named resource set; BadgeManager reads the
 * "resource_badges" record to decide whether to recache.
 */
package com.pelvivio.runner.dataset.badge;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ResourceVersionRecord extends RealmObject {
    @PrimaryKey
    private String resourceKey;

    private Integer version;

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public void setResourceKey(String resourceKey) {
        this.resourceKey = resourceKey;
    }
}
