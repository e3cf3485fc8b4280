/*
 * A recipient chip field that keeps its recipients unshrunk on focus, adjusts its text size, and
 * treats a comma, semicolon or space as committing a recipient.
 */
package com.project.materialmessaging.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.android.ex.chips.RecipientEditTextView;
import com.project.materialmessaging.utils.TextSizeUtils;

public class MaterialRecipientEditTextView extends RecipientEditTextView {

    private static final char COMMIT_CHAR_SEMICOLON = ';';
    private static final char COMMIT_CHAR_COMMA = ',';
    private static final char COMMIT_CHAR_SPACE = ' ';

    public MaterialRecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnFocusListShrinkRecipients(false);
        TextSizeUtils.adjustTextSize(this);
    }

    @Override
    public boolean lastCharacterIsCommitCharacter(CharSequence s) {
        char last;
        // Reads the character just before the cursor; when the cursor is at the end, both branches
        // read the same index. For "a,b" with the cursor after the comma, end is 1 and ','
        // matches.
        final int end = getSelectionEnd() == 0 ? 0 : getSelectionEnd() - 1;
        final int len = length() - 1;
        if (end != len) {
            last = s.charAt(end);
        } else {
            last = s.charAt(len);
        }
        return last == COMMIT_CHAR_COMMA || last == COMMIT_CHAR_SEMICOLON || last == COMMIT_CHAR_SPACE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Exceptions from the chip library's touch handling are printed, and the event is reported
        // as not handled.
        try {
            return super.onTouchEvent(event);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }
}
