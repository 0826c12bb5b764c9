/*
 * Robolectric tests of two input pieces. The first is MultiStateToggleButton built from the
 * chat_mode string array. The second is EmojiconsFragment's static input and backspace helpers
 * acting on an EditText.
 */
package com.brivivex.meotalk.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.widget.EditText;

import com.brivivex.meotalk.MeoTalkTestRunner;
import com.brivivex.meotalk.R;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(MeoTalkTestRunner.class)
public class InputViewsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void multiStateToggleButtonSelectsTheTappedButtonAndTellsTheListener() {
        // There is one child per array entry, and the value starts at 0 as given to setElements.
        // Single choice means that selecting one button deselects the others.
        MultiStateToggleButton tabs = new MultiStateToggleButton(mContext, null);
        tabs.setElements(R.array.chat_mode, 0);
        tabs.enableMultipleChoice(false);
        // A one-element array lets the anonymous listener record the value it is told.
        final int[] told = {-1};
        tabs.setOnValueChangedListener(new ToggleButton.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                told[0] = value;
            }
        });
        assertEquals(mContext.getResources().getStringArray(R.array.chat_mode).length, tabs.getChildCount());
        assertEquals(0, tabs.getValue());

        // Clicking the second child reports 1 to the listener, makes it the value, and clears the
        // selection on the first.
        tabs.getChildAt(1).performClick();

        assertEquals(1, told[0]);
        assertEquals(1, tabs.getValue());
        assertFalse(tabs.getChildAt(0).isSelected());
    }

    @Test
    public void emojiGoesInAtTheCursorAndBackspaceTakesAWholeCodePoint() {
        // U+1F600 lies outside the Basic Multilingual Plane and takes two chars. Inserting it at
        // position 1 moves the cursor to 1 + 2 = 3, and backspace must then delete both chars to
        // leave "abc".
        String smile = new String(Character.toChars(0x1F600));
        EditText edit = new EditText(mContext);
        edit.setText("abc");

        edit.setSelection(1);
        EmojiconsFragment.input(edit, new Emojicon(smile));
        assertEquals("a" + smile + "bc", edit.getText().toString());
        assertEquals(3, edit.getSelectionStart());

        EmojiconsFragment.backspace(edit);
        assertEquals("abc", edit.getText().toString());

        // With "bc" selected, from 1 to 3, the emoji replaces the selection instead of being
        // inserted beside it.
        edit.setSelection(1, 3);
        EmojiconsFragment.input(edit, new Emojicon(smile));
        assertEquals("a" + smile, edit.getText().toString());
    }
}
