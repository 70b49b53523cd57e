/*
 * BiFunction that joins two badge-group lists by group id, preferring the merged copy of a group.
 */
package merge;

import com.pelvivio.runner.dataset.badge.BadgeGroup;

import io.reactivex.functions.BiFunction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Combines the groups a merge produced with the groups already stored: the merged groups first,
 * then the stored groups whose id the merge did not touch.
 */
public class BadgeSyncCombiner implements BiFunction<List<BadgeGroup>, List<BadgeGroup>, List<BadgeGroup>> {

    @Override
    public List<BadgeGroup> apply(List<BadgeGroup> mergedGroups, List<BadgeGroup> storedGroups) {
        // A new list, so the mergedGroups argument itself is never changed; merged order is kept.
        List<BadgeGroup> result = new ArrayList<BadgeGroup>(mergedGroups);
        Set<String> mergedIds = new HashSet<String>();
        for (BadgeGroup group : mergedGroups) {
            mergedIds.add(group.getGroupId());
        }
        for (BadgeGroup group : storedGroups) {
            // Example: merged [A], stored [A, B] gives [A merged, B]; stored groups keep their
            // relative order after the merged ones.
            if (!mergedIds.contains(group.getGroupId())) {
                result.add(group);
            }
        }
        return result;
    }
}
