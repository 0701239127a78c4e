package camera.compat;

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
     * Only the profile ids listed here are checked against quirks. Any other id passes whenever
     * the delegate has it.
     */
    public static final HashMap QUALITY_MAP;
    public final EncoderProfilesProvider delegate;
    public final CameraInfoInternal info;
    public final Quirks quirks;

    static {
        HashMap hashMap = new HashMap();
        QUALITY_MAP = hashMap;
        hashMap.put(1, Quality.HIGHEST);
        hashMap.put(8, Quality.UHD);
        hashMap.put(6, Quality.FHD);
        hashMap.put(5, Quality.HD);
        hashMap.put(4, Quality.SD);
        hashMap.put(0, Quality.LOWEST);
    }

    public QuirkFilteredProfiles(Quirks quirkRegistry, CameraInfoInternal cameraDetails, EncoderProfilesProvider profileSource) {
        this.delegate = profileSource;
        this.info = cameraDetails;
        this.quirks = quirkRegistry;
    }

    @Override
    public final EncoderProfilesProxy getAll(int i) {
        if (hasProfile(i)) {
            return this.delegate.getAll(i);
        }
        // A profile removed by a quirk reads as absent, the same as one the delegate lacks.
        return null;
    }

    @Override
    public final boolean hasProfile(int i) {
        if (this.delegate.hasProfile(i)) {
            Quality quality = (Quality) QUALITY_MAP.get(Integer.valueOf(i));
            if (quality == null) {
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
            return true;
        }
        return false;
    }
}
