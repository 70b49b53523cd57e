/*
 * Matches badge groups by id and delegates each pair to BadgeGroupMerger, keeping only results
 * that carry badges. apply and merge handle whole lists through mergeGroupsWithChanges; mergeGroup
 * handles one chosen group through mergeGroups. Both look up the stored counterpart with findGroup
 * and filter through addIfNotEmpty.
 */
package merge;

import com.pelvivio.runner.dataset.badge.BadgeGroup;
import com.pelvivio.runner.dataset.badge.BadgeGroupMerger;

import io.reactivex.functions.BiFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * Merges freshly computed badge groups with the stored ones, group by group (matched by group
 * id): the result holds, per group, the computed badges that are not stored yet or were earned
 * more times than the stored copy. Groups with nothing to add are left out, so an empty result
 * means there is nothing new.
 */
public class GroupMerger implements BiFunction<List<BadgeGroup>, List<BadgeGroup>, List<BadgeGroup>> {

    @Override
    public List<BadgeGroup> apply(List<BadgeGroup> localGroups, List<BadgeGroup> storedGroups) {
        return merge(localGroups, storedGroups);
    }

    public List<BadgeGroup> merge(List<BadgeGroup> localGroups, List<BadgeGroup> storedGroups) {
        List<BadgeGroup> result = new ArrayList<BadgeGroup>();
        // Null local groups give an empty list; null stored groups are handled by findGroup.
        if (localGroups == null) {
            return result;
        }
        for (BadgeGroup localGroup : localGroups) {
            // A local group without a stored match is merged against null.
            addIfNotEmpty(result, BadgeGroupMerger.mergeGroupsWithChanges(localGroup, findGroup(storedGroups, localGroup)));
        }
        return result;
    }

    /**
     * Merges one freshly earned group: the result holds the group's badges that are not stored
     * yet, or nothing when all of them are.
     */
    public List<BadgeGroup> mergeGroup(BadgeGroup chosenGroup, List<BadgeGroup> storedGroups) {
        List<BadgeGroup> result = new ArrayList<BadgeGroup>();
        if (chosenGroup != null) {
            // A null chosen group gives an empty list.
            addIfNotEmpty(result, BadgeGroupMerger.mergeGroups(chosenGroup, findGroup(storedGroups, chosenGroup)));
        }
        return result;
    }

    private static void addIfNotEmpty(List<BadgeGroup> result, BadgeGroup group) {
        // A null group, a null badge list and an empty badge list are all dropped.
        if (group != null && group.getBadges() != null && !group.getBadges().isEmpty()) {
            result.add(group);
        }
    }

    private static BadgeGroup findGroup(List<BadgeGroup> groups, BadgeGroup group) {
        // No stored list or no group id means no match, so the group merges against null.
        if (groups == null || group.getGroupId() == null) {
            return null;
        }
        for (BadgeGroup candidate : groups) {
            // The first stored group with an equal id wins; ids are compared with equals, so case
            // matters.
            if (group.getGroupId().equals(candidate.getGroupId())) {
                return candidate;
            }
        }
        return null;
    }
}
