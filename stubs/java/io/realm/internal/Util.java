// Stand-in for Realm's runtime (io.realm), whose native Android library does not load on a JVM.
package io.realm.internal;

import io.realm.RealmModel;

public class Util {
    /**
     * Maps a proxy class back to the model class it extends; a model class is returned as it is.
     */
    public static Class<? extends RealmModel> getOriginalModelClass(Class<? extends RealmModel> clazz) {
        Class<?> superclass = clazz.getSuperclass();
        if (RealmObjectProxy.class.isAssignableFrom(clazz) && superclass != null && RealmModel.class.isAssignableFrom(superclass)) {
            return superclass.asSubclass(RealmModel.class);
        }
        return clazz;
    }
}
