package camera.compat;

import camera.CameraDetails;
import camera.ProfileSet;
import camera.ProfileSource;

import video.VideoQuality;

import androidx.camera.core.internal.compat.quirk.SurfaceProcessingQuirk;
import androidx.camera.video.internal.compat.quirk.VideoQualityQuirk;

import java.util.HashMap;

import quirk.QuirkRegistry;

public final class QuirkFilteredProfiles implements ProfileSource {
    /**
     * Only the profile ids listed here are checked against quirks. Any other id passes whenever
     * the delegate has it.
     */
    public static final HashMap QUALITY_MAP;
    public final ProfileSource delegate;
    public final CameraDetails info;
    public final QuirkRegistry quirks;

    static {
        HashMap hashMap = new HashMap();
        QUALITY_MAP = hashMap;
        hashMap.put(1, VideoQuality.HIGHEST);
        hashMap.put(8, VideoQuality.UHD);
        hashMap.put(6, VideoQuality.FHD);
        hashMap.put(5, VideoQuality.HD);
        hashMap.put(4, VideoQuality.SD);
        hashMap.put(0, VideoQuality.LOWEST);
    }

    public QuirkFilteredProfiles(QuirkRegistry quirkRegistry, CameraDetails cameraDetails, ProfileSource profileSource) {
        this.delegate = profileSource;
        this.info = cameraDetails;
        this.quirks = quirkRegistry;
    }

    @Override
    public final ProfileSet getProfiles(int i) {
        if (hasProfiles(i)) {
            return this.delegate.getProfiles(i);
        }
        // A profile removed by a quirk reads as absent, the same as one the delegate lacks.
        return null;
    }

    @Override
    public final boolean hasProfiles(int i) {
        if (this.delegate.hasProfiles(i)) {
            VideoQuality quality = (VideoQuality) QUALITY_MAP.get(Integer.valueOf(i));
            if (quality == null) {
                return true;
            }
            // Any matching quirk rejects the quality unless it is a SurfaceProcessingQuirk whose
            // a() returns true. Null entries are skipped.
            for (VideoQualityQuirk videoQualityQuirk : this.quirks.findAll(VideoQualityQuirk.class)) {
                if (videoQualityQuirk != null && videoQualityQuirk.b(this.info, quality)) {
                    if (!(videoQualityQuirk instanceof SurfaceProcessingQuirk)) {
                        return false;
                    }
                    if (!((SurfaceProcessingQuirk) videoQualityQuirk).a()) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }
}
