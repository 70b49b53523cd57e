/*
 * Realm record for one stored badge, keyed by primaryKey, with the fields that BadgeRealmMapper
 * copies to and from Badge. Realm reads and writes managed objects through the accessors, so new
 * fields need getter and setter pairs.
 */
package com.pelvivio.runner.dataset.badge;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class RealmBadge extends RealmObject {
    @PrimaryKey
    private String primaryKey;

    private String badgeId;
    private String type;
    private Date earnDate;
    /**
     * Reset to false on every toRealm conversion.
     */
    private boolean downloaded;
    private boolean child;
    private int count;
    /**
     * -1 means the record has no week; the sync merger treats weekOfYear >= 0 as weekly child
     * data.
     */
    private int weekOfYear;
    private int year;
    private int annualCount;
    private String userId;
    private int order;
    private String title;

    public RealmBadge() {
        super();
        // Sets the no-week default, since an int field would otherwise start at 0.
        setWeekOfYear(-1);
    }

    public int getAnnualCount() {
        return annualCount;
    }

    public void setAnnualCount(int annualCount) {
        this.annualCount = annualCount;
    }

    public String getBadgeId() {
        return badgeId;
    }

    public String getType() {
        return type;
    }

    public Date getEarnDate() {
        return earnDate;
    }

    public int getOrder() {
        return order;
    }

    public String getUserId() {
        return userId;
    }

    public int getWeekOfYear() {
        return weekOfYear;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getCount() {
        return count;
    }

    public boolean isChild() {
        return child;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEarnDate(Date earnDate) {
        this.earnDate = earnDate;
    }

    public void setChild(boolean child) {
        this.child = child;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setBadgeId(String badgeId) {
        this.badgeId = badgeId;
    }

    public void setWeekOfYear(int weekOfYear) {
        this.weekOfYear = weekOfYear;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
