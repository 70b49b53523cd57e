/*
 * Combines several Realm proxy mediators into one by routing each model class to the mediator that
 * supplied it. The constructor builds a class-to-mediator map and checks that no two distinct
 * classes share an internal name. Every per-class call then looks up that map and forwards, while
 * schema and transformer queries aggregate over all mediators. The map cannot change after
 * construction.
 */
package app.realm;

import io.realm.ImportFlag;
import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.exceptions.RealmException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;
import io.realm.internal.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Merges multiple modules together into one.
public class CompositeRealmModule extends RealmProxyMediator {

    /**
     * Unmodifiable after the constructor; a class listed by several modules maps to the last of
     * them.
     */
    private final Map<Class<? extends RealmModel>, RealmProxyMediator> modules;

    // Maps internal class names to their classes so that duplicate names can be detected.
    private final Map<String, Class<? extends RealmModel>> classNames = new HashMap<>();

    /**
     * Creates a new module capable of merging one or more other modules into one.
     *
     * @param userModules modules to include in the composite module.
     * @throws IllegalStateException if two different classes share the same internal name.
     */
    public CompositeRealmModule(RealmProxyMediator... userModules) {
        HashMap<Class<? extends RealmModel>, RealmProxyMediator> map = new HashMap<>();

        // Null or no modules give an empty map, so every per-class call then throws.
        if (userModules != null) {
            for (RealmProxyMediator module : userModules) {
                for (Class<? extends RealmModel> clazz : module.getModelClasses()) {
                    String className = module.getSimpleClassName(clazz);
                    Class<? extends RealmModel> duplicate = classNames.get(className);
                    // The same class arriving from two modules is allowed and simply reassigned;
                    // only distinct classes sharing one name fail. Example: classes A.Badge and
                    // B.Badge both named "Badge" throw, and the message names both classes and
                    // both modules.
                    if (duplicate != null && !duplicate.equals(clazz)) {
                        throw new IllegalStateException(String.format(
                                "It is not allowed for two different model classes to share the same internal name in Realm. " +
                                        "The classes %s and %s are being included from the modules '%s' and '%s' and they share the same internal " +
                                        "name '%s'.",
                                duplicate,
                                clazz,
                                map.get(duplicate),
                                module,
                                className
                        ));
                    }
                    map.put(clazz, module);
                    classNames.put(className, clazz);
                }
            }
        }
        this.modules = Collections.unmodifiableMap(map);
    }

    /**
     * Shared lookup for the forwarding methods; an unknown class raises a RealmException instead
     * of a null dereference.
     */
    private RealmProxyMediator getModule(Class<? extends RealmModel> clazz) {
        RealmProxyMediator module = modules.get(clazz);
        if (module == null) {
            throw new RealmException(clazz.getSimpleName() + " is not part of the schema for this Realm");
        }
        return module;
    }

    @Override
    public Map<Class<? extends RealmModel>,OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> result = new HashMap<>();
        // values() yields one entry per class, so a module with three classes is merged three
        // times; the repeated puts write the same keys again.
        for (RealmProxyMediator module : modules.values()) {
            result.putAll(module.getExpectedObjectSchemaInfoMap());
        }
        return result;
    }

    @Override
    protected String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        return getModule(clazz).getSimpleClassName(clazz);
    }

    @Override
    public boolean transformerApplied() {
        // Returns true only if every mediator reports true; an empty composite returns true.
        for (Map.Entry<Class<? extends RealmModel>,RealmProxyMediator> entry : modules.entrySet()) {
            if (!entry.getValue().transformerApplied()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        // The key set comes from the unmodifiable map, so callers cannot change the routing
        // through it.
        return modules.keySet();
    }

    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        return getModule(clazz).createColumnInfo(clazz, schemaInfo);
    }

    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object json, Row row, ColumnInfo columnInfo, boolean update, List<String> fieldNames) {
        return getModule(clazz).newInstance(clazz, json, row, columnInfo, update, fieldNames);
    }

    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E newObject, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // The object may be a generated proxy subclass, so it is mapped back to its model class
        // before the lookup.
        Class<? extends RealmModel> clazz = (Class<? extends RealmModel>) Util.getOriginalModelClass(newObject.getClass());
        return getModule(clazz).copyOrUpdate(realm, newObject, update, cache, flags);
    }
}
