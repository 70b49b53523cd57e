/*
 * BiFunction for an RxJava combine step that resolves two badge packages to one non-null package.
 */
package merge;

import com.pelvivio.runner.dataset.badge.BadgeManager;
import com.pelvivio.runner.dataset.badge.BadgePackage;

import io.reactivex.functions.BiFunction;

/**
 * Picks the badge package to go on with: the newer one when there is one, else the older one,
 * else an empty package, so the result is never null.
 */
public class BadgePackageFunction implements BiFunction<BadgePackage, BadgePackage, BadgePackage> {

    @Override
    public BadgePackage apply(BadgePackage previousPackage, BadgePackage newPackage) {
        // The new package wins even when the previous one is non-null; their contents are not
        // compared.
        if (newPackage != null) {
            return newPackage;
        }
        if (previousPackage != null) {
            return previousPackage;
        }
        // Reached only when both arguments are null.
        return BadgeManager.getInstance().createEmptyPackage();
    }
}
