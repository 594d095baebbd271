package unnamed;

import android.os.Handler;

import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: holds PhotoSaver's worker until {@link #release}, so a screen can be left while its
 * photo is saved, and keeps what any thread throws uncaught until {@link #close}.
 */
public class HeldSaver implements AutoCloseable {

    public final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    private final CountDownLatch released = new CountDownLatch(1);

    public HeldSaver() {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        post(() -> {
            try {
                released.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Lets the worker go on, and waits until it has done what was queued. */
    public void release() throws InterruptedException {
        released.countDown();
        CountDownLatch done = new CountDownLatch(1);
        post(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        released.countDown();
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    private static void post(Runnable r) {
        ((Handler) ReflectionHelpers.getField(PhotoSaver.getInstance(), "workerHandler")).post(r);
    }
}
