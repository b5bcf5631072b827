/*
 * Re-encodes image bytes as JPEG at a given quality, first scaling any image wider than maxWidth
 * down to that width with its aspect ratio kept; any failure yields null.
 */
package io.soltemex.governor.aia

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

object ImageCompressor {
    fun compress(imageBytes: ByteArray, maxWidth: Int, jpegQuality: Float): ByteArray? {
        return try {
            // ImageIO.read gives null when no reader recognises the bytes, so that case returns
            // null too.
            val original = ImageIO.read(ByteArrayInputStream(imageBytes)) ?: return null
            val resized = if (original.width > maxWidth) {
                // E.g. 4000x3000 with maxWidth 1000 gives ratio 0.25 and a 1000x750 result; height
                // is truncated.
                val ratio = maxWidth.toDouble() / original.width
                val newH = (original.height * ratio).toInt()
                val scaled = BufferedImage(maxWidth, newH, BufferedImage.TYPE_INT_RGB)
                scaled.createGraphics().apply {
                    drawImage(original, 0, 0, maxWidth, newH, null)
                    dispose()
                }
                scaled
            } else {
                // Non-RGB images are redrawn into TYPE_INT_RGB so the JPEG writer gets pixels
                // without alpha.
                if (original.type == BufferedImage.TYPE_INT_RGB) original
                else BufferedImage(original.width, original.height, BufferedImage.TYPE_INT_RGB).also {
                    it.createGraphics().apply { drawImage(original, 0, 0, null); dispose() }
                }
            }
            val out = ByteArrayOutputStream()
            val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
            val param = writer.defaultWriteParam.apply {
                // Quality can be set only in explicit mode and must lie between 0.0 and 1.0.
                compressionMode = ImageWriteParam.MODE_EXPLICIT
                compressionQuality = jpegQuality
            }
            val imageOut = ImageIO.createImageOutputStream(out)
            writer.output = imageOut
            writer.write(null, IIOImage(resized, null, null), param)
            writer.dispose()
            imageOut.close()
            out.toByteArray()
        } catch (e: Exception) {
            println("[AIA-IMAGE] Compression failed: ${e.message}")
            null
        }
    }
}
