/*
 * Parses the asset with Jackson into a list of groups held in one field, then answers lookups by
 * scanning that list in order. loadResource must run before any lookup finds something. Until
 * then, or after a failed read, every query sees an empty list. Each load replaces the list rather
 * than adding to it.
 */
package badges;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.pelvivio.runner.dataset.badge.res.BadgeGroupRes;
import com.pelvivio.runner.dataset.badge.res.BadgeResource;
import com.pelvivio.runner.dataset.badge.res.IBadgeProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the badge definitions from the asset badges.json: a list of groups, each with its id
 * (the badge type), its name and its badges.
 */
public class BadgeDataProvider implements IBadgeProvider {
    private static final String LOG_TAG = BadgeDataProvider.class.getSimpleName();
    private static final String BADGES_ASSET = "badges.json";

    /**
     * This list is replaced by each load, never changed in place. It starts empty, so lookups made
     * before loading find nothing.
     */
    private List<BadgeGroupRes> badgeGroups = new ArrayList<BadgeGroupRes>();

    /**
     * Reads the definitions; when the asset cannot be read the provider stays empty.
     */
    @Override
    public void loadResource(Context context) {
        // Unknown JSON properties are skipped instead of failing the whole read, so the asset may
        // carry fields that BadgeGroupRes lacks.
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // The collection type carries the element class that erasure would drop, so Jackson builds
        // BadgeGroupRes objects rather than maps.
        CollectionType type = mapper.getTypeFactory().constructCollectionType(List.class, BadgeGroupRes.class);
        // try-with-resources closes the asset stream on both the success and the failure path.
        try (InputStream in = context.getAssets().open(BADGES_ASSET)) {
            List<BadgeGroupRes> groups = mapper.readValue(in, type);
            badgeGroups = groups != null ? groups : new ArrayList<BadgeGroupRes>();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Cannot read " + BADGES_ASSET, e);
            // Malformed JSON also ends up here, because Jackson's parse errors are IOExceptions. A
            // failed read also drops any groups loaded earlier.
            badgeGroups = new ArrayList<BadgeGroupRes>();
        }
    }

    @Override
    public BadgeGroupRes findGroupById(String groupId) {
        for (BadgeGroupRes group : badgeGroups) {
            // Groups without an id are skipped, and the first group whose id matches, ignoring
            // case, wins. A null groupId matches nothing, because equalsIgnoreCase returns false
            // for null.
            if (group.getGroupId() != null && group.getGroupId().equalsIgnoreCase(groupId)) {
                return group;
            }
        }
        return null;
    }

    /**
     * The definition with the id, ignoring case, from whichever group holds it; null when none
     * does.
     */
    @Override
    public BadgeResource findBadgeById(String badgeId) {
        if (badgeId == null) {
            return null;
        }
        for (BadgeGroupRes group : badgeGroups) {
            // Groups with no badge list are skipped before being asked. The first group that finds
            // the id wins.
            if (group.getBadges() != null) {
                BadgeResource resource = group.getBadgeById(badgeId);
                if (resource != null) {
                    return resource;
                }
            }
        }
        return null;
    }

    @Override
    public List<BadgeGroupRes> getBadgeGroups() {
        // Returns the held list itself, so callers share that instance with this provider.
        return badgeGroups;
    }

    /**
     * The number of badges over all groups.
     */
    @Override
    public int getCount() {
        int count = 0;
        for (BadgeGroupRes group : badgeGroups) {
            if (group.getBadges() != null) {
                // For example, groups of 3 and 5 badges plus one with no list give 8.
                count += group.getBadges().size();
            }
        }
        return count;
    }
}
