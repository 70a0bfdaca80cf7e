/*
 * Drives PluginBinding through Host end to end. Each test sends a call, answers the picker with
 * files copied into the storage provider, waits for the reply, then checks the intent that was
 * started, the reply and the URI permissions kept.
 */
package plugin

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import example.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class PluginBindingTest {
    private val dir = Files.createTempDirectory("files").toFile()

    /**
     * The file's text defaults to its own name.
     */
    private fun file(name: String, text: String = name) = File(dir, name).apply { writeText(text) }

    /**
     * For a directory pick the files are stored as tree URIs. With no files, the picker is
     * answered as cancelled.
     */
    private fun pick(args: Map<String, Any?>, vararg files: File) = Host().apply {
        call("pick", args)
        pick(files.map { store(it, args["type"] == "directory") })
        await()
    }

    private val Host.intent get() = picker!!.intent

    /**
     * The URIs the plug-in made persistable through Permissions.grant.
     */
    private fun Host.kept() = app.contentResolver.persistedUriPermissions.map { it.uri }

    @Test
    fun documentsAnswerAMapPerDocumentAndKeepAccess() {
        val host = pick(mapOf("mimeTypes" to listOf("text/plain"), "extensions" to listOf("pdf"), "limit" to 2,
            "localOnly" to true, "initDir" to "content://start"), file("a.txt", "abc"))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, host.intent.action)
        assertEquals("*/*", host.intent.type)
        assertArrayEquals(arrayOf("text/plain", "application/pdf"), host.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        // A limit of 2 allows multiple selection.
        assertTrue(host.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false) && host.intent.getBooleanExtra(Intent.EXTRA_LOCAL_ONLY, false))
        assertEquals(Uri.parse("content://start"), host.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri::class.java))
        val uri = "content://com.android.externalstorage.documents/document/primary%3Aa.txt"
        // The reply is a list even for one document, and the size 3 is the byte count of "abc".
        assertEquals(listOf(mapOf("uri" to uri, "name" to "a.txt", "type" to "text/plain", "size" to 3L)), host.reply)
        assertEquals(listOf(Uri.parse(uri)), host.kept())
    }

    @Test
    fun filesAnswerAReadablePathPerFileInPickOrder() {
        // The files are picked as b then a, and reading the copies back in reply order shows that
        // pick order is kept, not name order.
        val host = pick(mapOf("type" to "files", "limit" to 2), file("b.txt", "two"), file("a.txt", "one"))
        assertEquals(listOf("two", "one"), (host.reply as List<*>).map { File(it as String).readText() })
    }

    @Test
    fun mediaUsesThePhotoPickerAndReencodesImagesAtTheQuality() {
        val image = File(dir, "p.jpg")
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            .compress(Bitmap.CompressFormat.JPEG, 100, image.outputStream())
        // With imageQuality 10, under 100, the image is decoded and written again as JPEG at that
        // quality, not copied byte for byte.
        val host = pick(mapOf("type" to "media", "mimeTypes" to listOf("image/*"), "limit" to 2, "imageQuality" to 10), image)
        assertEquals(MediaStore.ACTION_PICK_IMAGES, host.intent.action)
        assertEquals("image/*", host.intent.type)
        // The limit is passed as the photo picker's maximum count.
        assertEquals(2, host.intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
        val copy = File((host.reply as List<*>).single() as String)
        assertTrue(copy.length() < image.length())
        // The copy is smaller but keeps the 64-pixel width: the image is re-encoded, not resized.
        assertEquals(64, BitmapFactory.decodeFile(copy.path).width)
    }

    @Test
    fun mediaTypesChooseThePicker() {
        // One Host is reused for several calls, and each call replaces picker with the intent it
        // started.
        val host = Host()
        val types = listOf(listOf("image/png"), listOf("image/png", "image/gif"), listOf("video/mp4", "video/webm"))
        assertEquals(listOf("image/png", "image/*", "video/*"), types.map {
            host.call("pick", mapOf("type" to "media", "mimeTypes" to it))
            host.intent.type
        })
        // With the photo picker off, the document picker is used, and no types means images and
        // videos.
        host.call("pick", mapOf("type" to "media", "usePhotoPicker" to false))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, host.intent.action)
        assertArrayEquals(arrayOf("image/*", "video/*"), host.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
    }

    @Test
    fun directoryAnswersItsMapWithAccessKept() {
        val folder = File(dir, "docs").apply { mkdir() }
        val host = pick(mapOf("type" to "directory"), folder)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, host.intent.action)
        assertEquals(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A"),
            host.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri::class.java))
        assertEquals("docs", (host.reply as Map<*, *>)["name"])
        assertEquals(listOf(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3Adocs")), host.kept())

        // A plain file answered to a directory picker gives a null success.
        val notADirectory = pick(mapOf("type" to "directory"), file("a.txt"))
        assertTrue(notADirectory.answered && notADirectory.reply == null)
    }

    @Test
    fun moreThanTheLimitFollowsTheLimitType() {
        val files = arrayOf(file("a.txt"), file("b.txt"), file("c.txt"))
        // The error code is the "pick" prefix plus "_count", with the limit and the picked count
        // as strings.
        assertEquals(listOf("pick_count", "2", "3"), pick(mapOf("limit" to 2, "limitType" to "cancel"), *files).error)
        // The default limit type keeps the first two of the three picks.
        assertEquals(listOf("a.txt", "b.txt"), (pick(mapOf("limit" to 2), *files).reply as List<*>).map { (it as Map<*, *>)["name"] })
        val empty = pick(mapOf("limit" to 2, "limitType" to "empty"), *files)
        assertTrue(empty.answered && empty.reply == null)

        val restart = pick(mapOf("limit" to 2, "limitType" to "restart", "limitToast" to "Two at most"), *files)
        assertEquals("Two at most", ShadowToast.getTextOfLatestToast())
        // The toast is shown and the picker starts again with the same request code, so its result
        // still reaches the held handler.
        assertEquals(restart.picker!!.requestCode, restart.started()!!.requestCode)
        // Answering the relaunched picker within the limit completes the call.
        restart.pick(files.take(2).map { restart.store(it) })
        assertTrue(restart.await() && (restart.reply as List<*>).size == 2)
    }

    @Test
    fun badOptionsAreAnsweredBeforeAnyPickerStarts() {
        val overCeiling = Host().apply { call("pick", mapOf("type" to "media", "limit" to 101)) }
        // A media limit over 100 is answered with an error before any picker starts.
        assertEquals(listOf("pick_max_limit", "100", null), overCeiling.error)
        assertNull(overCeiling.picker)
        val pdf = Host().apply { call("pick", mapOf("type" to "media", "mimeTypes" to listOf("application/pdf"))) }
        assertEquals(listOf("pick_mimetype", "[application/pdf]", null), pdf.error)
        val host = Host()
        // Intents that resolve to no activity now fail to start, so the plug-in answers
        // no_activity with the picker type in the message.
        shadowOf(host.app).checkActivities(true)
        host.call("pick", mapOf("type" to "files"))
        assertEquals(listOf("no_activity", "pick files", null), host.error)
        // Host's notImplemented records this one-item list, replacing the previous error.
        host.call("other", emptyMap())
        assertEquals(listOf("not implemented"), host.error)
    }

    @Test
    fun aCancelledPickerAnswersNullAndAccessIsKeptOnlyWhenAsked() {
        val cancelled = pick(emptyMap())
        assertTrue(cancelled.answered && cancelled.reply == null)
        // With grantPermissions false the pick still succeeds, but no permission is persisted.
        val host = pick(mapOf("grantPermissions" to false), file("a.txt"))
        assertEquals(1, (host.reply as List<*>).size)
        assertEquals(emptyList<Uri>(), host.kept())
    }
}
