/*
 * Checks the rotation and cropping helpers in TransformUtils. Degrees are normalised into 0 to
 * 359, only multiples of 90 are accepted, and width and height swap only on quarter turns. A
 * transform matrix reports back the rotation it was built with, aspect ratios compare within a
 * pixel, and crops are detected.
 */
package app.camera

import android.graphics.Rect
import android.graphics.RectF
import android.util.Size
import app.camera.TransformUtils.getRotatedSize
import app.camera.TransformUtils.isAspectRatioCompatible
import app.camera.TransformUtils.isQuarterTurn
import app.camera.TransformUtils.normalizeDegrees
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransformUtilsTest {
    @Test
    fun rotationsNormaliseAndOnlyQuarterTurnsSwap() {
        // -90 + 360 = 270 and 450 - 360 = 90, so results land in 0 to 359.
        assertEquals(270, normalizeDegrees(-90))
        assertEquals(90, normalizeDegrees(450))
        assertTrue(isQuarterTurn(270))
        assertFalse(isQuarterTurn(180))
        // Degrees that are not a multiple of 90 throw, and the message carries the degrees.
        val thrown = assertThrows(IllegalArgumentException::class.java) { isQuarterTurn(45) }
        assertEquals("Invalid rotation degrees: 45", thrown.message)
        // -270 normalises to 90, a quarter turn, so 1920x1080 becomes 1080x1920.
        assertEquals(Size(1080, 1920), getRotatedSize(Size(1920, 1080), -270))
        assertEquals(Size(1920, 1080), getRotatedSize(Size(1920, 1080), 180))
        assertThrows(IllegalArgumentException::class.java) { getRotatedSize(Size(1, 1), 45) }
        // Maps a 4x3 rect onto a 3x4 rect turned by 90 degrees. The rotation read back from the
        // matrix is the one requested.
        val matrix = TransformUtils.createTransformMatrix(RectF(0f, 0f, 4f, 3f), RectF(0f, 0f, 3f, 4f), 90, false)
        assertEquals(90, TransformUtils.getRotationDegrees(matrix))
    }

    @Test
    fun aspectRatiosMatchWithinAPixelAndCropsAreSeen() {
        // 1920x1080 and 1280x720 are both 16:9, while 640x480 is 4:3.
        assertTrue(isAspectRatioCompatible(Size(1920, 1080), Size(1280, 720)))
        assertFalse(isAspectRatioCompatible(Size(1920, 1080), Size(640, 480)))
        assertFalse(TransformUtils.isCropped(Rect(0, 0, 640, 480), Size(640, 480)))
        // Starting at y=10 makes the crop smaller than the 640x480 buffer, so it counts as
        // cropped.
        assertTrue(TransformUtils.isCropped(Rect(0, 10, 640, 480), Size(640, 480)))
    }
}
