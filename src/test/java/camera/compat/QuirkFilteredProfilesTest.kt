/*
 * Tests QuirkFilteredProfiles, which wraps an EncoderProfilesProvider and reports a quality as
 * absent when a VideoQualityQuirk flags it. The exception is a quirk that is also a
 * SurfaceProcessingQuirk with a workaround. Unflagged qualities fall through to the delegate
 * unchanged.
 */
package camera.compat

import androidx.camera.core.impl.CameraInfoInternal
import androidx.camera.core.impl.EncoderProfilesProvider
import androidx.camera.core.impl.EncoderProfilesProxy.ImmutableEncoderProfilesProxy
import androidx.camera.core.impl.Quirks
import androidx.camera.core.internal.compat.quirk.SurfaceProcessingQuirk
import androidx.camera.video.Quality
import androidx.camera.video.internal.compat.quirk.VideoQualityQuirk
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class QuirkFilteredProfilesTest {
    /**
     * One fixed profile set returned by identity, so assertSame can show the filter passes the
     * delegate's result through.
     */
    private val profiles = ImmutableEncoderProfilesProxy.create(10, 2, emptyList(), emptyList())
    private val delegate = object : EncoderProfilesProvider {
        // Quality 4 is the only one the delegate lacks.
        override fun hasProfile(quality: Int) = quality != 4
        override fun getAll(quality: Int) = profiles.takeIf { hasProfile(quality) }
    }

    private class FlagsFhd : VideoQualityQuirk {
        override fun isProblematicVideoQuality(info: CameraInfoInternal, quality: Quality) = quality == Quality.FHD
    }

    /**
     * This quirk also reports a surface-processing workaround, so the quality it flags stays
     * available.
     */
    private class FlagsHdButSurfaceProcessingFixesIt : VideoQualityQuirk, SurfaceProcessingQuirk {
        override fun isProblematicVideoQuality(info: CameraInfoInternal, quality: Quality) = quality == Quality.HD
        override fun workaroundBySurfaceProcessing() = true
    }

    @Test
    fun qualitiesAQuirkFlagsReadAsAbsent() {
        // A dynamic proxy whose every method returns null is enough for the camera info, because
        // these quirks never read it.
        val info = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CameraInfoInternal::class.java)) { _, _, _ -> null }
        val quirks = Quirks(listOf(FlagsFhd(), FlagsHdButSurfaceProcessingFixesIt()))
        val filtered = QuirkFilteredProfiles(quirks, info as CameraInfoInternal, delegate)
        // CamcorderProfile quality 6 is 1080p, the FHD that FlagsFhd flags, so both calls read it
        // as absent.
        assertFalse(filtered.hasProfile(6))
        assertNull(filtered.getAll(6))
        // Quality 5 is 720p (HD). It is flagged, but the workaround keeps it and the delegate's
        // object comes through as is.
        assertSame(profiles, filtered.getAll(5))
        // Quality 4 is already missing from the delegate. Quality 2 is flagged by no quirk.
        assertFalse(filtered.hasProfile(4))
        assertTrue(filtered.hasProfile(2))
    }
}
