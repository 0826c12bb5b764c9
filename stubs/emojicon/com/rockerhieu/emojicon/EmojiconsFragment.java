// Stands in for the emoji library com.rockerhieu.emojicon, which is not available here:
// only what the app calls.
package com.rockerhieu.emojicon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.rockerhieu.emojicon.emoji.Emojicon;

/**
 * A grid of emoji and a backspace key. Taps go to the hosting activity's
 * EmojiconGridFragment.OnEmojiconClickedListener and OnEmojiconBackspaceClickedListener.
 */
public class EmojiconsFragment extends Fragment {

    private static final int[] CODE_POINTS = {
            0x1F600, 0x1F602, 0x1F60A, 0x1F60D, 0x1F609, 0x1F60E, 0x1F622,
            0x1F621, 0x1F44D, 0x1F44E, 0x1F44F, 0x1F64F, 0x2764, 0x1F389 };

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    /**
     * System emoji are always used here, whatever useSystemDefault says.
     */
    public static EmojiconsFragment newInstance(boolean useSystemDefault) {
        // useSystemDefault is dropped here, while the library's newInstance stores it in the
        // fragment's arguments.
        return new EmojiconsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is one fixed grid of fourteen emoji, unlike the library's pager of emoji
        // categories with tab buttons.
        final String[] emojis = new String[CODE_POINTS.length];
        for (int i = 0; i < emojis.length; i++)
            emojis[i] = new String(Character.toChars(CODE_POINTS[i]));

        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);

        GridView grid = new GridView(getActivity());
        grid.setNumColumns(7);
        grid.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, emojis));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getActivity() instanceof EmojiconGridFragment.OnEmojiconClickedListener)
                    ((EmojiconGridFragment.OnEmojiconClickedListener) getActivity()).onEmojiconClicked(new Emojicon(emojis[position]));
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        Button backspace = new Button(getActivity());
        backspace.setText("\u232B");
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof OnEmojiconBackspaceClickedListener)
                    ((OnEmojiconBackspaceClickedListener) getActivity()).onEmojiconBackspaceClicked(v);
            }
        });
        root.addView(backspace, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        return root;
    }

    /**
     * Puts the emoji into the text at the cursor, in place of a selection.
     */
    public static void input(EditText editText, Emojicon emojicon) {
        // Unlike the library, which returns early when editText or emojicon is null, this stub has
        // no null check.
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (start < 0) {
            editText.append(emojicon.getEmoji());
        } else {
            editText.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji());
        }
    }

    /**
     * Deletes the character before the cursor (a whole code point), or the selection.
     */
    public static void backspace(EditText editText) {
        // This edits the text directly, whereas the library sends a KEYCODE_DEL key event to the
        // EditText.
        Editable text = editText.getText();
        int start = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
        int end = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());

        if (start != end) {
            text.delete(start, end);
        } else if (end > 0) {
            text.delete(Character.offsetByCodePoints(text, end, -1), end);
        }
    }
}
