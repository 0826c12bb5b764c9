/*
 * Builds a row of equal-width buttons from a string-array resource. The selection is kept only in
 * each button's selected flag, which getValue reads back in child order. Call setElements before
 * taps or getValue mean anything. onClick updates the flags (one button flipped in multiple
 * choice, otherwise only the tapped one set) and then reports the tapped index to the listener
 * inherited from ToggleButton.
 */
package com.brivivex.meotalk.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.brivivex.meotalk.R;

/**
 * One button per entry of a string array, side by side. In single choice exactly one is selected;
 * a tap selects that one and tells the listener its index.
 */
public class MultiStateToggleButton extends ToggleButton implements View.OnClickListener {

    private boolean mMultipleChoice;

    public MultiStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setElements(int arrayResId, int selected) {
        // Rebuilding drops the old buttons and their selection, so calling this again starts
        // fresh.
        removeAllViews();

        String[] texts = getResources().getStringArray(arrayResId);
        for (int i = 0; i < texts.length; i++) {
            Button button = new Button(getContext());
            button.setText(texts[i]);
            button.setOnClickListener(this);
            // Width 0 with weight 1 splits the row evenly: three texts give each button a third.
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            // A selected value outside 0..length-1, such as -1, leaves every button unselected, so
            // getValue returns -1 until a tap.
            setButtonSelected(button, i == selected);
        }
    }

    public void enableMultipleChoice(boolean enable) {
        mMultipleChoice = enable;
    }

    /**
     * The index of the first selected button, or -1 if none is.
     */
    public int getValue() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).isSelected())
                return i;
        }
        return -1;
    }

    @Override
    public void onClick(View v) {
        int index = indexOfChild(v);

        if (mMultipleChoice) {
            setButtonSelected(v, !v.isSelected());
        } else {
            for (int i = 0; i < getChildCount(); i++)
                setButtonSelected(getChildAt(i), i == index);
        }

        // In multiple choice the index reported is the tapped button's, whether that tap just
        // turned it on or off.
        if (mListener != null)
            mListener.onValueChanged(index);
    }

    private void setButtonSelected(View v, boolean selected) {
        Button button = (Button) v;
        button.setSelected(selected);
        button.setBackgroundColor(getResources().getColor(selected ? R.color.back_color1 : R.color.clear));
        button.setTextColor(getResources().getColor(selected ? R.color.white : R.color.font_color1));
    }
}
