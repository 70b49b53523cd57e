package com.pelvivio.mobile.reminder.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Defines the end point to read the message list
 *
 */

public interface MessageService {

    /**
     * Resolved against the environment's base URL; the leading slash replaces any path part of
     * that base URL.
     */
    String PATH = "/rest/common/findVersionUpgrade";

    @POST(PATH)
    Call<MessageResponse> getAdminAlertConfigs(@Body MessageRequest appName);

}
