/*
 * Reads a URI string from the launching intent, wraps it as a JPEG stream in a send intent and
 * opens the system chooser over it. The activity then finishes at once, whether or not a URI
 * arrived.
 */
package com.brinedor.fotobeauty;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;

/**
 * The share screen: hands the image at its URI extra to the system's share chooser.
 */
public class NewPhotoShareActivity extends Activity {

    public static final String EXTRA_IMAGE_URI = "PhotoShareActivity_ToShareImageUri";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uri = getIntent().getStringExtra(EXTRA_IMAGE_URI);
        // Without the extra no chooser opens, and the screen just closes.
        if (uri != null) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("image/jpeg");
            send.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
            startActivity(Intent.createChooser(send, getString(R.string.zimu_share)));
        }
        finish();
    }
}
