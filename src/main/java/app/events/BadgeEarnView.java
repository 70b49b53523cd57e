/*
 * Presenter contract that takes an asset id for view, share and register events.
 */
package app.events;

import com.pelvivio.aps.runner.presenter.Presenter;

public interface BadgeEarnView extends Presenter<BadgeListView> {

  void onViewEvent(String assetId);

  void onShareEvent(String assetId);

  void onRegisterEvent(String assetId);
}
