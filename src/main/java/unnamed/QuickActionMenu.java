/*
 * The popup is inflated from its layout, is focusable and wires the "correct" button. setStates
 * must run before the switches show saved values or report anything. Afterwards, toggling the
 * three editable switches calls the matching listener method, while the three automatic ones are
 * disabled.
 */
package unnamed;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;

/**
 * The camera's settings menu: switches for intelligent beauty, delayed capture and
 * tap-to-capture, the automatic parts of intelligent beauty shown read-only, and "correct".
 */
public class QuickActionMenu extends PopupWindow implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    public interface OnSettingChangedListener {
        void onDelayCaptureChanged(boolean isDelay);

        void onScreenCaptureChanged(boolean isScreenCap);

        void onIntelligentBeautyChanged(boolean isIntelligent);

        void onCorrectClick();
    }

    private Activity activity;
    private OnSettingChangedListener listener;

    public QuickActionMenu(Activity activity, OnSettingChangedListener listener) {
        // The final true makes the popup focusable, so it takes input while open.
        super(View.inflate(activity, R.layout.quick_action_menu, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        this.activity = activity;
        this.listener = listener;

        setOutsideTouchable(true);
        getContentView().findViewById(R.id.btn_correct).setOnClickListener(this);
    }

    /**
     * Shows the saved states. The switches report changes only from here on.
     */
    public void setStates(boolean intelligentBeauty, boolean delayCapture, boolean tapScreen,
                          boolean autoBlemish, boolean autoBeauty, boolean autoEyebag) {
        setCheck(R.id.cb_intelligent_beauty, intelligentBeauty, true);
        setCheck(R.id.cb_delay_capture, delayCapture, true);
        setCheck(R.id.cb_tap_capture, tapScreen, true);
        setCheck(R.id.cb_auto_blemish, autoBlemish, false);
        setCheck(R.id.cb_auto_beauty, autoBeauty, false);
        setCheck(R.id.cb_auto_eyebag, autoEyebag, false);
    }

    /**
     * The listener is attached after setChecked, so the first setStates fires no callbacks. A
     * later setStates call finds the listener already attached, and any value it changes is
     * reported.
     */
    private void setCheck(int id, boolean checked, boolean editable) {
        CheckBox checkBox = getContentView().findViewById(id);
        checkBox.setChecked(checked);
        // Disabled boxes cannot be toggled by the user, and onCheckedChanged ignores their ids
        // anyway.
        checkBox.setEnabled(editable);
        checkBox.setOnCheckedChangeListener(this);
    }

    /**
     * Opens the menu with its top left corner at the given window position.
     */
    public void show(int x, int y) {
        // The decor view only supplies the window; x and y are offsets from its top left corner.
        showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, x, y);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Ids are compared one by one; any other checkbox falls through without a callback.
        if (buttonView.getId() == R.id.cb_intelligent_beauty) {
            listener.onIntelligentBeautyChanged(isChecked);
        } else if (buttonView.getId() == R.id.cb_delay_capture) {
            listener.onDelayCaptureChanged(isChecked);
        } else if (buttonView.getId() == R.id.cb_tap_capture) {
            listener.onScreenCaptureChanged(isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        // Dismissed before the callback, so the menu is already closed whatever the listener then
        // shows.
        dismiss();

        listener.onCorrectClick();
    }
}
