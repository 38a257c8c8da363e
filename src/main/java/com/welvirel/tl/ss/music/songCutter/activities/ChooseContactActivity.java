/*
 * Lets the user pick a contact to receive a ringtone whose URI string arrives in the starting
 * intent under IntentKeys.RINGTONE_URI. The list comes from MediaUtils.getContacts, first
 * unfiltered, then re-queried with each change of the search text. The search view opens expanded,
 * and closing it ends the activity. A tap in ContactsAdapter calls assignRingtone with the row's
 * position, which writes the ringtone to that contact, shows a toast and finishes. The contacts
 * field and the adapter's list must be the same list, because the tapped position indexes into
 * this one.
 */
package com.welvirel.tl.ss.music.songCutter.activities;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.welvirel.tl.ss.music.songCutter.Ringdroid.IntentKeys;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.MediaUtils;
import com.welvirel.tl.ss.music.songCutter.adapters.ContactsAdapter;
import com.welvirel.tl.ss.music.songCutter.models.ContactItem;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;

public class ChooseContactActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private SearchView searchView;
    private ArrayList<ContactItem> contacts;
    private ContactsAdapter contactsAdapter;
    private Uri ringtoneUri;

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Re-queries on every keystroke and stores the result in contacts as well as in the
        // adapter, so positions reported by taps still index the list on screen.
        contacts = MediaUtils.getContacts(this, newText);
        contactsAdapter.setContacts(contacts);
        return false;
    }

    /**
     * index must be a valid position in contacts. The contact's id is appended to the contacts
     * content URI, and the content resolver sets its CUSTOM_RINGTONE column to the ringtone URI
     * string. The toast shows the success text followed by the name.
     */
    public void assignRingtone(int index){
        ContactItem contactItem = contacts.get(index);
        Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                contactItem.id);
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringtoneUri.toString());
        getContentResolver().update(contactUri, values, null,null);
        Toast.makeText(this, getResources().getText(R.string.success_contact_ringtone) +
                        " "+contactItem.name,
                Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry extras with RINGTONE_URI; without them this line throws before the
        // layout is set.
        ringtoneUri = Uri.parse(getIntent().getExtras().
                getString(IntentKeys.RINGTONE_URI));
        setContentView(R.layout.choose_contact);
        contacts = new ArrayList<>();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.contacts);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        contacts = MediaUtils.getContacts(this, "");
        contactsAdapter = new ContactsAdapter(this, contacts);
        recyclerView.setAdapter(contactsAdapter);
        // Reached after saving a ringtone too: contacts are asked for here (code 47) when missing.
        MediaUtils.checkContactsPermission(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reloads the unfiltered list for the contacts request, whatever the grant results are.
        if (requestCode == MediaUtils.REQUEST_CONTACTS) {
            contacts = MediaUtils.getContacts(this, "");
            contactsAdapter.setContacts(contacts);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        final MenuItem item = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.search_library));
        searchView.setIconifiedByDefault(false);
        // With iconify-by-default turned off, this shows the text field open at once.
        searchView.setIconified(false);

        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search),
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Collapsing the search, such as by back or up, closes the whole screen.
                        finish();
                        return false;
                    }
                });

        // Expanding here makes the screen open in search mode.
        menu.findItem(R.id.action_search).expandActionView();
        return super.onCreateOptionsMenu(menu);
    }
}
