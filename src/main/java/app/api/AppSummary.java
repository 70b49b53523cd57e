/*
 * Turns each AppInfo in the remote app list into a read-only summary of four strings.
 * fetchAppSummaries asks AppInfoService for the list and flatMaps it through AppSummaryMapper,
 * which calls the constructor once per item.
 */
package app.api;

import com.pelvivio.runner.pojo.AppInfo;

import io.reactivex.Observable;
import app.remote.AppInfoService;

import java.util.List;

public class AppSummary {
    private String appId;
    private String appName;
    private String smallIconUrl;
    private String shortDesc;

    public static Observable<List<AppSummary>> fetchAppSummaries() {
        AppSummaryMapper mapper = new AppSummaryMapper();
        return new AppInfoService().getAppInfoList()
            .flatMap(mapper::mapToSummaries);
    }

    /**
     * Copies the four values exactly as the getters return them. A null appInfo throws
     * NullPointerException here.
     */
    public AppSummary(AppInfo appInfo) {
        this.appId = appInfo.getAppID();
        this.appName = appInfo.getAppName();
        this.smallIconUrl = appInfo.getSmallIconURL();
        this.shortDesc = appInfo.getAppShortDesc();
    }

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppShortDesc() {
        return shortDesc;
    }

    public String getSmallIconUrl() {
        return smallIconUrl;
    }
}
