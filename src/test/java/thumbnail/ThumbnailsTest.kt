/*
 * Checks thumbnails both through the "thumbnail" call and directly through
 * Thumbnails.compressBitmap: an image is fitted and encoded, a video frame is scaled down by a
 * whole factor, a plain file gets null, and the format picks the encoding.
 */
package thumbnail

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Size
import example.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ThumbnailsTest {
    private val dir = Files.createTempDirectory("files").toFile()
    /**
     * A 640 by 360 source shared by the image, video and encoding tests.
     */
    private val bitmap = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888)

    /**
     * Asks for a 100 by 100 thumbnail at quality 80 and returns the reply map, or null when the
     * answer was null.
     */
    private fun thumbnail(host: Host, uri: Any, format: String = "jpeg") = host.apply {
        call("thumbnail", mapOf("uri" to uri.toString(), "width" to 100, "height" to 100, "quality" to 80, "format" to format))
        await()
    }.reply as Map<*, *>?

    private fun head(bytes: ByteArray, size: Int) = bytes.copyOf(size).toString(Charsets.ISO_8859_1)

    @Test
    fun anImageGetsTheProvidersThumbnailFittedAndEncoded() {
        val image = File(dir, "photo.png")
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, image.outputStream())
        val host = Host()
        val answer = thumbnail(host, host.store(image), "png")!!
        val bytes = answer["array"] as ByteArray
        assertEquals("\u0089PNG", head(bytes, 4))
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The width and height in the answer must be those of the encoded bitmap.
        assertEquals(listOf(answer["width"], answer["height"]), listOf(decoded.width, decoded.height))
        assertTrue(decoded.width in 100..<640)
    }

    @Test
    fun aVideoFrameIsShrunkByWholeStepsAndOtherFilesGetNone() {
        val host = Host()
        val video = host.storeVideo(File(dir, "clip.mp4").apply { writeText("video") }, bitmap, Size(100, 100))
        // Host gives a 640 by 360 frame shrunk by min(640/100, 360/100) = min(6, 3) = 3, which is
        // 213 by 120, and the thumbnail keeps that size.
        assertEquals(listOf(213, 120), thumbnail(host, video)!!.let { listOf(it["width"], it["height"]) })
        val small = Host()
        val frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        val smallVideo = small.storeVideo(File(dir, "small.mp4").apply { writeText("video") }, frame, Size(100, 100))
        // For a 40 by 30 frame the whole-number ratio is min(0, 0) = 0, raised to 1, so the frame
        // stays 40 by 30.
        assertEquals(listOf(40, 30), thumbnail(small, smallVideo)!!.let { listOf(it["width"], it["height"]) })
        val text = Host()
        // A text document is neither image nor video, and gets a null answer.
        assertEquals(null, thumbnail(text, text.store(File(dir, "notes.txt").apply { writeText("text") })))
    }

    @Test
    fun theFormatChoosesTheEncoding() {
        // A null format is expected to encode as JPEG, checked by its first two bytes.
        val jpeg = Thumbnails.compressBitmap(bitmap, 80, null).toByteArray()
        assertArrayEquals(byteArrayOf(-1, -40), jpeg.copyOf(2))
        val noise = Bitmap.createBitmap(IntArray(64 * 64) { it * -1640531535 }, 64, 64, Bitmap.Config.ARGB_8888)
        // A lower quality gives smaller output for noisy pixels, which shows that the quality
        // reaches the default encoder.
        assertTrue(Thumbnails.compressBitmap(noise, 10, null).size() < Thumbnails.compressBitmap(noise, 90, null).size())
        // PNG output at quality 10 still starts with the PNG signature.
        assertEquals("\u0089PNG", head(Thumbnails.compressBitmap(bitmap, 10, ThumbnailFormat.PNG).toByteArray(), 4))
        val webp = Thumbnails.compressBitmap(bitmap, 80, ThumbnailFormat.WEBP).toByteArray()
        // Lossless WebP: its image chunk is VP8L (a lossy one would be VP8).
        assertTrue("VP8L" in head(webp, webp.size))
    }
}
