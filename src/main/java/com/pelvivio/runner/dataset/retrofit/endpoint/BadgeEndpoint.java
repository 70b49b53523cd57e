package com.pelvivio.runner.dataset.retrofit.endpoint;

import com.pelvivio.runner.dataset.retrofit.request.PersonIdRequest;
import com.pelvivio.runner.dataset.retrofit.request.badge.AddBadgesRequest;
import com.pelvivio.runner.dataset.retrofit.request.badge.CountEventRequest;
import com.pelvivio.runner.dataset.retrofit.response.RestResponse;
import com.pelvivio.runner.dataset.retrofit.response.SimpleResults;
import com.pelvivio.runner.dataset.retrofit.response.badge.BadgesResults;
import com.pelvivio.runner.dataset.retrofit.response.badge.CountTotalResults;

import io.reactivex.Observable;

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
    Observable<RestResponse<CountTotalResults>> countEventActions(@Body CountEventRequest request);

    /**
     * Get the user's badges
     */
    @POST("/rest/fitness/getUserBadges")
    Observable<RestResponse<BadgesResults>> getUserBadges(@Body PersonIdRequest request);

    /**
     * Save the user's badges
     */
    @POST("/rest/fitness/saveUserBadges")
    Observable<RestResponse<SimpleResults>> saveUserBadges(@Body AddBadgesRequest request);
}
