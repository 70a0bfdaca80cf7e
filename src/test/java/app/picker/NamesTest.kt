/*
 * Checks the name lookups of StorageLocation, PickerType and LimitResult, including what each
 * gives for a wrong case or null.
 */
package app.picker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NamesTest {
    @Test
    fun namesMapToValuesWithTheirFallbacks() {
        assertEquals(StorageLocation.CacheExt, StorageLocation.companion.fromName("cacheext"))
        assertEquals(StorageLocation.Files, StorageLocation.companion.fromName("files"))
        // StorageLocation matches only the exact lowercase name, and anything else gives null.
        assertNull(StorageLocation.companion.fromName("CacheExt"))
        assertNull(StorageLocation.companion.fromName(null))

        // An unknown value, a wrong case such as "Media", or null all fall back to Documents.
        val types = listOf("directory", "files", "media", "Media", "other", null).map { PickerType.companion.fromValue(it) }
        assertEquals(listOf(PickerType.Directory, PickerType.Files, PickerType.Media, PickerType.Documents,
            PickerType.Documents, PickerType.Documents), types)

        // Likewise, any unmatched value for LimitResult falls back to Limited.
        val limits = listOf("cancel", "empty", "restart", "Cancel", null).map { LimitResult.companion.fromValue(it) }
        assertEquals(listOf(LimitResult.Cancel, LimitResult.Empty, LimitResult.Restart, LimitResult.Limited,
            LimitResult.Limited), limits)
    }
}
