/*
 * Loads the caption's art into itself through the given image worker, when there is one. On tap it
 * asks ZiMuResourceManager whether the caption is available. An available caption is reported at
 * once with isNew false. Otherwise the download runs on a new background thread and its result is
 * posted back to the main thread, where onLoadFinished comes before onZiMuSelected with isNew
 * true. A failed download reports only onLoadFinished(false).
 */
package com.brinedor.fotoproedit.activity.zimu;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import unnamed.ImageWorker;
import unnamed.ZiMuResourceManager;

/**
 * A cell of the caption library showing the caption's art. A tap selects the caption; one whose
 * art is still on the server is downloaded first, between onLoadStart and onLoadFinished.
 */
public class TZiMuViewCell extends ImageView {

    /** Events of the library's cells and of the library panel around them. */
    public interface ZiMuCellListener {
        void onLoadStart();

        void onZiMuSelected(TZiMuResInfo info, boolean isNew);

        void onLoadFinished(boolean isSuccess);

        void onRefresh(boolean needRequest);

        void onCloseLibrary();
    }

    public TZiMuViewCell(Context context, final TZiMuResInfo info, ImageWorker imageWorker, final ZiMuCellListener listener) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        // Without an image worker the cell stays blank.
        if (imageWorker != null) {
            imageWorker.loadImage(info.imageUrl, this);
        }
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                if (ZiMuResourceManager.getInstance().isAvailable(info)) {
                    listener.onZiMuSelected(info, false);
                    return;
                }
                listener.onLoadStart();
                // Bound to the main looper, so the listener runs on the UI thread whichever thread
                // finished the download.
                final Handler handler = new Handler(Looper.getMainLooper());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs off the UI thread; a second tap meanwhile starts a second download.
                        final boolean ok = ZiMuResourceManager.getInstance().download(info);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onLoadFinished(ok);
                                if (ok) {
                                    listener.onZiMuSelected(info, true);
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }
}
