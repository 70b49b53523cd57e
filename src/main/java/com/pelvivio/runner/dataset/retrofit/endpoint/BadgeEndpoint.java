package com.pelvivio.runner.dataset.retrofit.endpoint;

import com.pelvivio.runner.dataset.retrofit.request.PersonIdRequest;
import com.pelvivio.runner.dataset.retrofit.request.badge.AddBadgesRequest;
import com.pelvivio.runner.dataset.retrofit.request.badge.CountEventRequest;
import com.pelvivio.runner.dataset.retrofit.response.RestResponse;
import com.pelvivio.runner.dataset.retrofit.response.SimpleResults;
import com.pelvivio.runner.dataset.retrofit.response.badge.BadgesResults;
import com.pelvivio.runner.dataset.retrofit.response.badge.CountTotalResults;

import io.reactivex.l_2;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Retrofit endpoints for badge
 */
public interface BadgeEndpoint {

    /**
     * Count badge event action
     */
    @POST("/rest/fitness/countEventActions")
    l_2<RestResponse<CountTotalResults>> countEventActions(@Body CountEventRequest request);

    /**
     * Get the user's badges
     */
    @POST("/rest/fitness/getUserBadges")
    l_2<RestResponse<BadgesResults>> getUserBadges(@Body PersonIdRequest request);

    /**
     * Save the user's badges
     */
    @POST("/rest/fitness/saveUserBadges")
    l_2<RestResponse<SimpleResults>> saveUserBadges(@Body AddBadgesRequest request);
}
