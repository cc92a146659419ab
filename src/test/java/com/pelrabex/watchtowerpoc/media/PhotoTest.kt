/*
 * Checks PhotoUploadPreparer.prepare on files written into a per-test temporary folder. Refusals
 * come out as IOException messages, and an accepted JPEG comes back as the same File object. A PNG
 * is re-encoded, and the result is read back with ImageIO to check its format and pixel size.
 */
package com.pelrabex.watchtowerpoc.media

import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhotoTest {
    @get:Rule val tmp = TemporaryFolder()

    // Missing, empty and over-15-MB photos are refused with their message; a JPEG is sent unchanged.
    @Test fun preparerLimits() {
        // setLength gives a file exactly one byte over MAX_BYTES without writing its contents.
        // With only one extra byte, the size still prints as 15.0 MB, the same figure as the
        // limit.
        val big = tmp.newFile("big.jpg").apply { RandomAccessFile(this, "rw").use { it.setLength(PhotoUploadPreparer.MAX_BYTES + 1) } }
        assertEquals(
            listOf("Photo file is missing or empty.", "Photo file is missing or empty.", "Photo is 15.0 MB. Maximum is 15.0 MB."),
            listOf(File(tmp.root, "none.jpg"), tmp.newFile("empty.jpg"), big)
                .map { assertThrows(IOException::class.java) { PhotoUploadPreparer.prepare(it) }.message },
        )
        val jpeg = tmp.newFile("a.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -39)) }
        assertSame(jpeg, PhotoUploadPreparer.prepare(jpeg))
    }

    // A PNG larger than 1280 px becomes a new JPEG within 1280 px.
    @Test fun largePngBecomesSmallJpeg() {
        val png = tmp.newFile("p.png").also { ImageIO.write(BufferedImage(3000, 1000, BufferedImage.TYPE_INT_RGB), "png", it) }
        val out = PhotoUploadPreparer.prepare(png)
        val image = ImageIO.read(out)
        // Each byte is masked with 0xFF so the signed Kotlin bytes compare as 0..255. The leading
        // 0xFF 0xD8 is the JPEG start marker, which shows the PNG was re-encoded rather than
        // copied.
        assertEquals(listOf(0xFF, 0xD8), out.readBytes().take(2).map { it.toInt() and 0xFF })
        // The 3000 x 1000 source comes back as 750 x 250, a quarter on each side, so its 3:1
        // aspect ratio is kept.
        assertEquals(750 to 250, image.width to image.height)
    }
}
