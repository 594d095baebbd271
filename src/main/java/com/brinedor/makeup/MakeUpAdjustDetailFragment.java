/*
 * Keeps a copy of the look's themes, an intensity and the state of which face parts are enabled,
 * all given through newInstance. The view starts on the callback's current bitmap. Changing the
 * parts, or releasing the seek bar, calls redraw: it keeps the themes whose part is enabled,
 * updates the callback's engine with them and the level, and draws onto a fresh copy of the
 * original. Back and Save go to the callback, Save with the last result. setCallback must come
 * before the view is created, because onCreateView uses the callback at once.
 */
package com.brinedor.makeup;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.ArrayList;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;
import unnamed.MakeUpCallback;
import unnamed.MakeUpEngine;
import unnamed.MakeUpPartState;
import unnamed.MakeUpTheme;

/**
 * Fine-tune: redraws the current look on the original at the chosen intensity and parts, previews
 * it, and Save hands the result back.
 */
public class MakeUpAdjustDetailFragment extends Fragment {
    /**
     * The list is copied, so later changes to the caller's list do not reach here; the themes in
     * it are shared.
     */
    private ArrayList<MakeUpTheme> themes;
    private float makeupLevel;
    private MakeUpPartState partState = new MakeUpPartState();
    private MakeUpCallback callback;

    private ImageView previewView;
    /**
     * Until the first redraw this is the callback's current bitmap, so Save without any change
     * hands that back.
     */
    private Bitmap resultBitmap;

    public static MakeUpAdjustDetailFragment newInstance(ArrayList<MakeUpTheme> themes, float makeupLevel, MakeUpPartState part) {
        MakeUpAdjustDetailFragment fr = new MakeUpAdjustDetailFragment();
        fr.themes = new ArrayList<MakeUpTheme>(themes);
        fr.makeupLevel = makeupLevel;
        fr.partState.copyFrom(part);
        return fr;
    }

    public void setCallback(MakeUpCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_makeup_adjust, container, false);
        previewView = root.findViewById(R.id.adjust_preview);
        resultBitmap = callback.getCurrentBitmap();
        previewView.setImageBitmap(resultBitmap);

        ((MakeUpPartSelectedView) root.findViewById(R.id.adjust_parts)).initSetting(partState,
                new MakeUpPartSelectedView.PartStateListener() {
                    @Override
                    public void onPartStateChanged(MakeUpPartState newPartState) {
                        partState.copyFrom(newPartState);
                        redraw();
                    }
                });

        SeekBar levelBar = root.findViewById(R.id.adjust_seekbar);
        // The level is multiplied by the bar's max: 0.6 with a max of 100 gives progress 60, and
        // onStopTrackingTouch turns 60 back into 0.6.
        levelBar.setProgress((int) (makeupLevel * levelBar.getMax()));
        levelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Applied only on release, so a drag does not trigger a redraw for each step.
                makeupLevel = seekBar.getProgress() / (float) seekBar.getMax();
                redraw();
            }
        });

        root.findViewById(R.id.adjust_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onBack();
            }
        });
        root.findViewById(R.id.adjust_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onSave(resultBitmap);
            }
        });
        return root;
    }

    private void redraw() {
        ArrayList<MakeUpTheme> enabledThemes = new ArrayList<MakeUpTheme>();
        for (MakeUpTheme theme : themes) {
            // Themes whose part is switched off are left out of the engine entirely.
            if (partState.isEnabled(theme.part)) {
                enabledThemes.add(theme);
            }
        }
        MakeUpEngine engine = callback.getEngine();
        engine.updateThemes(enabledThemes, makeupLevel, false, 0f);
        // Each redraw starts from a mutable ARGB_8888 copy of the original, so earlier results are
        // never drawn over and the original bitmap is left as it was.
        resultBitmap = callback.getOriginalBitmap().copy(Bitmap.Config.ARGB_8888, true);
        engine.drawResult(resultBitmap);
        previewView.setImageBitmap(resultBitmap);
    }
}
