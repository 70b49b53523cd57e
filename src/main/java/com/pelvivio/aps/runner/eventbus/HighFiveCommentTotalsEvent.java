/*
 * Carries either a list of high-five and comment totals or, from postDbChanged, just a change
 * flag. Two private constructors keep the kinds apart: the list one sets dbChanged to false, and
 * the flag one sets totals to null. Both are sent on the shared bus.
 */
package com.pelvivio.aps.runner.eventbus;

import com.pelvivio.aps.runner.model.data.HighFiveCommentTotal;

import java.util.Arrays;
import java.util.List;

public class HighFiveCommentTotalsEvent {

    private List<HighFiveCommentTotal> totals;
    private boolean dbChanged;

    private HighFiveCommentTotalsEvent(List<HighFiveCommentTotal> totals) {
        this.totals = totals;
        dbChanged = false;
    }

    public List<HighFiveCommentTotal> getTotals() {
        return totals;
    }

    public boolean isDbChanged() {
        return dbChanged;
    }

    @Override
    public String toString() {
        return "HighFiveCommentTotalsEvent{" +
               "mTotals=" + (totals == null ? "null" : Arrays.toString(totals.toArray())) +
               "mDbChanged=" + dbChanged +
               '}';
    }

    public static void post(List<HighFiveCommentTotal> totals) {
        EventBusHolder.getBus().post(new HighFiveCommentTotalsEvent(totals));
    }

    private HighFiveCommentTotalsEvent(boolean dbChanged) {
        // With postDbChanged(false), the event has null totals and a false flag, the same flag a
        // totals event has. So a subscriber must null-check getTotals and cannot rely on
        // isDbChanged alone to tell the kinds apart.
        totals = null;
        this.dbChanged = dbChanged;
    }

    // Posts an event without totals, only telling whether the stored data set changed
    public static void postDbChanged(boolean dbChanged) {
        EventBusHolder.getBus().post(new HighFiveCommentTotalsEvent(dbChanged));
    }
}
