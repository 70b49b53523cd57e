/*
 * Posts an instance on the shared bus. It keeps no fields, so subscribers learn only that it
 * arrived.
 */
package com.pelvivio.aps.runner.eventbus;

import com.pelvivio.aps.runner.model.data.MobileUser;

import java.util.List;

public class MobileUsersEvent {

    private MobileUsersEvent(List<MobileUser> mobileUsers) {
    }

    public static void post(List<MobileUser> mobileUsers) {
        EventBusHolder.getBus().post(new MobileUsersEvent(mobileUsers));
    }
}
