/*
 * A DialogFragment whose dialog is an AlertDialog built from the FontInfo set beforehand: the
 * font's name as the title, a message with its name and size, and two buttons. The download button
 * passes the font to onDownload, and cancel calls onClose(false). Every dismissal calls
 * onDismissed. setFontInfo must be called before the dialog is created, because onCreateDialog
 * reads the font without a null check.
 */
package com.brinedor.fotoproedit.view.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;
import unnamed.FontInfo;

/**
 * Offers the download of a font that is not yet on the device: its name and size, with a
 * download and a cancel button.
 */
public class FontPreViewDialog extends DialogFragment
{
    public interface PreviewListener
    {
        void onDownload(FontInfo info);

        void onClose(Boolean isNeedToTry);

        void onDismissed();
    }

    PreviewListener listener;
    FontInfo fontInfo;

    public static FontPreViewDialog newInstance()
    {
        return new FontPreViewDialog();
    }

    public void setPreviewListener(PreviewListener listener)
    {
        this.listener = listener;
    }

    public void setFontInfo(FontInfo info)
    {
        fontInfo = info;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Title and message both use displayName; size fills the tip string's second placeholder.
        return new AlertDialog.Builder(getActivity())
                .setTitle(fontInfo.displayName)
                .setMessage(getString(R.string.zimu_font_download_tip, fontInfo.displayName, fontInfo.size))
                .setPositiveButton(R.string.wiw_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onDownload(fontInfo);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // false is the only value this dialog passes to onClose.
                            listener.onClose(false);
                        }
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Runs on every dismissal, including right after a button's own callback.
        if (listener != null) {
            listener.onDismissed();
        }
    }
}
