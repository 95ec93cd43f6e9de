/*
 * Lists the shared view model's m_allpersonToSend, each row with a send checkbox, the name and the
 * email, and shows a red placeholder when the email is empty. Selection is stored inversely as ids
 * in the view model's m_notselected, so every person starts checked, and each checkbox click adds
 * or removes that id directly. Because state is keyed by m_id, rows with equal ids share one
 * checked state.
 */
package com.dalbetix.contacttagebuch;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

public class PersonSendAdapter extends BaseAdapter {

    CreateNotificationEMail_ViewModel m_viewmodel;
    private LayoutInflater inflater;
    Context m_context = null;

    public PersonSendAdapter(final Context context, CreateNotificationEMail_ViewModel viewmodel) {
        inflater = LayoutInflater.from(context);
        this.m_viewmodel = viewmodel;
        m_context = context;
    }

    @Override
    public int getCount() {
        return m_viewmodel.m_allpersonToSend.size();
    }

    @Override
    public Object getItem(int i) {
        return m_viewmodel.m_allpersonToSend.get(i);
    }

    @Override
    public long getItemId(final int position) {
        // The row id is the person's m_id unchanged.
        return m_viewmodel.m_allpersonToSend.get(position).m_id;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewgroup) {
        // A new row is inflated on every call, so the red placeholder color never carries over to
        // a row that has an email.
        view = inflater.inflate(R.layout.eintrag_sendemail, null);
        final CheckBox sendcheckbox = view.findViewById(R.id.doSendMail);
        final TextView emaillabel = view.findViewById(R.id.EMailLabel);
        final TextView namelabel = view.findViewById(R.id.NameLabel);
        PersonInstanced personinstanced = m_viewmodel.m_allpersonToSend.get(position);

        // Checked exactly when the person's id is absent from m_notselected.
        sendcheckbox.setChecked(!this.m_viewmodel.m_notselected.contains(personinstanced.m_id));

        if (personinstanced.m_email.equals("")) {
            emaillabel.setText("<No E-Mail Available>");
            emaillabel.setTextColor(Color.RED);
        } else {
            emaillabel.setText(personinstanced.m_email);
        }

        namelabel.setText(personinstanced.m_name);
        sendcheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // isChecked already reflects the click, so checked means the id leaves the
                    // exclusion set.
                    if (sendcheckbox.isChecked()) {
                        m_viewmodel.m_notselected.remove(personinstanced.m_id);
                    } else {
                        m_viewmodel.m_notselected.add(personinstanced.m_id);
                    }
            }
        });

        return view;
    }



}
