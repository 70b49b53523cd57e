/*
 * Captures a full generic type at runtime in the style of Gson's TypeToken, so a type such as
 * List<String> keeps its argument where a Class would lose it. A token comes either from an
 * anonymous subclass, whose generic superclass supplies the type argument, or from the static get
 * factories. Both routes canonicalize the Type, derive its raw class and cache its hash once.
 * Equality and hashing then depend only on that canonical type.
 */
package type.token;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeToken<T> {
    final Type type;
    final Class<? super T> rawType;
    final int cachedHash;

    // Reads the type argument from the generic superclass of an anonymous subclass.
    protected TypeToken() {
        this.type = getSuperclassTypeParameter(getClass());
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(type);
        this.cachedHash = type.hashCode();
    }

    static Type getSuperclassTypeParameter(Class<?> subclass) {
        Type genericSuperclass = subclass.getGenericSuperclass();
        // A plain Class here means the subclass gave no type argument, e.g. new TypeToken(){}, so
        // there is nothing to read.
        if (genericSuperclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        } else {
            ParameterizedType parameterized = (ParameterizedType)genericSuperclass;
            return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
        }
    }

    public final Class<? super T> getRawType() {
        return this.rawType;
    }

    public final boolean equals(Object o) {
        return o instanceof TypeToken && $Gson$Types.equals(this.type, ((TypeToken)o).type);
    }

    public final int hashCode() {
        return this.cachedHash;
    }

    public final String toString() {
        return $Gson$Types.typeToString(this.type);
    }

    public static TypeToken<?> get(Type type) {
        return new TypeToken<>(type);
    }

    public static <T> TypeToken<T> get(Class<T> type) {
        return new TypeToken<T>(type);
    }
    /**
     * The type passed in is first run through $Gson$Types.canonicalize, and the raw type and cached hash are
     * then derived from that result.
     */
    TypeToken(Type type) {
        // A null type fails here, before any field is derived from it.
        $Gson$Preconditions.checkNotNull(type);
        this.type = $Gson$Types.canonicalize((Type) type);
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
        this.cachedHash = this.type.hashCode();
    }

    public final Type getType() {
        return this.type;
    }
}
