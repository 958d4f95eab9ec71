/*
 * Loads the device contacts that have a phone number and a name on a background task, lists them
 * with a text filter, and lets the user tick them as recipients. Each view creation resets
 * recipients to an empty list and starts a new load; when it finishes, onPostExecute replaces
 * recipients and fills the list unfiltered. The adapter reads recipients back through
 * getRecipients and keeps only those marked selected. Tapping an unselected contact with several
 * numbers first asks which number to use, and the dots menu offers a call or the contact's
 * profile.
 */
package se.belveza.Infoping.Views.SelectUsers;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

import se.belveza.Infoping.Entities.GroupMember;
import se.belveza.Infoping.Extensions.SearchView;
import se.belveza.Infoping.GeneralAdapters.UserCheckboxListAdapter;
import se.belveza.Infoping.Helpers.EntityHandleListener;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.InfopingFragment;
import se.belveza.Infoping.Views.OtherProfileView.ProfileActivity;

public class SelectUsersContactsFragment extends InfopingFragment implements SelectUsersAdapter.RecipientsGetterFragment {

    private ListView membersListView;
    private SearchView searchInput;
    /**
     * Starts out null and is replaced on every view creation, and again by the list each contacts
     * load builds on its own thread.
     */
    public ArrayList<GroupMember> recipients;
    private Context context;
    private SharedPreferences sharedPreferences;
    private LanguageStringSQLManager languageStringSQLManager;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_select_recipients_contacts, container, false);
        membersListView = v.findViewById(R.id.select_recipients_contacts_fragment_member_list);
        searchInput = v.findViewById(R.id.search_view);

        context = this.getActivity();
        // The "prefs" file's "selectedLanguage" value, default "en", picks the language for every
        // label on this page.
        sharedPreferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        recipients = new ArrayList<>();
        // The load runs asynchronously, so the list stays empty until it finishes; typing before
        // then filters an empty list.
        getMembers();

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rebuilds the list and its adapter on every keystroke from the field's current
                // text.
                populateMembersListView(searchInput.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        languageStringSQLManager = new LanguageStringSQLManager(context, sharedPreferences.getString("selectedLanguage", "en"));
        setCorrectLanguageForViews();

        return v;
    }

    private void setCorrectLanguageForViews(){

        // Creates a new manager with the same language, replacing the one built in onCreateView.
        languageStringSQLManager = new LanguageStringSQLManager(context, sharedPreferences.getString("selectedLanguage", "en"));
        searchInput.setHint(languageStringSQLManager.getLanguageString("v3_general" ,  "txt_filter").getSelectedString());
    }


    public void getMembers() {
        new GetAllContactsAsync().execute();
    }

    @Override
    public ArrayList<GroupMember> getRecipients() {
        return recipients;
    }
    @Override
    public Pair<String, String> getTitle() {
        // Module and word pair that the adapter looks up to get the page title.
        return new Pair<>("v3_medlemmar", "tab_contacts");
    }

    public void populateMembersListView(String filterText) {
        ArrayList<GroupMember> membersCopy = new ArrayList<>();
        // Only references are copied, so toggling a row in a filtered view changes the same
        // GroupMember held in recipients and selections survive filter changes.
        for (GroupMember member : recipients) {
            // Case-insensitive substring match; for example "ann" matches both "Anna" and
            // "Joanne", and an empty filter keeps everyone.
            if (member.getUserName().toLowerCase().contains(filterText.toLowerCase()))
                membersCopy.add(member);
        }
        // String.compareTo is case-sensitive, so names starting with an uppercase letter sort
        // before lowercase ones.
        Collections.sort(membersCopy, (o1, o2) -> o1.getUserName().compareTo(o2.getUserName()));
        final UserCheckboxListAdapter adapter = new UserCheckboxListAdapter(membersCopy, context);
        membersListView.setAdapter(adapter);

        membersListView.setOnItemClickListener((adapterView, view, position, l) -> {
            // Position refers to the filtered, sorted copy, so the row is read from the adapter
            // rather than from recipients.
            GroupMember recipient = adapter.getItem(position);

            //Let the user pick a number when the contact has several
            if (!recipient.isSelected() && recipient.getPhoneNumbers().size() > 1) {

                int sdk = android.os.Build.VERSION.SDK_INT;
                AlertDialog.Builder builder;
                // Uses the Material light alert theme from API 21 on, and the default dialog theme
                // before that.
                if (sdk >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(context);
                }
                builder.setTitle(languageStringSQLManager.getLanguageString("v3_actions" ,  "select_number_title").getSelectedString());
                // The numbers are the sanitized strings built by the contacts load; setItems needs
                // them as a String array.
                Object[] numbers = recipient.getPhoneNumbers().toArray();
                String[] numbersString = new String[numbers.length];
                for (int i = 0; i < numbers.length; i++) {
                    numbersString[i] = (String) numbers[i];
                }
                builder.setItems(numbersString, (dialogInterface, i) -> {
                    // Choosing item i stores that number as the contact's phone number and then
                    // flips selection, which here always selects, since the dialog only opens for
                    // unselected contacts; dismissing the dialog changes nothing.
                    recipient.setPhoneNumber(recipient.getPhoneNumbers().get(i));
                    recipient.setSelected(!recipient.isSelected());
                    adapter.notifyDataSetChanged();
                }).show();

            } else {
                // A contact with one number, or one already selected, is toggled directly without
                // a dialog.
                recipient.setSelected(!recipient.isSelected());
                adapter.notifyDataSetChanged();
            }
        });

        // Three menu items: call, profile and cancel; cancel (index 2) has no case, so choosing it
        // just closes the menu.
        adapter.addOnDotsPressedListener((recipient, position) -> {
            int sdk = android.os.Build.VERSION.SDK_INT;

            AlertDialog.Builder builder;
            if (sdk >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(context);
            }
            builder.setItems(new CharSequence[]{
                            languageStringSQLManager.getLanguageString("v3_actions" ,  "btn_call").getSelectedString(),
                            languageStringSQLManager.getLanguageString("v3_actions" ,  "btn_usrdtls").getSelectedString(),
                            languageStringSQLManager.getLanguageString("v1_new_msg" ,  "btn_cancel").getSelectedString()},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case 0: {
                                    // Dials the contact's current phone number, which is the one
                                    // picked in the number dialog if one was shown.
                                    String uri = "tel:" + recipient.getPhoneNumber();
                                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                                    callIntent.setData(Uri.parse(uri));
                                    // Without CALL_PHONE this only asks for the permission and
                                    // returns without calling; the user has to choose call again
                                    // after granting it.
                                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(SelectUsersContactsFragment.this.getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 314);

                                        return;
                                    } else
                                        context.startActivity(callIntent);

                                    break;
                                }
                                case 1: {
                                    Intent intent = new Intent(context, ProfileActivity.class);
                                    // The whole GroupMember is passed under "user" for the profile
                                    // screen to read.
                                    intent.putExtra("user", recipient);
                                    startActivity(intent);
                                    break;
                                }

                            }
                        }
                    }).show();
        });
    }

    /**
     * Left empty: contact taps are not reported to the activity, and selections are read only
     * through getRecipients.
     */
    @Override
    public void setItemClickListener(EntityHandleListener<Object> listener) {

    }

    @Override
    public Fragment getFragment() {
        return this;
    }





    /**
     * Reads contacts off the main thread; onPostExecute then hands the result back on the main
     * thread.
     */
    private class GetAllContactsAsync extends AsyncTask<String, Integer, ArrayList<GroupMember>> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<GroupMember> doInBackground(String... strings) {
            // Relies on the context field set in onCreateView before the task was started.
            ContentResolver contentResolver = context.getContentResolver();
            String[] columns = {
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER
            };
            String[] rawContactProjection = {ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID};

            String[] projection={ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER};
            String[] projectionName = {
                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME
            };
            // For each contact with a phone number, two more queries run: one for its phone rows
            // and one for its name rows.
            Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, columns, null, null, null);
            ArrayList<GroupMember> contacts = new ArrayList<>();

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String contactID = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    // HAS_PHONE_NUMBER comes back as a string and is parsed; contacts with 0 are
                    // skipped without querying phones.
                    int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
                    if (hasPhoneNumber > 0) {
                        // The contact id is bound as a selection argument rather than joined into
                        // the query text.
                        Cursor phonesCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, "contact_id = ?", new String[]{contactID}, null);
                        if (phonesCursor.getCount() > 0) {

                            ArrayList<String> phoneRawNumbers = new ArrayList<>();
                            String first = "", mobile = "";

                            while (phonesCursor.moveToNext()) {

                                Integer contactType = phonesCursor.getInt(phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                String rawNumber = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                // Each row adds its own number, so the picker offers every number
                                // of the contact.
                                if (first.equals(""))
                                    first = rawNumber;

                                //Prefer the first mobile number over the first number found
                                if (contactType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE && mobile.equals("")) {
                                    mobile = rawNumber;
                                }
                                String bestNumber = (!mobile.equals("")) ? mobile : first;
                                // Keeps only digits and "+", e.g. "+1 (555) 010-20" becomes
                                // "+155501020"; de-duplicating after sanitizing makes "555-01" and
                                // "555 01" one entry.
                                String sanitizedNumber = rawNumber.replaceAll("[^0-9+]", "");

                                if (!phoneRawNumbers.contains(sanitizedNumber)) {
                                    phoneRawNumbers.add(sanitizedNumber);
                                }
                            }
                            phonesCursor.close();

                            // Selects only structured-name data rows that belong to this contact.
                            String selection = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?";
                            String[] selectionArgs = {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, contactID};
                            Cursor nameCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projectionName, selection, selectionArgs, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);

                            String givenName = "";
                            String familyName = "";
                            // A later row's non-null part overwrites the earlier value, while a
                            // null part keeps what was found before.
                            while (nameCursor.moveToNext()) {

                                String firstName = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                                String lastName = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));

                                if (firstName != null) {
                                    givenName = firstName;
                                }
                                if (lastName != null) {
                                    familyName = lastName;
                                }
                            }
                            nameCursor.close();

                            // A contact needs at least one number and a non-empty name; the parts
                            // are joined with a space, so a given name alone such as "Anna"
                            // becomes "Anna " with a trailing space.
                            if (!phoneRawNumbers.isEmpty() && !(givenName + familyName).isEmpty()) {
                                contacts.add(new GroupMember(givenName + " " + familyName, phoneRawNumbers, GroupMember.GroupType.Contact));
                            }
                        } else
                            phonesCursor.close();

                    }
                }
            }
            cursor.close();

            return contacts;
        }

        @Override
        protected void onPostExecute(ArrayList<GroupMember> groupMembers) {
            super.onPostExecute(groupMembers);
            // Replaces the empty list made at view creation; if several loads are running, the
            // last one to finish decides the list.
            recipients = groupMembers;
            populateMembersListView("");
        }
    }
}
