/*
 * Wraps another EncoderProfilesProvider and hides any profile whose video quality a device quirk
 * marks as problematic. hasProfile accepts an id only if the delegate has it, and then checks
 * every VideoQualityQuirk against the camera info for the Quality mapped from that id. getAll asks
 * hasProfile first and forwards to the delegate only on success, so both methods agree on which
 * ids exist. The quirks are read again on each call, and nothing is cached.
 */
package camera.compat;

import android.media.CamcorderProfile;

import androidx.camera.core.impl.CameraInfoInternal;
import androidx.camera.core.impl.EncoderProfilesProvider;
import androidx.camera.core.impl.EncoderProfilesProxy;
import androidx.camera.core.impl.Quirks;
import androidx.camera.video.Quality;
import androidx.camera.core.internal.compat.quirk.SurfaceProcessingQuirk;
import androidx.camera.video.internal.compat.quirk.VideoQualityQuirk;

import java.util.HashMap;

public final class QuirkFilteredProfiles implements EncoderProfilesProvider {
    /**
     * Maps CamcorderProfile quality ids to CameraX Quality values. Ids outside this map never
     * reach the quirk checks.
     */
    public static final HashMap<Integer, Quality> QUALITY_MAP = new HashMap<>();
    public final EncoderProfilesProvider delegate;
    public final CameraInfoInternal info;
    public final Quirks quirks;

    static {
        QUALITY_MAP.put(CamcorderProfile.QUALITY_HIGH, Quality.HIGHEST);
        QUALITY_MAP.put(CamcorderProfile.QUALITY_2160P, Quality.UHD);
        QUALITY_MAP.put(CamcorderProfile.QUALITY_1080P, Quality.FHD);
        QUALITY_MAP.put(CamcorderProfile.QUALITY_720P, Quality.HD);
        QUALITY_MAP.put(CamcorderProfile.QUALITY_480P, Quality.SD);
        QUALITY_MAP.put(CamcorderProfile.QUALITY_LOW, Quality.LOWEST);
    }

    public QuirkFilteredProfiles(Quirks quirks, CameraInfoInternal info, EncoderProfilesProvider delegate) {
        this.delegate = delegate;
        this.info = info;
        this.quirks = quirks;
    }

    @Override
    public final EncoderProfilesProxy getAll(int profileId) {
        // Routing through hasProfile makes a quirk-rejected id return null even when the delegate
        // holds profiles for it.
        if (hasProfile(profileId)) {
            return this.delegate.getAll(profileId);
        }
        return null;
    }

    @Override
    public final boolean hasProfile(int profileId) {
        if (this.delegate.hasProfile(profileId)) {
            // For example, QUALITY_1080P maps to Quality.FHD, and that FHD value is what each
            // quirk is asked about.
            Quality quality = QUALITY_MAP.get(profileId);
            if (quality == null) {
                // An id the delegate has but this map lacks, such as QUALITY_CIF, is accepted
                // without consulting any quirk.
                return true;
            }
            // Any matching quirk rejects the quality unless it is a SurfaceProcessingQuirk whose
            // workaroundBySurfaceProcessing() returns true. Null entries are skipped.
            for (VideoQualityQuirk videoQualityQuirk : this.quirks.getAll(VideoQualityQuirk.class)) {
                if (videoQualityQuirk != null && videoQualityQuirk.isProblematicVideoQuality(this.info, quality)) {
                    if (!(videoQualityQuirk instanceof SurfaceProcessingQuirk)) {
                        return false;
                    }
                    if (!((SurfaceProcessingQuirk) videoQualityQuirk).workaroundBySurfaceProcessing()) {
                        return false;
                    }
                }
            }
            // This point is reached only when no quirk rejected the quality or every rejecting
            // quirk can be worked around by surface processing.
            return true;
        }
        return false;
    }
}
