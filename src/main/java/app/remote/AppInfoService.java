/*
 * Fetches the list of active Android app records from the misc endpoint and returns it as an
 * Observable.
 */
package app.remote;

import com.pelvivio.runner.dataset.retrofit.ApiClientFactory;
import com.pelvivio.runner.dataset.retrofit.endpoint.MiscEndpoint;
import com.pelvivio.runner.pojo.AppInfo;

import io.reactivex.Observable;

import java.util.List;

import network.RequestExecutor;

public class AppInfoService {

    public Observable<List<AppInfo>> getAppInfoList() {
        MiscEndpoint endpoint = ApiClientFactory.create(MiscEndpoint.class);
        RequestExecutor executor = RequestExecutor.getInstance();
        // The client comes from ApiClientFactory.create, not createWithCookie, and the call goes
        // through executeWithFlag with true plus the request path string.
        return executor.executeWithFlag(endpoint.getAndroidAppData(), true, "/misc?action=getActiveAndroidAppData");

    }
}
