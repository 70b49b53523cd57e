// Stand-in for Realm's runtime (io.realm), whose native Android library does not load on a JVM.
package io.realm;

/**
 * Names a Realm and its schema version. Realms with the same file name share one store.
 */
public class RealmConfiguration {
    static final String DEFAULT_REALM_NAME = "default.realm";

    private final String realmFileName;
    /**
     * Only the file name picks the store, so schema versions are never compared, unlike Realm,
     * which throws when one file is opened with differing configurations.
     */
    private final long schemaVersion;

    private RealmConfiguration(String realmFileName, long schemaVersion) {
        this.realmFileName = realmFileName;
        this.schemaVersion = schemaVersion;
    }

    public String getRealmFileName() {
        return realmFileName;
    }

    public long getSchemaVersion() {
        return schemaVersion;
    }

    /**
     * Builds a configuration.
     */
    public static class Builder {
        private String fileName = DEFAULT_REALM_NAME;
        private long schemaVersion = 0;

        public Builder() {
            if (!Realm.isInitialized()) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
        }

        /**
         * Sets the file name of the Realm.
         */
        public Builder name(String fileName) {
            if (fileName == null || fileName.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            this.fileName = fileName;
            return this;
        }

        /**
         * Sets the schema version.
         */
        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            this.schemaVersion = schemaVersion;
            return this;
        }

        /**
         * Creates the configuration.
         */
        public RealmConfiguration build() {
            return new RealmConfiguration(fileName, schemaVersion);
        }
    }
}
