package com.pelvivio.runner.dataset.retrofit.request.badge;

import com.pelvivio.runner.dataset.retrofit.request.VersionRequest;
import com.pelvivio.runner.pojo.ServerBadge;

import java.util.List;

/**
 * Versioned request that carries a list of ServerBadge objects; the setter stores the caller's
 * list reference, so later changes to that list show up here.
 */
public class AddBadgesRequest extends VersionRequest {
  private List<ServerBadge> badges;

  public List<ServerBadge> getBadges() {
    return badges;
  }

  public void setBadges(List<ServerBadge> badges) {
    this.badges = badges;
  }
}
