/*
 * Turns view, share and register events for an asset into badge lists for the attached view. Each
 * event asks BadgeService for a count on the io scheduler, then on the main thread maps that count
 * to badges through a new Initializer and passes the list to the view. Instances come only from
 * create(), because the constructor is private.
 */
package app.events;

import com.pelvivio.aps.runner.presenter.BasePresenter;
import com.pelvivio.runner.dataset.badge.Badge;

import java.util.List;

import badges.Initializer;
import app.remote.BadgeService;
import io.reactivex.schedulers.Schedulers;
import mainthread.MainThreadScheduler;

public class BadgePresenter extends BasePresenter<BadgeListView> implements BadgeEarnView {

  private final BadgeService badgeService = new BadgeService();

  private BadgePresenter() {
  }

  public static BadgeEarnView create() {
    return new BadgePresenter();
  }

  @Override
  public void onViewEvent(String assetId) {
    this.badgeService.countViewEvent(assetId)
        .subscribeOn(Schedulers.io())
        .observeOn(MainThreadScheduler.get())
        .subscribe(count -> {
          // The view can be detached before the count arrives, so every callback checks it before
          // use.
          if (this.view != null) {
            this.view.showBadges(this.viewBadges(count));
          }
        }, throwable -> {
          if (this.view != null) {
            this.view.showBadges(null);
          }
        });
  }

  /**
   * Builds a new Initializer on each call and returns its view badges for the given count.
   */
  private List<Badge> viewBadges(int count) {
    return new Initializer().getViewBadges(count);
  }

  @Override
  public void onShareEvent(String assetId) {
    this.badgeService.countShareEvent(assetId)
        .subscribeOn(Schedulers.io())
        .observeOn(MainThreadScheduler.get())
        .subscribe(count -> {
          if (this.view != null) {
            this.view.showBadges(this.shareBadges(count));
          }
        }, throwable -> {
          if (this.view != null) {
            this.view.showBadges(null);
          }
        });
  }

  private List<Badge> shareBadges(int count) {
    return new Initializer().getShareBadges(count);
  }

  @Override
  public void onRegisterEvent(String assetId) {
    this.badgeService.countRegisterEvent(assetId)
        .subscribeOn(Schedulers.io())
        .observeOn(MainThreadScheduler.get())
        .subscribe(count -> {
          if (this.view != null) {
            this.view.showBadges(this.registerBadges(count));
          }
        }, throwable -> {
          if (this.view != null) {
            this.view.showBadges(null);
          }
        });
  }

  private List<Badge> registerBadges(int count) {
    return new Initializer().getRegisterBadges(count);
  }
}
