/*
 * Fills the phone's providers with a contact and three inbox threads, then starts Messager from
 * the launcher. It lays out the window at 1080×1920, prints every visible non-empty text
 * depth-first, and draws the window into a bitmap that is saved as target/start.png.
 */
package com.project.materialmessaging;

import static android.provider.Telephony.Sms.MESSAGE_TYPE_INBOX;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): runs Messager from the launcher on a phone stand-in holding a few
 * conversations, prints what the screen shows and saves a screenshot to target/start.png.
 * Not a test: surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestPhone.grantAll();
        long now = System.currentTimeMillis();
        TestPhone.holdsContact("Alice", "+15551230001");
        // The times are an hour old, ten minutes old and now. The last message is unread (read 0),
        // the others read.
        TestPhone.holdsSms("+15551230001", "See you at noon?", MESSAGE_TYPE_INBOX, 1, now - 3600000);
        TestPhone.holdsSms("+15551230002", "The parcel arrived", MESSAGE_TYPE_INBOX, 1, now - 600000);
        TestPhone.holdsSms("+15551230003", "Call me when you can", MESSAGE_TYPE_INBOX, 0, now);

        Messager messager = TestPhone.startFromLauncher();
        TestPhone.idle();

        View root = messager.getWindow().getDecorView();
        // Measure and layout are done by hand, because the drawing below needs real sizes.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("=== The screen shows ===");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; the try block closes the stream even if
        // compress fails.
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("=== Screenshot: " + out.getAbsolutePath() + " ===");
    }

    static void print(View view) {
        // A view that is not visible is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
