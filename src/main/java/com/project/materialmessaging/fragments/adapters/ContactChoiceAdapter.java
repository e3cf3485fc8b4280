package com.project.materialmessaging.fragments.adapters;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.project.materialmessaging.Messager;
import com.project.materialmessaging.R;
import com.project.materialmessaging.classes.Contact;
import com.project.materialmessaging.fragments.ThreadFragment;
import com.project.materialmessaging.managers.ExecutorManager;

import java.util.ArrayList;

/**
 * Base of the groups and favourites popups of ThreadFragment: a list of choices read from the
 * contacts provider on the executor (again whenever contacts change). Tapping a choice resolves
 * its contacts off the main thread, adds each as a recipient chip and closes the popup.
 */
abstract class ContactChoiceAdapter extends BaseAdapter {

    /**
     * One row of the popup: a title, a line under it and what resolving it needs.
     */
    static class Choice {
        final long id;
        final String title;
        final String subtitle;

        Choice(long id, String title, String subtitle) {
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    final Messager mActivity;
    final ThreadFragment mFragment;
    final Handler mHandler = new Handler(Looper.getMainLooper());
    ArrayList<Choice> mChoices = new ArrayList<>();

    ContactChoiceAdapter(Messager activity, ThreadFragment fragment) {
        mActivity = activity;
        mFragment = fragment;
        reload();
        try {
            activity.getContentResolver().registerContentObserver(ContactsContract.AUTHORITY_URI, true, new ContentObserver(mHandler) {
                @Override
                public void onChange(boolean selfChange) {
                    reload();
                }
            });
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the choices; called on the executor. A failing query (e.g. no contacts permission)
     * gives none.
     */
    abstract ArrayList<Choice> loadChoices(Context context);

    /**
     * The contacts a choice stands for; called on the executor.
     */
    abstract ArrayList<Contact> resolve(Context context, Choice choice);

    final void reload() {
        ExecutorManager.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<Choice> choices;
                try {
                    choices = loadChoices(mActivity);
                } catch (RuntimeException e) {
                    // No contacts permission, or no contacts provider answering these queries.
                    e.printStackTrace();
                    choices = new ArrayList<>();
                }
                final ArrayList<Choice> loaded = choices;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mChoices = loaded;
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    final void choose(final Choice choice) {
        mActivity.closePopupWindow();
        ExecutorManager.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Contact> contacts;
                try {
                    contacts = resolve(mActivity, choice);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (Contact contact : contacts) {
                            mFragment.mChipsManager.addContact(contact, true);
                        }
                    }
                });
            }
        });
    }

    @Override
    public int getCount() {
        return mChoices.size();
    }

    @Override
    public Object getItem(int position) {
        return mChoices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mChoices.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_choice_item, parent, false);
        final Choice choice = mChoices.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(choice.title);
        TextView subtitle = (TextView) view.findViewById(android.R.id.text2);
        subtitle.setText(choice.subtitle);
        subtitle.setVisibility(choice.subtitle == null || choice.subtitle.length() == 0 ? View.GONE : View.VISIBLE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(choice);
            }
        });
        return view;
    }
}
