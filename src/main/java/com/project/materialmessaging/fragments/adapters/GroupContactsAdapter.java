/*
 * Shows the contacts of the fragment's current thread, reading the list from ThreadFragment on
 * every count and bind, so the adapter keeps no copy of it. Each row shows the name, or the number
 * when the name is blank, shows the number again only when it differs from the name, and uses the
 * placeholder picture. A tap on a row that has a number opens a call confirmation, but only when
 * the fragment's activity is a Messager.
 */
package com.project.materialmessaging.fragments.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.project.materialmessaging.Messager;
import com.project.materialmessaging.R;
import com.project.materialmessaging.classes.Contact;
import com.project.materialmessaging.fragments.ConfirmFragment;
import com.project.materialmessaging.fragments.ThreadFragment;

import java.util.ArrayList;

/**
 * The people of the open thread (ThreadFragment's "people" overlay): one row per contact of
 * mThread with name and number. Tapping a row offers to call that person.
 */
public class GroupContactsAdapter extends RecyclerView.Adapter<GroupContactsAdapter.ContactHolder> {

    final ThreadFragment mFragment;

    public GroupContactsAdapter(ThreadFragment fragment) {
        mFragment = fragment;
    }

    static class ContactHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;
        final TextView number;

        ContactHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.groupContactImage);
            name = (TextView) itemView.findViewById(R.id.groupContactName);
            number = (TextView) itemView.findViewById(R.id.groupContactNumber);
        }
    }

    /**
     * Read on every call, so a thread switch shows its own people after notifyDataSetChanged.
     */
    ArrayList<Contact> contacts() {
        // A null thread or a null contact list both give a fresh empty list, so getItemCount
        // returns 0.
        ArrayList<Contact> contacts = mFragment.mThread == null ? null : mFragment.mThread.contacts;
        return contacts == null ? new ArrayList<Contact>() : contacts;
    }

    @Override
    public ContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContactHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.group_contact_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ContactHolder holder, int position) {
        final Contact contact = contacts().get(position);
        String name = contact.getName();
        final String number = contact.getNumber();
        // A null or empty name shows the number in its place.
        holder.name.setText(name == null || name.length() == 0 ? number : name);
        holder.number.setText(number);
        // The number line is hidden when null or equal to the name, so a contact saved under its
        // own number shows it once.
        holder.number.setVisibility(number == null || number.equals(name) ? View.GONE : View.VISIBLE);
        holder.image.setImageResource(R.drawable.unknown_contact);
        // The listener is replaced on every bind so it captures this row's number.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // instanceof is also false when getActivity returns null, so a detached fragment
                // ignores the tap.
                if (number != null && mFragment.getActivity() instanceof Messager) {
                    ConfirmFragment.newInstance(ConfirmFragment.ConfirmFragmentType.CALL, number).show((Messager) mFragment.getActivity());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return contacts().size();
    }
}
