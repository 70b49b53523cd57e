/*
 * Base for community screens that registers on the event bus, remembers a logout, and calls
 * onPendingRefresh on the next resume. needsRefresh is set by the event handler and read, then
 * cleared, in onResume.
 */
package com.pelvivio.aps.runner.ui.view.community;

import com.pelvivio.aps.runner.eventbus.LoginStatusChangedEvent;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;

public abstract class CommunityBaseActivity extends RunnerCompatBaseActivity {
    /**
     * volatile makes the write from onEvent visible to onResume even if they run on different
     * threads.
     */
    private volatile boolean needsRefresh = false;

    /**
     * Registered on the event bus, so that the logout event below arrives.
     */
    @Override
    protected boolean shouldRegisterForEvents() {
        return true;
    }

    /**
     * 处理登出事件，如果调用了此Activity，在显示最近一个状态之前必须要求刷新。
     *
     * @param event
     */
    public void onEvent(LoginStatusChangedEvent event) {
        // Only a logout marks a refresh; a login leaves the flag as it is.
        if (!event.isLoggedIn()) {
            needsRefresh = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needsRefresh) {
            onPendingRefresh();
        }
        // Cleared after every resume, so one logout triggers at most one onPendingRefresh.
        needsRefresh = false;
    }

    /**
     * 当需要刷新时重写该回调
     */
    protected abstract void onPendingRefresh();
}
