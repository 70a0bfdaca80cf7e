/*
 * Produces small bitmaps for documents reached through a DocumentFile and encodes them as byte
 * arrays. loadThumbnail runs on the IO dispatcher, gets a bitmap from loadDocumentThumbnail,
 * compresses it, and recycles it after copying its size into ThumbnailData. loadDocumentThumbnail
 * first asks the provider for a ready thumbnail, then the resolver's loadThumbnail, and then
 * decodes images, videos or PDFs itself. The per-type loaders share calculateSampleSize and
 * fitSize, which shrink by a whole-number factor so the aspect ratio is kept. Each decoding
 * attempt runs inside runCatching, so an exception becomes null and the next fallback is tried.
 */
package thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Point
import android.graphics.pdf.PdfRenderer
import android.media.MediaMetadataRetriever
import android.provider.DocumentsContract
import android.util.Size
import androidx.documentfile.provider.DocumentFile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.ByteArrayOutputStream

import kotlin.math.min

import util.RetrieverUtils
import util.DocumentUtils

abstract class Thumbnails {
  companion object {
    fun compressBitmap(
      bitmap: Bitmap,
      quality: Int,
      format: ThumbnailFormat?
    ): ByteArrayOutputStream {
      val outputStream = ByteArrayOutputStream()
      val (compressFormat: Bitmap.CompressFormat, compressQuality: Int) = formatAndQuality(format, quality)
      bitmap.compress(compressFormat, compressQuality, outputStream)
      return outputStream
    }

    private fun formatAndQuality(
      format: ThumbnailFormat?,
      quality: Int
    ): Pair<Bitmap.CompressFormat, Int> {
      // A null format falls to the else branch and gives JPEG. PNG ignores the requested quality
      // and always uses 100.
      return when (format) {
        ThumbnailFormat.WEBP -> {
          if (PlatformSupport.supportsLosslessWebp()) {
            // the quality value is inverted for lossless WebP
            Bitmap.CompressFormat.WEBP_LOSSLESS to (100 - quality)
          } else {
            Bitmap.CompressFormat.WEBP to quality
          }
        }

        ThumbnailFormat.PNG -> {
          Bitmap.CompressFormat.PNG to 100
        }

        else -> Bitmap.CompressFormat.JPEG to quality
      }
    }

    private fun calculateSampleSize(src: Size, target: Size): Int {
      // Integer division, taking the smaller axis ratio so neither side drops below the target.
      // For example, 4000x3000 against 512x512 gives min(7, 5) = 5. A source smaller than the
      // target gives 0.
      return min(src.width / target.width, src.height / target.height)
    }

    private fun fitSize(src: Size, target: Size): Size {
      val ratio: Int = calculateSampleSize(src, target)
      // A ratio of 0 or 1 returns the source unchanged, so images are never enlarged. For example,
      // a ratio of 5 turns 4000x3000 into 800x600.
      return if (ratio > 1) {
        Size(src.width / ratio, src.height / ratio)
      } else {
        src
      }
    }

    private  fun decodeByteArrayScaled(byteArray: ByteArray, targetSize: Size): Bitmap {
      val bitmap: Bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
      return scaleBitmap(bitmap, targetSize)
    }

    private fun scaleBitmap(bitmap: Bitmap, targetSize: Size): Bitmap {
      val source = Size(bitmap.width, bitmap.height)
      val fitted: Size = fitSize(source, targetSize)
      return Bitmap.createScaledBitmap(bitmap, fitted.width, fitted.height, false)
    }

    suspend fun loadThumbnail(
      doc: DocumentFile,
      size: Size,
      quality: Int,
      format: ThumbnailFormat?,
      context: Context
    ): ThumbnailData?  = withContext(Dispatchers.IO) {
      val bitmap: Bitmap? = loadDocumentThumbnail(
        doc,
        size,
        context
      )
      if (bitmap != null) {
        val outputStream: ByteArrayOutputStream = compressBitmap(bitmap, quality, format)
        val data: ByteArray = outputStream.toByteArray()
        ThumbnailData(
          array = data,
          width = bitmap.width,
          height = bitmap.height
        ).also {
          // The bitmap is recycled only after it has been compressed and its width and height have
          // been read.
          bitmap.recycle()
        }
      } else {
        null
      }
    }

    fun loadDocumentThumbnail(doc: DocumentFile, size: Size, context: Context): Bitmap? {
      val pointSize = Point(size.width, size.height)
      runCatching {
        // A file URI has no documents provider, so this attempt yields null and the next one is
        // tried.
        if (doc.uri.scheme == "file") null
        else {
          @Suppress("DEPRECATION")
          DocumentsContract.getDocumentThumbnail(context.contentResolver, doc.uri, pointSize, null)
        }
      }.getOrNull()?.let { return it }

      // A null or failing result from the resolver also falls through to the type-specific
      // decoders below.
      if (PlatformSupport.supportsLoadThumbnail()) {
        runCatching {
          context.contentResolver.loadThumbnail(doc.uri, size, null)
        }.getOrNull()?.let { return it }
      }

      // The type checks run in order, so a document matching several types is handled by the first
      // one that matches.
      if (!DocumentUtils.isReadable(doc, context)) return null
      if (DocumentUtils.isImage(doc, context)) return loadImageThumbnail(doc, size, context)
      if (DocumentUtils.isVideo(doc, context)) return loadVideoThumbnail(doc, size, context)
      if (DocumentUtils.isPdf(doc)) return loadPdfThumbnail(doc, size, context)
      return null
    }

    private fun loadImageThumbnail(doc: DocumentFile, size: Size, context: Context): Bitmap? {
      runCatching {
        if (PlatformSupport.supportsImageDecoder()) {
          val source: ImageDecoder.Source =
            ImageDecoder.createSource(context.contentResolver, doc.uri)
          ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            val ratio: Int = calculateSampleSize(info.size, size)
            if (ratio > 1) {
              decoder.setTargetSampleSize(ratio)
            }
          }
        } else null
      }.getOrNull()?.let { return it }

      // This fallback decodes the whole image at full size and only then scales it down.
      return runCatching {
        context.contentResolver.openInputStream(doc.uri)?.use { stream ->
          BitmapFactory.decodeStream(stream)?.let {
            scaleBitmap(it, size)
          }
        }
      }.getOrNull()
    }

    fun loadPdfThumbnail(doc: DocumentFile, size: Size, context: Context): Bitmap? {
      return runCatching {
        context.contentResolver.openFileDescriptor(doc.uri, "r")?.use { descriptor ->
          PdfRenderer(descriptor).use { renderer ->
            renderer.openPage(0).use { page ->
              val bitmap: Bitmap = Bitmap.createBitmap(
                page.width,
                page.height,
                Bitmap.Config.ARGB_8888
              )
              // A new ARGB_8888 bitmap starts transparent, so it is filled with white before the
              // page is drawn on it.
              Canvas(bitmap).drawColor(Color.WHITE)
              page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
              // Only the first page is rendered, at the page's own size, and then shrunk with the
              // same rule used for images.
              scaleBitmap(bitmap, size)
            }
          }
        }
      }.getOrNull()
    }

    fun loadVideoThumbnail(doc: DocumentFile, size: Size, context: Context): Bitmap? {
      val retr = MediaMetadataRetriever()
      return runCatching {
        retr.setDataSource(context, doc.uri)

        // Embedded artwork, when present, is preferred over extracting a video frame.
        retr.embeddedPicture?.let { embeddedPicture ->
          decodeByteArrayScaled(embeddedPicture, size)
        } ?: run {
          // Missing width or height metadata falls back to the target size, which then fits to the
          // target unchanged.
          val width: Int = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: size.width
          val height: Int = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: size.height
          val frameSize = Size(width, height)
          val fitted = fitSize(frameSize, size)
          if (PlatformSupport.supportsScaledFrame()) {
            retr.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC, fitted.width, fitted.height)
          } else {
            @Suppress("DEPRECATION")
            retr.frameAtTime?.let {
              scaleBitmap(it, size)
            }
          }
        }
      }.getOrNull().also {
        // Because this is chained after getOrNull, the retriever is released whether the block
        // succeeded or failed.
        RetrieverUtils.release(retr)
      }
    }
  }

}
