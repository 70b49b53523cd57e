/*
 * Converts between local badges and server records. toServerBadges flattens parents into one
 * record per child, and toBadge picks a converter by the lowercased badge type. The converter
 * registry mirrors the type keys used by BadgeRealmMapper.
 */
package com.pelvivio.runner.dataset.badge;

import com.pelvivio.runner.pojo.ServerBadge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ServerBadgeMapper {
    /**
     * A badge with children sends only its children and never itself. For example, a parent with
     * three weekly children gives three records, while a badge with no children gives one.
     */
    public static List<ServerBadge> toServerBadges(List<Badge> badges) {
        List<ServerBadge> result = new ArrayList<ServerBadge>();
        for (Badge badge: badges) {
            if (badge.children == null || badge.children.isEmpty()) {
                result.add(badge.serverObject());
            } else {
                for (Badge childBadge: badge.children) {
                    result.add(childBadge.serverObject());
                }
            }
        }
        return result;
    }

    public static Badge toBadge(ServerBadge serverBadge) {
        // fixType runs before the lookup so the type string is normalized. Lowercasing with
        // Locale.US means a registered key is found only if it is lowercase.
        serverBadge.fixType();
        ServerBadgeConverter<? extends Badge> converter = ServerConverterRegistry.converterFor(serverBadge.getType().toLowerCase(Locale.US));
        Badge result = converter.toBadge(serverBadge);
        // A converter may return null, in which case no date or count is set and null is returned.
        if (result != null) {
            result.earnDate = serverBadge.getEarnedDate();
            result.annualCount = serverBadge.getAnnualCount();
        }
        return result;
    }

    interface ServerBadgeConverter<T> {
        T toBadge(ServerBadge serverBadge);
    }

    static class ServerConverterRegistry {
        /**
         * Same five type keys as the Realm mapper registry, but these map to server-side
         * factories.
         */
        static Map<String, ServerBadgeConverter<?>> converters = new HashMap<String, ServerBadgeConverter<?>>();

        static {
            CaloriesBadge.ServerCaloriesBadgeFactory caloriesMappper = new CaloriesBadge.ServerCaloriesBadgeFactory();
            DistanceBadge.ServerDistanceBadgeFactory distanceMapper = new DistanceBadge.ServerDistanceBadgeFactory();
            CheerBadge.ServerCheerBadgeFactory cheerMapper = new CheerBadge.ServerCheerBadgeFactory();
            FrequencyBadge.ServerFrequencyBadgeConverter frequencyMapper = new FrequencyBadge.ServerFrequencyBadgeConverter();
            EventBadge.ServerEventBadgeFactory eventMapper = new EventBadge.ServerEventBadgeFactory();

            converters.put("badge-effort", caloriesMappper);
            converters.put("badge-distance", distanceMapper);
            converters.put("badge-community", cheerMapper);
            converters.put(FrequencyBadge.TYPE_ID, frequencyMapper);
            converters.put("badge-event", eventMapper);
        }

        /**
         * The cast is unchecked and returns null for an unregistered type.
         */
        static <T> ServerBadgeConverter<T> converterFor(String type) {
            return (ServerBadgeConverter<T>) converters.get(type);
        }
    }
}
