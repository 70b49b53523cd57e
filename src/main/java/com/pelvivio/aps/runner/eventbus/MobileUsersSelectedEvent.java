/*
 * Posts an instance of this type on the shared bus. Its constructor keeps no fields, so
 * subscribers react only to the event's type.
 */
package com.pelvivio.aps.runner.eventbus;

import com.pelvivio.aps.runner.model.data.MobileUser;

import java.util.List;

public class MobileUsersSelectedEvent {

    private MobileUsersSelectedEvent(List<MobileUser> mobileUsers) {
    }

    public static void post(List<MobileUser> mobileUsers) {
        EventBusHolder.getBus().post(new MobileUsersSelectedEvent(mobileUsers));

    }
}
