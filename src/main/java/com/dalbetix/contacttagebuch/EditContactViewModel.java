/*
 * Holds the edit screen's state so it survives activity recreation: a database handler, the
 * contact being edited, its editable person list and every stored person. loadOrKeepData fills
 * this state only on its first call, so later calls after recreation keep the user's unsaved
 * edits.
 */
package com.dalbetix.contacttagebuch;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import java.util.ArrayList;


public class EditContactViewModel extends AndroidViewModel
{



    public CoronaOpenHandler handler;
    ContactInstanced contactdata = new ContactInstanced();

    ArrayList<PersonInstanced> m_persons = new ArrayList<>();

    boolean firstCall= true;

    /**
     * Queried once, in the constructor; persons stored later while this view model lives are not
     * included.
     */
    ArrayList<PersonInstanced> m_allpersonsindatabase = null;



    public EditContactViewModel(@NonNull Application application) {
        super(application);

        handler = new CoronaOpenHandler(application);

        m_allpersonsindatabase = handler.queryAllPersons();
    }

    public void loadOrKeepData(Intent intent)
    {
        // Later calls return at once, so recreating the activity does not reload and overwrite
        // edits made so far.
        if ( !firstCall)
            return;

        boolean newEntry = intent.getBooleanExtra( "newentry", true);
        // The -1 default is narrowed to int and passed to getContactById unchanged when no id was
        // sent.
        long contactid= intent.getLongExtra("contactid", -1);

        if (!newEntry)
        {
            Log.v( "Corona47", "Edit 2 Contact with id "+contactid);

            contactdata = handler.getContactById((int) contactid);

            // clear all persons
            m_persons.clear();
            m_persons.addAll(contactdata.m_persons);
        }
        else
        {
            // A new entry starts with one empty person row so the list is never blank on first
            // display.
            m_persons.add(new PersonInstanced());
        }

        firstCall=false;
    }

    void doAction()
    {

    }
}
