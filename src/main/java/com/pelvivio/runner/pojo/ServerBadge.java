/*
 * Badge record exchanged with the server. Jackson reads and writes the annotated fields, while the
 * int getters give the app defaults instead of null. fixType is a separate step the caller runs
 * after reading, because Jackson does not call it.
 */
package com.pelvivio.runner.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.pelvivio.runner.dataset.badge.FrequencyBadge;
import com.pelvivio.runner.dataset.badge.WeeklyDetailsBadge;
import com.pelvivio.runner.dataset.retrofit.jsonutils.ISO8601TimeDeserializer;
import com.pelvivio.runner.dataset.retrofit.jsonutils.ISO8601TimeSerializer;

import java.io.Serializable;
import java.util.Date;

/**
 * POJO for a badge as the server stores it for a user. Weekly entries carry the year and week of
 * year they were earned in; other entries have no week (read as -1). Counts the server left out
 * read as 0 and are left out when sent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerBadge implements Serializable {

    private String id;
    private String type;
    private String group;

    /**
     * Both directions go through DatetimeParser, so an unreadable earnedDate becomes null instead
     * of failing the whole badge.
     */
    @JsonSerialize(using = ISO8601TimeSerializer.class)
    @JsonDeserialize(using = ISO8601TimeDeserializer.class)
    private Date earnedDate;

    /**
     * Each count field is marked for Jackson while its getter is hidden, so the JSON carries the
     * stored value, null or not, and never the default a getter substitutes; NON_NULL then drops
     * the nulls from the output.
     */
    @JsonProperty("annualCount")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer annualCount;

    @JsonProperty("year")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer year;

    @JsonProperty("weekOfYear")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer weekOfYear;

    public ServerBadge() {
    }

    /**
     * The server names the weekly badges' type "badge-weekly"; the app files them under the
     * frequency type, so the type is rewritten to that before it is looked up.
     */
    public void fixType() {
        // Case is ignored, so any casing of the server name is rewritten; any other type,
        // including null, stays as it is.
        if (FrequencyBadge.BADGE_TYPE_SERVER_DEFINITION.equalsIgnoreCase(type)) {
            type = WeeklyDetailsBadge.GROUP_ID;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public Date getEarnedDate() {
        return earnedDate;
    }

    public void setEarnedDate(Date earnedDate) {
        this.earnedDate = earnedDate;
    }

    @JsonIgnore
    public int getAnnualCount() {
        return annualCount != null ? annualCount : 0;
    }

    /**
     * Takes a boxed value, so unlike year and week, this count can be reset to null and dropped
     * from the JSON.
     */
    public void setAnnualCount(Integer annualCount) {
        this.annualCount = annualCount;
    }

    @JsonIgnore
    public int getYear() {
        return year != null ? year : 0;
    }

    /**
     * Takes an int, so once this is called the year can no longer be null and is always sent.
     */
    public void setYear(int year) {
        this.year = year;
    }

    @JsonIgnore
    public int getWeekOfYear() {
        // A missing week reads as -1 rather than 0, so callers can tell an entry with no week from
        // one stored with week 0.
        return weekOfYear != null ? weekOfYear : -1;
    }

    public void setWeekOfYear(int weekOfYear) {
        this.weekOfYear = weekOfYear;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so missing values show as null here, while the getters report 0
        // or -1.
        return "ServerBadge{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", group='" + group + '\'' +
                ", earnedDate=" + earnedDate +
                ", annualCount=" + annualCount +
                ", year=" + year +
                ", weekOfYear=" + weekOfYear +
                '}';
    }
}
