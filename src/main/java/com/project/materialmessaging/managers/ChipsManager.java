package com.project.materialmessaging.managers;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;

import com.android.ex.chips.BaseRecipientAdapter;
import com.project.materialmessaging.Messager;
import com.project.materialmessaging.classes.Contact;
import com.project.materialmessaging.listeners.GetContactsFromChips;
import com.project.materialmessaging.listeners.GetTelephonesFromChips;
import com.project.materialmessaging.utils.AnimationUtils;
import com.project.materialmessaging.utils.Preferences;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * The recipient chips of a new message (the activity's mChips, inside mChipsContainer): adds,
 * counts, clears, hides and shows them, and turns them into contacts or numbers. The lookups run
 * on the shared executor (ContactsFromChipsRunnable, TelephonesFromChipsRunnable) and answer on
 * the main thread.
 */
public class ChipsManager {
    private static final int SHOW_DURATION = 300;

    final Messager mActivity;
    final Handler mHandler = new Handler(Looper.getMainLooper());
    private View mSetUpField;

    /**
     * The contacts of the chips, one per chip in chip order. ContactsFromChipsRunnable reports them
     * as a GetContactsFromChips, whose callback ends here.
     */
    public interface ContactsFromChipsCallback extends GetContactsFromChips {
        void getContacts(ArrayList<Contact> contacts);

        @Override
        default void onContactsObtained(ArrayList contacts) {
            getContacts(contacts);
        }
    }

    public ChipsManager(Messager activity) {
        mActivity = activity;
        setUpField();
    }

    /**
     * May be called from any thread; the chip is added on the main thread. dismissDropDown closes
     * the suggestion list that typing into the field may have opened.
     */
    public void addContact(Contact contact, boolean dismissDropDown) {
        mHandler.post(new AddChip(contact.getName(), contact.getNumber(), contact.getAvatar(), dismissDropDown));
    }

    /**
     * Adds a chip for name and number; avatar is the contact photo as a Uri, bytes or a Bitmap
     * (anything else, or null, gives the default photo).
     */
    public void addRawChip(String name, String number, Object avatar) {
        mHandler.post(new AddChip(name, number, avatar, true));
    }

    public void clearChips() {
        mActivity.mChips.setText("");
    }

    public int currentChipCount() {
        return mActivity.mChips.getRecipients().length;
    }

    public void hideChips() {
        mActivity.mChipsContainer.setVisibility(View.GONE);
    }

    public void shownWithAnimation() {
        setUpField();
        mActivity.mChipsContainer.setVisibility(View.VISIBLE);
        AnimationUtils.fadeIn(mActivity.mChipsContainer, SHOW_DURATION);
        mActivity.mChips.requestFocus();
    }

    public void getContactsFromChips(ContactsFromChipsCallback callback) {
        ExecutorManager.mExecutor.execute(new ContactsFromChipsRunnable(this, callback));
    }

    public void getCommaSeparatedTelephonesString(GetTelephonesFromChips callback) {
        ExecutorManager.mExecutor.execute(new TelephonesFromChipsRunnable(this, callback));
    }

    /**
     * Sets the field up for phone numbers (comma-separated recipients, suggestions from the
     * contacts), once per field: a recreated activity may create its field after this manager.
     * Whether only mobile numbers are suggested is read each time, so a new message follows the
     * setting.
     */
    void setUpField() {
        if (mActivity.mChips != null && mActivity.mChips != mSetUpField) {
            mActivity.mChips.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
            mActivity.mChips.setAdapter(new BaseRecipientAdapter(BaseRecipientAdapter.QUERY_TYPE_PHONE, mActivity));
            mSetUpField = mActivity.mChips;
        }
        if (mActivity.mChips != null) {
            ((BaseRecipientAdapter) mActivity.mChips.getAdapter()).setShowMobileOnly(Preferences.sInstance.newMessageMobileOnly());
        }
    }

    /**
     * Submits one chip to the recipients field (main thread only). A chip without a name shows its
     * number.
     */
    class AddChip implements Runnable {
        final String name;
        final String number;
        final Object avatar;
        final boolean dismissDropDown;

        AddChip(String name, String number, Object avatar, boolean dismissDropDown) {
            this.name = name;
            this.number = number;
            this.avatar = avatar;
            this.dismissDropDown = dismissDropDown;
        }

        public void run() {
            setUpField();
            String label = TextUtils.isEmpty(name) ? number : name;
            if (avatar instanceof Uri) {
                mActivity.mChips.submitItem(label, number, (Uri) avatar);
            } else if (avatar instanceof byte[]) {
                mActivity.mChips.submitItem(label, number, null, (byte[]) avatar);
            } else if (avatar instanceof Bitmap) {
                ByteArrayOutputStream photo = new ByteArrayOutputStream();
                ((Bitmap) avatar).compress(Bitmap.CompressFormat.PNG, 100, photo);
                mActivity.mChips.submitItem(label, number, null, photo.toByteArray());
            } else {
                mActivity.mChips.submitItem(label, number);
            }
            if (dismissDropDown) {
                mActivity.mChips.dismissDropDown();
            }
        }
    }
}
