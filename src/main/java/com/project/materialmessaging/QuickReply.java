package com.project.materialmessaging;

import android.os.Bundle;
import android.view.WindowManager;

import com.project.materialmessaging.utils.Preferences;

/**
 * The conversation screen of a notification's quick-reply action. It is a Messager that keeps its
 * own window background (see BaseActivity) and shows over the lock screen when that setting is on.
 */
public class QuickReply extends Messager {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Preferences.sInstance.atopLockscreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        super.onCreate(savedInstanceState);
    }
}
