/*
 * Base activity that applies the user's chosen theme, publishes its primary colours in static
 * fields, tints the window background and offers soft-keyboard helpers. onCreate sets the theme
 * from Preferences and then reads colorPrimary and colorPrimaryDark from it, so the colours match
 * that theme. Because the fields are static, every reader sees the colours of the most recently
 * created activity. onCreate also schedules a reflective write, one second later, that points the
 * support library's overflow menu item layout at this app's layout.
 */
package com.project.materialmessaging;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.internal.view.menu.MenuPopupHelper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.project.materialmessaging.utils.Preferences;
import com.project.materialmessaging.utils.ResourceUtils;

import java.lang.reflect.Field;

public class BaseActivity extends AppCompatActivity {
    /**
     * Shared by all activities; stays black until the first onCreate runs.
     */
    public static int mColorPrimary = Color.BLACK;
    public static int mColorPrimaryDark = Color.BLACK;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private void setOverflowTypeface() {
        // After a short delay, swap the overflow menu item layout through reflection
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // ITEM_LAYOUT is written with a null target, so it is a static field and the
                    // change reaches every later overflow popup in the process; on failure the
                    // exception is only printed.
                    Field menuItemLayoutField = MenuPopupHelper.class.getDeclaredField("ITEM_LAYOUT");
                    menuItemLayoutField.setAccessible(true);
                    menuItemLayoutField.set(null, R.layout.overflow_menu_item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    public void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
        } catch (Exception e) {
            // If getCurrentFocus returns null then get the token from the window decor view
            try {
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            } catch (Exception ee) {}
        }
    }
    /**
     * Hides the keyboard through the dialog's window token, and only if it was shown implicitly;
     * any failure, such as a null dialog or window, is swallowed.
     */
    public void closeKeyboardAlt(Dialog dialog) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(dialog.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        } catch (Exception e) {}
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // The theme must be set before the colour attributes below are resolved, otherwise they
        // would come from the manifest theme.
        setTheme(Preferences.sInstance.getTheme().style());

        Resources resources = getResources();
        mColorPrimary = resources.getColor(ResourceUtils.getResIdFromAttribute(this, R.attr.colorPrimary));
        mColorPrimaryDark = resources.getColor(ResourceUtils.getResIdFromAttribute(this, R.attr.colorPrimaryDark));

        // QuickReply keeps its own window background instead of the dark primary colour.
        if (!(this instanceof QuickReply)) {
            getWindow().setBackgroundDrawable(new ColorDrawable(mColorPrimaryDark));

        }
        setOverflowTypeface();
    }
    public void showKeyboard(EditText editText) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);
        } catch (Exception e) {}
    }
}
