/*
 * Converts an AppInfo list into an Observable that emits exactly one list of AppSummary and then
 * completes. Because of Observable.create, the loop runs at subscription, not at the call.
 */
package app.api;

import com.pelvivio.runner.pojo.AppInfo;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

class AppSummaryMapper {
    public Observable<List<AppSummary>> mapToSummaries(List<AppInfo> appInfoList) {
        return Observable.create(emitter -> {
            List<AppSummary> summaries = new ArrayList<>();
            // A null input list gives an empty list instead of an error, so subscribers still get
            // one onNext.
            if (appInfoList != null) {
                for (AppInfo appInfo : appInfoList) {
                    AppSummary summary = new AppSummary(appInfo);
                    summaries.add(summary);
                }
            }
            emitter.onNext(summaries);
            emitter.onComplete();
        });
    }
}
