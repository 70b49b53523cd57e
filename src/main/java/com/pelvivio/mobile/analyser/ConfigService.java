/*
 * Declares the Retrofit GET that fetches an AnalysisConfig for an app name and config version.
 */
package com.pelvivio.mobile.analyser;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface ConfigService {

	@GET("/rest/common/getConfigureFile/{appName}/ANDROID/{configVersion}")
	Call<AnalysisConfig> getConfigureFile(@Path("appName") String appName, @Path("configVersion") int configVersion);

}
