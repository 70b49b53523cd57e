// Stand-in for Realm's runtime (io.realm), whose native Android library does not load on a JVM.
package io.realm.internal;

import io.realm.ImportFlag;
import io.realm.Realm;
import io.realm.RealmModel;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves the model classes of a Realm module: their schema, names and copies.
 */
public abstract class RealmProxyMediator {

    /**
     * The schema of each model class of the module.
     */
    public abstract Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap();

    /**
     * The internal name of a model class of the module.
     */
    public final String getSimpleClassName(Class<? extends RealmModel> clazz) {
        if (clazz == null) {
            throw new NullPointerException("A class extending RealmObject must be provided");
        }
        return getSimpleClassNameImpl(clazz);
    }

    protected abstract String getSimpleClassNameImpl(Class<? extends RealmModel> clazz);

    /**
     * The model classes of the module.
     */
    public abstract Set<Class<? extends RealmModel>> getModelClasses();

    /**
     * Whether the module's classes were prepared by the build transformer.
     */
    public boolean transformerApplied() {
        return false;
    }

    public abstract ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo);

    public abstract <E extends RealmModel> E newInstance(Class<E> clazz, Object json, Row row, ColumnInfo columnInfo, boolean update, List<String> fieldNames);

    public abstract <E extends RealmModel> E copyOrUpdate(Realm realm, E object, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags);
}
