/*
 * Shows a vertical column of four check boxes and reports which makeup parts are on. The
 * constructor creates and adds the boxes in PART_NAMES order, so index 0 is eye, 1 lip, 2 blush
 * and 3 foundation. One shared check listener reads all four boxes by those indices. Nothing is
 * reported until initSetting has attached a listener.
 */
package com.brinedor.makeup;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;
import unnamed.MakeUpPartState;

/**
 * Switches for the four makeup parts: eyes, lips, blush and foundation.
 */
public class MakeUpPartSelectedView extends LinearLayout {

    public interface PartStateListener {
        void onPartStateChanged(MakeUpPartState newPartState);
    }

    /**
     * The order here fixes which partSwitches index maps to which MakeUpPartState field in the
     * listener and in initSetting.
     */
    private static final int[] PART_NAMES = {R.string.makeup_part_eye, R.string.makeup_part_lip,
            R.string.makeup_part_blush, R.string.makeup_part_foundation};

    private final CheckBox[] partSwitches = new CheckBox[PART_NAMES.length];
    private PartStateListener listener;

    private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Each toggle builds a fresh state from all four boxes, not just the toggled one, so
            // the listener receives the full selection every time.
            if (listener != null) {
                MakeUpPartState state = new MakeUpPartState();
                state.eyeEnabled = partSwitches[0].isChecked();
                state.lipEnabled = partSwitches[1].isChecked();
                state.blushEnabled = partSwitches[2].isChecked();
                state.foundationEnabled = partSwitches[3].isChecked();
                listener.onPartStateChanged(state);
            }
        }
    };

    public MakeUpPartSelectedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (int k = 0; k < PART_NAMES.length; k++) {
            partSwitches[k] = new CheckBox(context);
            partSwitches[k].setText(PART_NAMES[k]);
            partSwitches[k].setTextColor(getResources().getColor(R.color.white));
            partSwitches[k].setOnCheckedChangeListener(switchListener);
            addView(partSwitches[k]);
        }
    }

    /**
     * Sets the switches from partState; each later toggle hands the new part state to listener.
     */
    public void initSetting(MakeUpPartState partState, PartStateListener listener) {
        // setChecked fires onCheckedChanged when the state changes, so the listener is cleared
        // while the boxes are loaded. Otherwise loading the saved state would echo up to four
        // reports back to the caller.
        this.listener = null;
        partSwitches[0].setChecked(partState.eyeEnabled);
        partSwitches[1].setChecked(partState.lipEnabled);
        partSwitches[2].setChecked(partState.blushEnabled);
        partSwitches[3].setChecked(partState.foundationEnabled);
        this.listener = listener;
    }
}
