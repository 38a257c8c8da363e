/*
 * Shows a list of ContactItem as rows with the contact's name and its first letter on a badge
 * coloured by MediaUtils.getBackgroundColor. A tap on a row passes the holder's adapter position
 * to ChooseContactActivity.assignRingtone, so the list held here must be the one the activity
 * indexes. setContacts swaps the list and redraws every row.
 */
package com.welvirel.tl.ss.music.songCutter.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvirel.tl.ss.music.songCutter.Ringdroid.MediaUtils;
import com.welvirel.tl.ss.music.songCutter.activities.ChooseContactActivity;
import com.welvirel.tl.ss.music.songCutter.models.ContactItem;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;

public class ContactsAdapter extends RecyclerView.Adapter {

    private ArrayList<ContactItem> contacts;
    private ChooseContactActivity activity;

    public ContactsAdapter(ChooseContactActivity activity, ArrayList<ContactItem> contacts){
        this.activity = activity;
        this.contacts = contacts;
    }



    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return contacts == null ? 0 : contacts.size();
    }

    public ContactsAdapter.ContactViewHolder createContactHolder(ViewGroup parent, int viewType){
        return new ContactViewHolder(LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_contacts, parent, false));
    }

    public void bindContact(ContactsAdapter.ContactViewHolder holder, int position){
        holder.nameView.setText(contacts.get(position).name);
        // The name is set outside the try, so it shows even when the badge fails. A null or empty
        // name throws here and is logged, and this bind leaves the letter and its colour unset.
        try {
            final String letter = String.valueOf(contacts.get(position).name.charAt(0));
            holder.letterView.setText(letter);
            holder.letterView.setBackgroundColor(MediaUtils.getBackgroundColor(activity.getApplicationContext()));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView nameView;
        private TextView letterView;

        public ContactViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView)itemView.findViewById(R.id.text_view_name);
            letterView = (TextView) itemView.findViewById(R.id.one_letter);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is the row's current place in the list, which assignRingtone uses
            // as an index into the activity's contacts.
            activity.assignRingtone(getAdapterPosition());
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindContact((ContactViewHolder)holder, position);
    }

    public void setContacts(ArrayList<ContactItem> contacts){
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createContactHolder(parent, viewType);
    }
}
