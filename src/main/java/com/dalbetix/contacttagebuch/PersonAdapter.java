/*
 * Backs an editable list of the persons attached to one entry, where m_persons is the caller's
 * list and is changed in place and m_allpersons is the catalog used for suggestions and name
 * lookup. Each row holds a name field with autocompletion, an email field and a delete button
 * whose listeners write straight back into m_persons. A typed name that matches the catalog swaps
 * that catalog person into the row; otherwise a new person is renamed in place and a stored one is
 * replaced by a fresh PersonInstanced. Deleting keeps at least one row.
 */
package com.dalbetix.contacttagebuch;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

public class PersonAdapter extends BaseAdapter {

    /**
     * m_allpersons is the lookup catalog; m_persons is the list being edited.
     */
    private ArrayList<PersonInstanced>  m_allpersons = null;
    private ArrayList<PersonInstanced>  m_persons = null;

    private LayoutInflater inflater;
    private ArrayAdapter<String> m_autocomplete_adapter = null;
    Context m_context = null;

    public PersonAdapter(final Context context, ArrayList<PersonInstanced>  allpersons, ArrayList<PersonInstanced>  persons) {
        inflater = LayoutInflater.from(context);
        m_allpersons = allpersons;
        m_persons = persons;
        m_context = context;

        // Suggestions are the catalog names in list order, with duplicates added as they are.
        m_autocomplete_adapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line);
        for (int i = 0; i < m_allpersons.size();i++) {
            m_autocomplete_adapter.add(m_allpersons.get(i).m_name);
        }
    }

    /**
     * Linear scan with an exact, case-sensitive match; the first hit wins and null means none.
     */
    PersonInstanced getPersonByName(final String m_name) {
        for (int i = 0; i < m_allpersons.size();i++) {
            if (m_allpersons.get(i).m_name.equals(m_name)) return m_allpersons.get(i);
        }
        return null;
    }

    @Override

    public int getCount() {
        return m_persons.size();
    }

    @Override
    public Object getItem(int i) {
        return m_persons.get(i);
    }

    @Override
    public long getItemId(final int i) {
        long id = m_persons.get(i).m_id;
        // New persons all share m_id -1, so the identity hash gives each one its own id; two new
        // rows would otherwise both report -1.
        if (id < 0) {
            id = System.identityHashCode(m_persons.get(i));
        }
        return id;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewgroup) {
        // A new row is inflated on every call instead of reusing the given view, so each row
        // carries only its own listeners.
        view = inflater.inflate(R.layout.eintragperson, null);
        Button button = view.findViewById(R.id.deleteButton);
        final AutoCompleteTextView autoComplete = view.findViewById(R.id.autoCompleteTextView);
        // Text is set before the watchers are attached, so filling the row writes nothing back.
        autoComplete.setText(m_persons.get(position).m_name);
        final EditText email = view.findViewById(R.id.editTextTextEmailAddress);
        email.setText(m_persons.get(position).m_email);
        final PersonAdapter self = this;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // At least one row always remains; deleting the last one only shows a toast.
                if (m_persons.size() > 1) {
                    m_persons.remove(position);
                    self.notifyDataSetChanged();
                } else {
                    Toast.makeText(m_context,"Du kannst die letzte Person nicht löschen", Toast.LENGTH_LONG).show();
                }
            }
        });


        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // position is fixed when the row is built, so the bounds check covers rows removed
                // since then; emails are stored only for persons whose m_googleid is -1.
                if ((position < m_persons.size()) && (m_persons.get(position).m_googleid == -1)) {
                    m_persons.get(position).m_email = editable.toString();
                }
            }
        });

        autoComplete.setAdapter(m_autocomplete_adapter);
        autoComplete.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                PersonInstanced existing = getPersonByName(editable.toString());
                if (existing!=null)
                {
                    // A catalog match takes the slot and copies its email into the field.
                    m_persons.set(position, existing);
                    email.setText(existing.m_email);
                } else {
                    PersonInstanced person = m_persons.get(position);
                    // A new person (negative m_id) is renamed in place; a stored one is replaced
                    // by a new PersonInstanced holding the typed name and the current email, so
                    // the stored object keeps its name.
                    if (person.m_id < 0) {
                        person.m_name = editable.toString();
                    } else {
                        PersonInstanced newperson = new PersonInstanced();
                        newperson.m_name = editable.toString();
                        newperson.m_email = email.getText().toString();
                        m_persons.set(position, newperson);
                    }
                }
            }
        });

        return view;
    }

}
