/*
 * A horizontal bar built in code with a single-line edit field taking the free width, then a
 * confirm button. The keyboard's editor action and the button both go through finishInput, which
 * hands the field's current text to the listener, or does nothing while none is set.
 * setDisplayText and setMaxLength prepare the field, and getEditText returns the field itself for
 * callers that need it.
 */
package com.brinedor.global;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;

/**
 * The text input bar over the keyboard: an edit field and a confirm button, which (like the
 * keyboard's done key) hands the text to the listener.
 */
public class TCustomTextInputView extends LinearLayout {

    public interface TextInputListener {
        void onTextInputFinished(String text);
    }

    private final EditText editText;
    private TextInputListener listener;

    public TCustomTextInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundColor(getResources().getColor(R.color.common_bar_bg, null));

        editText = new EditText(context);
        editText.setSingleLine(true);
        // A single line with the done action makes the keyboard show a done key instead of
        // inserting a new line.
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setTextColor(getResources().getColor(R.color.common_bar_text, null));
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action finishes the input, not only done; returning true marks it
                // handled.
                finishInput();
                return true;
            }
        });
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        Button confirmButton = new Button(context);
        confirmButton.setId(R.id.text_input_confirm);
        confirmButton.setText(R.string.OK);
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finishInput();
            }
        });
        addView(confirmButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private void finishInput() {
        if (listener != null) {
            // The field is not cleared here, so its text stays until the next setDisplayText.
            listener.onTextInputFinished(editText.getText().toString());
        }
    }

    public void setTCustomTextInputListener(TextInputListener listener) {
        this.listener = listener;
    }

    public EditText getEditText() {
        return editText;
    }

    /** Limits the text to maxLength characters. */
    public void setMaxLength(int maxLength) {
        // Replaces any filter set before, including an earlier length limit.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    /** Shows the text to edit, with the cursor at its end. */
    public void setDisplayText(String text) {
        editText.setText(text);
        editText.setSelection(editText.getText().length());
    }
}
