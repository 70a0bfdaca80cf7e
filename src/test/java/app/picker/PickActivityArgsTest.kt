/*
 * Checks how PickActivityArgs reads a "pick" call: the defaults for missing arguments, how
 * extensions merge into the MIME types, and which arguments validationError checks.
 */
package app.picker

import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PickActivityArgsTest {
    private fun parse(vararg args: Pair<String, Any>) = PickActivityArgs.companion.fromCall(MethodCall("pick", mapOf(*args)))

    /**
     * The positional order is type, mimeTypes, localOnly, grantPermissions, limit, limitType,
     * limitToast, imageQuality, usePhotoPicker and initDir.
     */
    private fun media(limit: Int, types: List<String>) =
        PickActivityArgs(PickerType.Media, types, false, true, limit, LimitResult.Limited, "", 100, true, null)

    @Test
    fun missingArgumentsTakeTheirDefaults() {
        assertEquals(PickActivityArgs(PickerType.Documents, emptyList(), false, true, 1, LimitResult.Limited,
            "Pick limit reached", 100, true, null), parse())
    }

    @Test
    fun givenArgumentsAreReadAndExtensionsAddTheirTypesOnce() {
        // "PNG" maps to image/png, which is already listed and so is kept once; ".jpg" adds
        // image/jpeg, and "nosuch" has no type and adds nothing.
        val args = parse("type" to "media", "mimeTypes" to listOf("image/png"), "extensions" to listOf("PNG", ".jpg", "nosuch"),
            "localOnly" to true, "grantPermissions" to false, "limit" to 3, "limitType" to "cancel", "limitToast" to "Max 3",
            "imageQuality" to 50, "usePhotoPicker" to false, "initDir" to "content://d")
        assertEquals(PickActivityArgs(PickerType.Media, listOf("image/png", "image/jpeg"), true, false, 3, LimitResult.Cancel,
            "Max 3", 50, false, "content://d"), args)
    }

    @Test
    fun onlyMediaIsCheckedAgainstTheCeilingAndForMediaTypes() {
        assertNull(media(100, listOf("image/*", "video/mp4")).validationError)
        // A limit of 100 passes but 101 fails. The error is a code suffix paired with its detail,
        // here the ceiling.
        assertEquals("_max_limit" to "100", media(101, emptyList()).validationError)
        assertEquals("_mimetype" to "[image/*, application/pdf]", media(2, listOf("image/*", "application/pdf")).validationError)
        // A non-media pick is not checked, so limit 500 with text/plain passes.
        assertNull(parse("limit" to 500, "mimeTypes" to listOf("text/plain")).validationError)
    }
}
