/*
 * Narrows a Realm proxy mediator to a chosen subset of its model classes. The constructor keeps
 * only the requested classes that the delegate actually has. Per-class methods check membership
 * before forwarding to the delegate, and the schema map is filtered to the same set. A class
 * outside the set fails with an IllegalArgumentException.
 */
package app.realm;

import io.realm.ImportFlag;
import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;
import io.realm.internal.Util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FilteredRealmModule extends RealmProxyMediator {

    private final RealmProxyMediator delegate;
    /**
     * Intersection of the requested classes and the delegate's classes; unmodifiable.
     */
    private final Set<Class<? extends RealmModel>> allowedClasses;

    /**
     * Creates a new FilteredRealmModule
     *
     * @param delegate module
     * @param allowedClasses classes, which are part of the module
     */
    public FilteredRealmModule(RealmProxyMediator delegate, Collection<Class<? extends RealmModel>> allowedClasses) {
        this.delegate = delegate;
        Set<Class<? extends RealmModel>> result = new HashSet<>();
        // A null delegate leaves the set empty, so every per-class method throws in checkAllowed
        // before the delegate is touched. With a non-null delegate, allowedClasses must be
        // non-null.
        if (delegate != null) {
            Set<Class<? extends RealmModel>> moduleClasses = delegate.getModelClasses();
            // Requested classes the delegate lacks are dropped without error; e.g. delegate {A, B}
            // and requested {B, C} give {B}.
            for (Class<? extends RealmModel> clazz : allowedClasses) {
                if (moduleClasses.contains(clazz)) {
                    result.add(clazz);
                }
            }
        }
        this.allowedClasses = Collections.unmodifiableSet(result);
    }

    private void checkAllowed(Class<? extends RealmModel> clazz) {
        if (!allowedClasses.contains(clazz)) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " is not part of the schema for this Realm");
        }
    }

    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> result = new HashMap<>();
        for (Map.Entry<Class<? extends RealmModel>, OsObjectSchemaInfo> entry : delegate.getExpectedObjectSchemaInfoMap().entrySet()) {
            // Only entries whose class survived the constructor's filter are copied.
            if (allowedClasses.contains(entry.getKey())) {
                result.put(entry.getKey(), entry.getValue());

            }
        }
        return result;
    }

    @Override
    protected String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        checkAllowed(clazz);
        return delegate.getSimpleClassName(clazz);
    }

    @Override
    public boolean transformerApplied() {
        // With no delegate there is nothing to transform, so this reports true.
        return this.delegate == null || this.delegate.transformerApplied();
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return allowedClasses;
    }

    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        checkAllowed(clazz);
        return delegate.createColumnInfo(clazz, schemaInfo);
    }

    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object json, Row row, ColumnInfo columnInfo, boolean update, List<String> fieldNames) {
        checkAllowed(clazz);
        return delegate.newInstance(clazz, json, row, columnInfo, update, fieldNames);
    }

    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E newObject, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // A proxy subclass is mapped to its model class first; otherwise the membership check
        // would reject managed objects.
        Class<? extends RealmModel> clazz = (Class<? extends RealmModel>) Util.getOriginalModelClass(newObject.getClass());
        checkAllowed(clazz);
        return delegate.copyOrUpdate(realm, newObject, update, cache, flags);
    }
}
