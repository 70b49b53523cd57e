/*
 * Posts a list of mobile users on the shared bus. The list is stored by reference and, lacking a
 * getter, is visible only through toString.
 */
package com.pelvivio.aps.runner.eventbus;

import com.pelvivio.aps.runner.model.data.MobileUser;

import java.util.Arrays;
import java.util.List;

public class MobileUsersChangedEvent {

    private List<MobileUser> mobileUsers;

    private MobileUsersChangedEvent(List<MobileUser> mobileUsers) {
        this.mobileUsers = mobileUsers;
    }

    public static void post(List<MobileUser> mobileUsers) {
        EventBusHolder.getBus().post(new MobileUsersChangedEvent(mobileUsers));
    }

    @Override
    public String toString() {
        return "MobileUsersChangedEvent{" +
               "mobileUsers=" +
               (mobileUsers == null ? "null" : Arrays.toString(mobileUsers.toArray())) +
               '}';
    }
}
