/*
 * Stand-in for the native face and makeup engine. Plain rules computed from its input: a photo
 * holds one face unless it is one flat colour; the face is the centred oval of the photo, with
 * the eyes set from it or placed by hand; drawResult paints each chosen theme's colour at the
 * given intensity in a shape of its part, laid out around the two eye points.
 */
package unnamed;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;

public class MakeUpEngine {
    private Bitmap source;
    private int faceCount;
    private boolean fastMode;
    private EyePoint leftEye;
    private EyePoint rightEye;
    private final ArrayList<MakeUpTheme> themes = new ArrayList<MakeUpTheme>();
    private float intensity;
    private float extraValue;

    public synchronized void init(AssetManager assets, Bitmap bmp) {
        source = bmp;
        leftEye = null;
        rightEye = null;
        faceCount = detectFaces(bmp);
    }

    public synchronized void setFastMode(boolean fast) {
        fastMode = fast;
    }

    /** Runs an operation on bmp, or on the photo given to init when bmp is null. */
    public synchronized void process(EngineOperation operation, Bitmap bmp) {
        Bitmap target = bmp != null ? bmp : source;
        if (operation == EngineOperation.SPEED_CHECK) {
            detectFaces(target);
        } else if (operation == EngineOperation.FACE_SETUP && faceCount > 0) {
            // eyes sit a tenth of the face above its centre, a fifth of its width apart from the middle
            float faceWidth = 0.6f * Math.min(target.getWidth(), target.getHeight());
            leftEye = point(target.getWidth() / 2f - 0.2f * faceWidth, target.getHeight() / 2f - 0.1f * faceWidth);
            rightEye = point(target.getWidth() / 2f + 0.2f * faceWidth, target.getHeight() / 2f - 0.1f * faceWidth);
        }
    }

    public synchronized int getFaceCount() {
        return faceCount;
    }

    /** The stand-in finds one face at most, so there is no other face to choose. */
    public synchronized void selectFace(int index) {
    }

    /** Eyes placed by hand: the photo then holds that face. */
    public synchronized void setEyePoints(EyePoint left, EyePoint right) {
        leftEye = left;
        rightEye = right;
        faceCount = Math.max(faceCount, 1);
    }

    /** Chooses the themes to draw at intensity (0..1); append keeps those chosen before. */
    public synchronized void applyThemes(ArrayList<MakeUpTheme> newThemes, float intensity, boolean append, float extraValue) {
        if (!append) {
            themes.clear();
        }
        themes.addAll(newThemes);
        this.intensity = intensity;
        this.extraValue = extraValue;
    }

    public synchronized void updateThemes(ArrayList<MakeUpTheme> newThemes, float intensity, boolean append, float extraValue) {
        applyThemes(newThemes, intensity, append, extraValue);
    }

    /** Paints the chosen themes on bmp, which has the size of the photo given to init. */
    public synchronized void drawResult(Bitmap bmp) {
        if (leftEye == null || rightEye == null) {
            return;
        }
        float dx = rightEye.getX() - leftEye.getX();
        float dy = rightEye.getY() - leftEye.getY();
        float d = (float) Math.hypot(dx, dy);
        Canvas canvas = new Canvas(bmp);
        // the face's own frame: origin between the eyes, x towards the right eye
        canvas.translate((leftEye.getX() + rightEye.getX()) / 2, (leftEye.getY() + rightEye.getY()) / 2);
        canvas.rotate((float) Math.toDegrees(Math.atan2(dy, dx)));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        float strength = Math.min(1f, intensity * (1 + extraValue));
        for (MakeUpTheme theme : themes) {
            paint.setColor(theme.color);
            paint.setAlpha((int) (255 * strength * (theme.part == MakeUpPart.FOUNDATION ? 0.4f : 1f)));
            paint.setStyle(Paint.Style.FILL);
            switch (theme.part) {
                case FOUNDATION:
                    canvas.drawOval(new RectF(-1.1f * d, -1.0f * d, 1.1f * d, 1.8f * d), paint);
                    break;
                case LIP:
                    canvas.drawOval(new RectF(-0.4f * d, 0.95f * d, 0.4f * d, 1.25f * d), paint);
                    break;
                case BLUSH:
                    canvas.drawCircle(-0.75f * d, 0.6f * d, 0.25f * d, paint);
                    canvas.drawCircle(0.75f * d, 0.6f * d, 0.25f * d, paint);
                    break;
                default:
                    for (float x : new float[]{-d / 2, d / 2}) {
                        drawEyePart(canvas, paint, theme.part, x, d);
                    }
                    break;
            }
        }
    }

    private void drawEyePart(Canvas canvas, Paint paint, MakeUpPart part, float x, float d) {
        if (part == MakeUpPart.EYESHADOW) {
            canvas.drawOval(new RectF(x - 0.25f * d, -0.25f * d, x + 0.25f * d, 0), paint);
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        // liner under the eye, lashes over it, brow well above
        float y = part == MakeUpPart.EYELINER ? 0.08f * d : part == MakeUpPart.EYELASH ? -0.08f * d : -0.35f * d;
        float half = part == MakeUpPart.EYEBROW ? 0.3f * d : 0.22f * d;
        paint.setStrokeWidth((part == MakeUpPart.EYEBROW ? 0.08f : 0.04f) * d);
        canvas.drawLine(x - half, y, x + half, y, paint);
    }

    public synchronized void release() {
        source = null;
        faceCount = 0;
        leftEye = null;
        rightEye = null;
        themes.clear();
    }

    // One face unless every sampled pixel has the first pixel's colour; fast mode samples every 4th pixel.
    private int detectFaces(Bitmap bmp) {
        int step = fastMode ? 4 : 1;
        int first = bmp.getPixel(0, 0);
        int[] row = new int[bmp.getWidth()];
        for (int y = 0; y < bmp.getHeight(); y += step) {
            bmp.getPixels(row, 0, row.length, 0, y, row.length, 1);
            for (int x = 0; x < row.length; x += step) {
                if (row[x] != first) {
                    return 1;
                }
            }
        }
        return 0;
    }

    private static EyePoint point(float x, float y) {
        EyePoint p = new EyePoint();
        p.setX(x);
        p.setY(y);
        return p;
    }
}
