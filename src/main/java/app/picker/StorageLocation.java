/*
 * Names five storage locations and finds one from its lowercase name through the companion's
 * fromName.
 */
package app.picker;

import kotlin.jvm.internal.Intrinsics;

import java.util.Locale;

public enum StorageLocation {
    Cache, Files, Data, CacheExt, FilesExt;

    public static final Companion companion = new Companion();

    public static final class Companion {

        public Companion() {
        }

        public final StorageLocation fromName(String name) {
            for (StorageLocation location : StorageLocation.values()) {
                // Each constant name is lowercased with Locale.ROOT and compared exactly, so
                // "cacheext" finds CacheExt, while "CacheExt" or null returns null.
                String locationName = location.name().toLowerCase(Locale.ROOT);
                if (Intrinsics.areEqual(locationName, name)) {
                    return location;
                }
            }
            return null;
        }
    }
}
