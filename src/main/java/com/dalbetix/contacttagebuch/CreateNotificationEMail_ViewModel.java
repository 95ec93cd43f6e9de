/*
 * Keeps the screen's dates, switch states, deselected person ids and query results across activity
 * recreation, and refreshes the results through CoronaOpenHandler.
 */
package com.dalbetix.contacttagebuch;

import android.app.Application;
import android.content.Intent;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

public class CreateNotificationEMail_ViewModel extends AndroidViewModel {
    /**
     * Cleared after the first loadOrKeepData, so later calls keep the existing state.
     */
    boolean firstCall = true;
    ArrayList<PersonInstanced> m_allpersonToSend = null;
    ArrayList<ContactInstanced> m_allcontacts = null;
    /**
     * Ids of persons the user excluded, which the send code skips; updateData does not clear it,
     * so these choices survive a new query.
     */
    HashSet<Long> m_notselected = new HashSet<Long>();
    /**
     * Both dates start as the current time.
     */
    Date m_symptomdatum = new Date();
    Date m_testdate = new Date();

    boolean m_mitsymptome = true;
    boolean m_pcr = true;
    boolean m_antigen = false;
    boolean m_filterContacts = false;

    public CoronaOpenHandler handler;

    public CreateNotificationEMail_ViewModel(@NonNull Application application) {
        super(application);
        handler = new CoronaOpenHandler(application);
        m_allpersonToSend = new ArrayList<>();
        m_allcontacts = new ArrayList<>();
    }

    public void updateData()
    {
        Pair<ArrayList<PersonInstanced>, ArrayList<ContactInstanced>> result = handler.getPersonsToSend(m_symptomdatum,
                m_testdate, m_mitsymptome,m_pcr,m_antigen, m_filterContacts);
        // The lists are refilled in place rather than replaced, so every holder of these list
        // objects sees the new results.
        m_allpersonToSend.clear();
        m_allcontacts.clear();
        m_allpersonToSend.addAll(result.first);
        m_allcontacts.addAll(result.second);
    }

    public void loadOrKeepData(Intent fromCaller)
    {
        // Only the first call on this view model does anything: it fills the lists from the
        // defaults above, which the pickers and switches then show.
        if (firstCall==false)
            return;
        updateData();
        firstCall = false;
    }
    void doAction()
    {
    }
}
