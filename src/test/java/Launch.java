/*
 * Runs the app inside Robolectric from system properties, with no assertions. Two cameras are
 * registered first: a back one at index 0 and a front one at index 1. After that an activity can
 * be launched, views can be rendered, or both in one run, in that order. Both paths end the same
 * way: the visible texts are printed, then the view tree is drawn onto a white bitmap and saved as
 * a PNG named after the class.
 */
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmedex.ResourceOnlineLibrary.compose.TPhotoComposeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import unnamed.PhotoSaver;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program under Robolectric; not a test (surefire runs it only when named with -Dtest=Launch).
 * -Dlaunch.activity=CLASS starts an activity with the intent built from launch.action, launch.data, launch.type and
 * launch.extras (key=value pairs split by ';', values typed as int:, bool:, uri: or plain strings), after importing the photo
 * at the URI launch.photo, if given, into PhotoSaver's session as the screen before the editors would; -Dlaunch.view=CLASS[,CLASS]
 * renders views built from a Context at the compose scale launch.scale. It prints the texts on screen and writes a PNG
 * of each window or view to target/launch/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        // These are registered before any activity starts, so camera code that queries the devices
        // finds one back and one front camera with the usual sensor orientations.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);

        String activity = System.getProperty("launch.activity");
        if (activity != null) {
            // With no launch.action the intent uses ACTION_MAIN.
            Intent intent = new Intent(System.getProperty("launch.action", Intent.ACTION_MAIN));
            intent.setClassName(RuntimeEnvironment.getApplication(), activity);
            String data = System.getProperty("launch.data");
            String type = System.getProperty("launch.type");
            // When both data and type are given, setDataAndType is needed, because Intent.setData
            // and Intent.setType each clear the other.
            if (data != null && type != null) {
                intent.setDataAndType(Uri.parse(data), type);
            } else if (data != null) {
                intent.setData(Uri.parse(data));
            } else if (type != null) {
                intent.setType(type);
            }
            // An unset property gives the empty string, which split turns into one empty entry;
            // that entry is skipped. "n=int:3;on=bool:true;s=a=b" yields the int 3, the boolean
            // true and the string "a=b", because only the first '=' separates key from value.
            for (String pair : System.getProperty("launch.extras", "").split(";")) {
                if (pair.isEmpty()) {
                    continue;
                }
                String key = pair.substring(0, pair.indexOf('='));
                String value = pair.substring(pair.indexOf('=') + 1);
                // The prefixes are 4 and 5 characters long, and substring strips exactly those
                // before parsing.
                if (value.startsWith("int:")) {
                    intent.putExtra(key, Integer.parseInt(value.substring(4)));
                } else if (value.startsWith("bool:")) {
                    intent.putExtra(key, Boolean.parseBoolean(value.substring(5)));
                } else if (value.startsWith("uri:")) {
                    intent.putExtra(key, Uri.parse(value.substring(4)));
                } else {
                    intent.putExtra(key, value);
                }
            }
            String photo = System.getProperty("launch.photo");
            if (photo != null) {
                // The latch holds the launch until importImage reports success or failure. A
                // failure is only printed, and the activity still starts.
                final CountDownLatch imported = new CountDownLatch(1);
                PhotoSaver.getInstance().importImage(RuntimeEnvironment.getApplication(), Uri.parse(photo), new PhotoSaver.ImageSessionListener() {
                    @Override
                    public void onSuccess() {
                        imported.countDown();
                    }

                    @Override
                    public void onFailure() {
                        System.out.println("cannot import " + photo);
                        imported.countDown();
                    }
                });
                imported.await();
            }
            // asSubclass throws when the named class is not an Activity.
            Class<? extends Activity> cls = Class.forName(activity).asSubclass(Activity.class);
            // setup drives the activity through create, start and resume until it is visible.
            Activity started = Robolectric.buildActivity(cls, intent).setup().get();
            settle();
            View root = started.getWindow().getDecorView();
            System.out.println(activity + (started.isFinishing() ? " finished" : " is showing"));
            printTexts(root);
            write(root, cls.getSimpleName());
        }
        String views = System.getProperty("launch.view");
        if (views != null) {
            // The static compose scale is set before any view is constructed, so the views read it
            // as they are built.
            TPhotoComposeInfo.scale = Float.parseFloat(System.getProperty("launch.scale", "1"));
            for (String name : views.split(",")) {
                // Each named class needs a public constructor that takes a Context.
                View view = (View) Class.forName(name).getConstructor(android.content.Context.class)
                        .newInstance(RuntimeEnvironment.getApplication());
                // Unspecified specs let the view choose its natural size. It is then laid out at
                // the origin with that size, so getWidth and getHeight report it.
                view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                System.out.println(name + " " + view.getWidth() + " x " + view.getHeight());
                printTexts(view);
                write(view, Class.forName(name).getSimpleName());
            }
        }
    }

    /**
     * Thirty rounds, each advancing the main looper's clock by 100 ms and sleeping 100 ms of real
     * time. This gives background threads and delayed main-thread tasks about 3 s to finish before
     * the screen is read.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /**
     * Views that are not VISIBLE are skipped together with all their children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void write(View view, String name) throws Exception {
        // Bitmap.createBitmap rejects a zero width or height, so an unmeasured view still gets a 1
        // x 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        // White underneath, so transparent parts of the view come out white in the PNG.
        bitmap.eraseColor(Color.WHITE);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/launch");
        dir.mkdirs();
        // Files are named by simple class name, so two classes with the same simple name overwrite
        // each other's PNG.
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  wrote " + file);
    }
}
