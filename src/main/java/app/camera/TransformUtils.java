/*
 * Provides rotation, size, crop and aspect-ratio helpers for camera frame geometry built on
 * Android Matrix, Rect and Size. The transform builder routes coordinates through a square
 * normalized space centred on the origin, so rotation and mirroring pivot on the rectangle's
 * centre. Degree helpers accept only multiples of 90 once they are normalized into the range 0 to
 * 359.
 */
package app.camera;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Size;

import androidx.core.util.Preconditions;

public abstract class TransformUtils {
    /**
     * Centred on the origin, so rotation and mirroring applied in this space turn about the middle
     * of the source.
     */
    public static final RectF NORMALIZED_RECT = new RectF(-1.0f, -1.0f, 1.0f, 1.0f);

    public static Matrix createTransformMatrix(RectF source, RectF target, int rotationDegrees, boolean mirroring) {
        Matrix matrix = new Matrix();
        // The steps run in this order: source to normalized space, rotate, optionally mirror, then
        // normalized space to target.
        matrix.setRectToRect(source, NORMALIZED_RECT, Matrix.ScaleToFit.FILL);
        matrix.postRotate(rotationDegrees);
        if (mirroring) {
            // Mirroring happens after rotation, so it flips the horizontal axis of the already
            // rotated image.
            matrix.postScale(-1.0f, 1.0f);
        }
        Matrix tempMatrix = new Matrix();
        tempMatrix.setRectToRect(NORMALIZED_RECT, target, Matrix.ScaleToFit.FILL);
        matrix.postConcat(tempMatrix);
        return matrix;
    }

    public static int getRotationDegrees(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        // This is atan2(skew-y, scale-x) in degrees. A 90° rotation gives atan2(1, 0) = 90.
        return normalizeDegrees((int) Math.round(Math.toDegrees(Math.atan2(values[3], values[0]))));
    }

    public static Size getRotatedSize(Size unrotatedSize, int rotationDegrees) {
        // Throws IllegalArgumentException for values such as 45. Negative multiples such as -90
        // pass.
        Preconditions.checkArgument(rotationDegrees % 90 == 0, "Invalid rotation degrees: " + rotationDegrees);
        // For example, 1920x1080 at 90 or -90 (normalized to 270) becomes 1080x1920, and at 180
        // the same Size object is returned.
        return isQuarterTurn(normalizeDegrees(rotationDegrees)) ? new Size(unrotatedSize.getHeight(), unrotatedSize.getWidth()) : unrotatedSize;
    }

    public static int normalizeDegrees(int degrees) {
        // Adding 360 handles negative remainders, so -90 becomes -90 + 360 = 270, and 450 becomes
        // 90.
        return ((degrees % 360) + 360) % 360;
    }

    public static boolean isCropped(Rect cropRect, Size surfaceSize) {
        // Returns false only when the rectangle starts at 0,0 and matches the surface width and
        // height exactly.
        return !(cropRect.left == 0 && cropRect.top == 0 && cropRect.width() == surfaceSize.getWidth() && cropRect.height() == surfaceSize.getHeight());
    }

    public static boolean isQuarterTurn(int degrees) {
        if (degrees == 90 || degrees == 270) {
            return true;
        }
        if (degrees == 0 || degrees == 180) {
            return false;
        }
        throw new IllegalArgumentException("Invalid rotation degrees: " + degrees);
    }

    public static boolean isAspectRatioCompatible(Size first, Size second) {
        // Each ratio is widened to a range that allows one pixel of rounding on each side. For
        // 1920x1080 and 1921x1080 the ranges 1.7752 to 1.7804 and 1.7761 to 1.7813 overlap, so the
        // sizes count as compatible.
        float maxRatio1 = (first.getWidth() + 1.0f) / (first.getHeight() - 1.0f);
        float minRatio1 = (first.getWidth() - 1.0f) / (first.getHeight() + 1.0f);
        float maxRatio2 = (second.getWidth() + 1.0f) / (second.getHeight() - 1.0f);
        float minRatio2 = (second.getWidth() - 1.0f) / (second.getHeight() + 1.0f);
        return minRatio1 <= maxRatio2 && maxRatio1 >= minRatio2;
    }

    public static Size toSize(Rect from) {
        return new Size(from.width(), from.height());
    }

    public static String toDebugString(Rect rect) {
        return rect + "(" + rect.width() + "x" + rect.height() + ")";
    }
}
