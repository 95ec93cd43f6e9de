/*
 * Binds each person row of a cursor to a list item that shows the name with a contact count, two
 * editable fields (email and phone) and a delete button. Every edit is written straight back
 * through the handler and also cached per person id. Because CursorAdapter recycles item views,
 * each field's TextWatcher is recorded in registeredListeners and detached before the view is
 * bound again. Delete opens AskForDeletion for a result, passing the person id along.
 */
package com.dalbetix.contacttagebuch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

public class AllPersonAdapter extends CursorAdapter {

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    CoronaOpenHandler handler = null;
    /**
     * Maps each EditText to the TextWatcher currently attached to it, so a later bind of the same
     * recycled view can find and remove that watcher.
     */
    HashMap<View,Object> registeredListeners = new HashMap<>();
    /**
     * Last email typed per person id; bindView prefers it over the cursor value, so a recycled row
     * shows the edit even if the cursor was not requeried.
     */
    HashMap<Integer, String> overwroteEMail = new HashMap<>();
    HashMap<Integer, String> overwroteHandy = new HashMap<>();

    private LayoutInflater inflater;
    Activity ownerActivity;

    /**
     * The cursor starts as null, so the list stays empty until a cursor is supplied, for example
     * by updateList.
     */
    public AllPersonAdapter(Context context, CoronaOpenHandler handler, final Activity ownerActivity) {
        super(context, null, 0);
        this.handler = handler;
        this.ownerActivity = ownerActivity;
        inflater = LayoutInflater.from(context);
    };

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.eintrag_person_all, null);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        int nameSpalte = cursor.getColumnIndex("Name");
        int emailSpalte = cursor.getColumnIndex("EMail");
        int handySpalte = cursor.getColumnIndex("Handy");
        int idSpalte = cursor.getColumnIndex("_id");

        final TextView descField = view.findViewById(R.id.Beschreibung);
        final int personid = cursor.getInt(idSpalte);
        String name = cursor.getString(nameSpalte);
        // One handler query per bound row; only the array length is shown.
        int[] myContacts = handler.getContactsOfPerson(personid);

        descField.setText(name + " / Kontakte: " + myContacts.length);

        EditText emailTxt = view.findViewById(R.id.EMailEdit);
        // Detach the old watcher before setText, because it still holds the previous row's
        // personid; setText would otherwise fire it and save this person's email onto that other
        // person.
        if(registeredListeners.containsKey(emailTxt)) {
            emailTxt.removeTextChangedListener((TextWatcher) registeredListeners.get(emailTxt));
            registeredListeners.remove(emailTxt);
        }

        // A cached edit wins over the cursor's EMail column.
        if(overwroteEMail.containsKey(personid)) {
            emailTxt.setText(overwroteEMail.get(personid));
        } else {
            emailTxt.setText(cursor.getString(emailSpalte));
        }

        TextWatcher emailWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable eingabe) {
                // The remove and put leave exactly one entry holding the latest text.
                if(overwroteEMail.containsKey(personid)) {
                    overwroteEMail.remove(personid);
                }
                overwroteEMail.put(personid, eingabe.toString());

                // Each change reloads the person, replaces only m_email and writes the whole
                // record back, so every typed character causes one write.
                PersonInstanced person = handler.getPersonById(personid);

                person.m_email = eingabe.toString();
                handler.writeBackPerson(person);

                Log.v("DalbeTix", "Email Text changed to: " + eingabe.toString() + " from  personid "  + personid);
            }
        };
        // The watcher is attached only after setText, so filling the field during binding saves
        // nothing.
        registeredListeners.put(emailTxt, emailWatcher);
        emailTxt.addTextChangedListener(emailWatcher);


        // The phone field follows the same detach, fill and reattach order as the email field.
        EditText handyTxt = view.findViewById(R.id.TelefonEdit);
        if(registeredListeners.containsKey(handyTxt)) {
            handyTxt.removeTextChangedListener((TextWatcher) registeredListeners.get(handyTxt));
            registeredListeners.remove(handyTxt);
        }

        if(overwroteHandy.containsKey(personid)) {
            handyTxt.setText(overwroteHandy.get(personid));
        } else {
            handyTxt.setText(cursor.getString(handySpalte));
        }

        TextWatcher handyWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable eingabe) {
                if(overwroteHandy.containsKey(personid)) {
                    overwroteHandy.remove(personid);
                }
                overwroteHandy.put(personid, eingabe.toString());

                PersonInstanced person = handler.getPersonById(personid);

                person.m_handy = eingabe.toString();
                handler.writeBackPerson(person);

                Log.v("DalbeTix", "Handy Text changed to: " + eingabe.toString() + " from  personid "  + personid);
            }
        };
        registeredListeners.put(handyTxt, handyWatcher);
        handyTxt.addTextChangedListener(handyWatcher);

        Button deleteBtn = view.findViewById(R.id.deleteBtn);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mIntent = new Intent(ownerActivity, AskForDeletion.class);
                // The id goes in as a long extra, and AskForDeletion returns its starting Intent,
                // so the id comes back with request code 1004.
                mIntent.putExtra("personid", (long)personid);
                ownerActivity.startActivityForResult(mIntent, 1004);
            }
        });
    }

    private void updateList() {
        // changeCursor closes the previous cursor and rebinds the rows from a fresh query.
        this.changeCursor(handler.queryPersons());
    }

}
