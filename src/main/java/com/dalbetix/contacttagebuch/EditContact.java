/*
 * Lets the user create or edit one contact entry and save it through the view model's database
 * handler. On creation, the intent's "newentry" flag picks the title, and the view model loads the
 * stored contact or starts a blank one. Each widget is filled from the view model's contactdata
 * and writes its changes straight back to it, so the view model holds the edit state across
 * recreation. Saving from the toolbar menu copies the person list and the picker date into
 * contactdata, then inserts or updates it and closes the screen. Up navigation closes the screen
 * and discards the edits.
 */
package com.dalbetix.contacttagebuch;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class EditContact extends AppCompatActivity
{
    /**
     * Obtained in onCreate from ViewModelProvider, so the same instance and its unsaved edits
     * survive activity recreation.
     */
    EditContactViewModel myViewModel=null;

    /**
     * Together with dateP, this is the only source for the contact's date string; updateDateTime
     * reads both.
     */
    TimePicker picker=null;
    DatePicker dateP=null;

    ArrayAdapter<String> m_autocomplete_adapter = null;
    /**
     * Shares the view model's m_persons list, so rows added to that list appear after
     * notifyDataSetChanged.
     */
    PersonAdapter personList = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_contact_menu, menu);
        return true;
    }

    /**
     * Builds m_datum from the two pickers with the deprecated Date constructor, which counts years
     * from 1900 and months from 0, like DatePicker. For example, 5 March 2021 at 14:30 gives
     * Date(121, 2, 5, 14, 30), which is then formatted with the handler's dateFormat.
     */
    void updateDateTime() {
        int day=dateP.getDayOfMonth();
        int month=dateP.getMonth();
        int year=dateP.getYear()-1900;

        int hour=picker.getCurrentHour();
        int min=picker.getCurrentMinute();

        Date dd=  new Date(year,month,day,hour,min);

        myViewModel.contactdata.m_datum = myViewModel.handler.dateFormat.format(dd);
        Log.v("Corona47", "Wrote new date: "+myViewModel.contactdata.m_datum);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_contact);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // hole Daten ob neuer Eintrag oder nicht
        Intent intent = getIntent();

        // A missing extra counts as a new entry; the view model reads the same extra with the same
        // default, so both agree on the mode.
        boolean newEntry = intent.getBooleanExtra("newentry", true);

        if (newEntry) {

            toolbar.setTitle("Kontakt/Ereignis erstellen");
            setTitle("Kontakt/Ereignis erstellen");

        }
        else
        {
            toolbar.setTitle("Kontakt/Ereignis bearbeiten");
            setTitle("Kontakt/Ereignis bearbeiten");
        }


        final EditContact self = this;


        m_autocomplete_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);

        // The listener only runs on a later menu click, so myViewModel, assigned further down in
        // onCreate, is set by then.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // The save item: it returns true after finishing so the click counts as consumed.
                if (item.getItemId() == R.id.datenschutz2) {
                    // hole alle Personen Daten aus dem Liste

                    myViewModel.contactdata.m_persons.clear();
                    // m_persons holds the edited rows, including empty ones added with the
                    // new-person button, and is copied into contactdata only at save time.
                    myViewModel.contactdata.m_persons.addAll(myViewModel.m_persons);

                    // Re-reads the pickers so the saved date reflects their current values even if
                    // no picker click listener fired.
                    updateDateTime();

                    if (newEntry) {
                        myViewModel.handler.insertContact(myViewModel.contactdata);
                        Toast.makeText(self, "Gespeichert", Toast.LENGTH_LONG).show();

                    } else {
                        myViewModel.handler.writeBackContact(myViewModel.contactdata);

                        Toast.makeText(self, "Gespeichert", Toast.LENGTH_SHORT).show();
                    }

                    self.finish();
                    return true;
                }

                if (item.getItemId()==android.R.id.home)

                {
                    Toast.makeText(self, "Änderungen verworfen", Toast.LENGTH_SHORT).show();
                    self.finish();
                }

                // Any other menu item is left unhandled, so the framework may process it.
                return false;
            }
        });


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(self, "Änderungen verworfen", Toast.LENGTH_SHORT).show();
                self.finish();
            }
        });


        // erstelle Activity

        FloatingActionButton savebutton = findViewById(R.id.fab);

        myViewModel =
                new ViewModelProvider(this).get(EditContactViewModel.class);

        // Must run before the PersonAdapter is built, because that call fills m_persons for an
        // existing contact or adds the first empty row for a new one.
        myViewModel.loadOrKeepData(getIntent());


        personList = new PersonAdapter(this, myViewModel.m_allpersonsindatabase, myViewModel.m_persons);

        // Every stored description, duplicates included, becomes an autocomplete suggestion for
        // the description field.
        ArrayList<ContactInstanced> allcontacts =myViewModel.handler.queryAllContacts();
        for ( int q=0; q < allcontacts.size(); ++q)
            m_autocomplete_adapter.add( allcontacts.get(q).m_desc);

        final AutoCompleteTextView descInput = findViewById(R.id.EventDesc);

        descInput.setAdapter(m_autocomplete_adapter);
        // The text is set before the watcher is attached, so filling the field does not trigger a
        // write back to the view model.
        descInput.setText( myViewModel.contactdata.m_desc);


        descInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Runs on every edit, so contactdata always holds the current text without any extra
            // step at save time.
            @Override
            public void afterTextChanged(Editable s) {
                // write to viewmodel
                myViewModel.contactdata.m_desc = descInput.getText().toString();
            }
        });


        final EditText freiTextInput = findViewById(R.id.freiText);
        freiTextInput.setText(myViewModel.contactdata.m_data);

        freiTextInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // write to viewmodel
                myViewModel.contactdata.m_data = freiTextInput.getText().toString();
            }
        });

        // 24-hour mode applies only to display; updateDateTime reads the same hour value either
        // way.
        picker=findViewById(R.id.timePicker1);
        picker.setIs24HourView(true);
        picker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateDateTime();
            }
        });

        dateP = findViewById(R.id.datePicker);
        dateP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                updateDateTime();
            }
        });

                // update time & date single

            if (myViewModel.contactdata.m_datum.equals("")) {
                updateDateTime();
            }
            else
            {
                String fulldate = myViewModel.contactdata.m_datum;

                Log.v("Corona47", "Reading new date: "+fulldate);

                try {

                    // Any parse failure below falls back to the picker values, which overwrites
                    // the unreadable stored date.
                    Date dd = myViewModel.handler.dateFormat.parse(fulldate);
                    if (dd != null) {
                        int year = dd.getYear() + 1900;
                        int month = dd.getMonth() + 1;
                        // Date.getDay returns the weekday, so this value is replaced by the day of
                        // month from the calendar below.
                        int day = dd.getDay();
                        GregorianCalendar gc = new GregorianCalendar();

                        gc.setTime(dd);

                        day = gc.get(Calendar.DAY_OF_MONTH);

                        picker.setCurrentHour(dd.getHours());
                        picker.setCurrentMinute(dd.getMinutes());

                        // The month was shifted to 1-based above and is shifted back here, because
                        // DatePicker expects 0-based months.
                        dateP.updateDate(year, (month - 1), day);

                        Log.v("Corona47", "Datum  read");
                    }
                    else
                    {
                        updateDateTime();
                    }

                } catch (ParseException e) {
                    Log.v("Corona47", "Datum Exception");
                    updateDateTime();
                    e.printStackTrace();
                }
            }





        final Switch distance150cm = findViewById(R.id.distance150);
        // These ints store 1 for checked and 0 otherwise.
        distance150cm.setChecked( myViewModel.contactdata.m_distance150cm == 1);
        updateDistance( distance150cm);

        // A Switch toggles before its click listener runs, so isChecked already gives the new
        // state.
        View.OnClickListener oclb_distance = new View.OnClickListener() {
            public void onClick(View v) {

                myViewModel.contactdata.m_distance150cm = (distance150cm.isChecked() ? 1 : 0);
                updateDistance( distance150cm);
            }
        };
        distance150cm.setOnClickListener(oclb_distance);


        final Switch luftung = findViewById(R.id.MitLuftung);
        luftung.setChecked(  myViewModel.contactdata.m_mitlufting == 1);
        updateLuftung( luftung);

        View.OnClickListener oclb_mitlufting = new View.OnClickListener() {
            public void onClick(View v) {

                myViewModel.contactdata.m_mitlufting = (luftung.isChecked() ? 1 : 0);

                updateLuftung( luftung);

            }
        };
        luftung.setOnClickListener(oclb_mitlufting);



        final Switch draussen = findViewById(R.id.outdoorswitch);
        draussen.setChecked( myViewModel.contactdata.m_outdoor == 1);
        updateDraussen( draussen);

        View.OnClickListener oclb_draussen = new View.OnClickListener() {
            public void onClick(View v) {

                myViewModel.contactdata.m_outdoor = draussen.isChecked() ? 1 : 0;
                updateDraussen( draussen);
            }
        };
        draussen.setOnClickListener( oclb_draussen);


        final Switch selfmask = findViewById(R.id.SelfMask);
        // m_withfacemask is a bit field: 1 is my own mask, 2 is the other person's mask, 4 is
        // under 15 minutes, 8 is other unknown persons and 16 is over 30 minutes. Each switch
        // reads and writes only its own bit.
        selfmask.setChecked(  (myViewModel.contactdata.m_withfacemask&1) == 1);
        updateSelfMask( selfmask);

        selfmask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if ( selfmask.isChecked() )
                    myViewModel.contactdata.m_withfacemask |= 1;
                else
                    myViewModel.contactdata.m_withfacemask &= ~1;

                updateSelfMask( selfmask);
            }
        });

        final Switch othermask = findViewById(R.id.OtherMask);
        othermask.setChecked( (myViewModel.contactdata.m_withfacemask&2) == 2);
        updateOtherMask( othermask);

        othermask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if ( othermask.isChecked() )
                    myViewModel.contactdata.m_withfacemask |= 2;
                else
                    myViewModel.contactdata.m_withfacemask &= ~2;

                updateOtherMask( othermask);
            }
        });

        // Both duration switches are fetched before either listener is attached, because each
        // listener must clear the other switch.
        final Switch dauermore30min = findViewById(R.id.morethan30min);
        final Switch dauerless15min = findViewById(R.id.lessthan15min);

        dauerless15min.setChecked( (myViewModel.contactdata.m_withfacemask&4) == 4);
        updateless15min(dauerless15min);

        dauerless15min.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Keeps the two durations mutually exclusive. For example, with value 17 (own mask
                // plus over 30 min), checking this switch gives 17|4 = 21, then 21&~16 = 5.
                if ( dauerless15min.isChecked() ) {
                    myViewModel.contactdata.m_withfacemask |= 4;

                    dauermore30min.setChecked(false);
                    myViewModel.contactdata.m_withfacemask &= ~16;
                }
                else
                    myViewModel.contactdata.m_withfacemask &= ~4;

                // Both labels are refreshed because the other switch may have just been unchecked
                // here.
                updatemore30min( dauermore30min);
                updateless15min( dauerless15min);
                
            }
        });

        dauermore30min.setChecked( (myViewModel.contactdata.m_withfacemask&16) == 16);
        updatemore30min(dauermore30min);
        dauermore30min.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This is the mirror of the under-15-minutes listener. Turning this on clears bit
                // 4 and unchecks that switch.
                if ( dauermore30min.isChecked() ) {
                    myViewModel.contactdata.m_withfacemask |= 16;

                    dauerless15min.setChecked(false);
                    myViewModel.contactdata.m_withfacemask &= ~4;
                }
                else
                    myViewModel.contactdata.m_withfacemask &= ~16;

                updatemore30min( dauermore30min);
                updateless15min( dauerless15min);

            }
        });


        final Switch otherPersons = findViewById(R.id.otherpersons);

        otherPersons.setChecked( (myViewModel.contactdata.m_withfacemask&8) == 8);
        updateOtherPersons(otherPersons);

        otherPersons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (otherPersons.isChecked())
                    myViewModel.contactdata.m_withfacemask |= 8;
                else
                    myViewModel.contactdata.m_withfacemask &= ~8;

                updateOtherPersons(otherPersons);
            }
        });

        ListView lv = findViewById( R.id.Persons);

        lv.setAdapter(personList);

        Button newPerson = findViewById(R.id.NewPersonButton);

        newPerson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Appends an empty person row to the shared list; it is stored only when the
                // contact is saved.
                myViewModel.m_persons.add(  new PersonInstanced() );
                personList.notifyDataSetChanged();
            }
        });



    }

    /**
     * Each update helper sets the switch label from its current checked state. Each is called once
     * after loading and again on every click, so the label always matches the stored value.
     */
    private void updateDistance( Switch distance150cm)
    {
        if ( distance150cm.isChecked() )
            distance150cm.setText("< 1,5m");
        else
            distance150cm.setText("> 1,5m");
    }

    private void updateLuftung( Switch available)
    {
        if ( available.isChecked() )
            available.setText("Mit Lüftung");
        else
            available.setText("Ohne Lüftung");
    }

    private void updateDraussen( Switch available)
    {
        if ( available.isChecked() )
            available.setText("Im Freien");
        else
            available.setText("Im Gebäude");
    }


    private void updateSelfMask( Switch available)
    {
        if ( available.isChecked() )
            available.setText("Mit Maske (Ich)");
        else
            available.setText("Ohne Maske (Ich)");
    }

    private void updateOtherMask( Switch available)
    {
        if ( available.isChecked() )
            available.setText("Mit Maske (Andere)");
        else
            available.setText("Ohne Maske (Andere)");
    }

    private void updatemore30min( Switch available)
    {
        if ( available.isChecked() )
            available.setText("länger als 30 min");
        else
            available.setText("kürzer als 30 min");
    }

    private void updateless15min( Switch available)
    {
        if ( available.isChecked() )
            available.setText("kürzer als 15 min");
        else
            available.setText("länger als 15 min");
    }

    private void updateOtherPersons( Switch available)
    {
        if ( available.isChecked() )
            available.setText("Weitere unbekannte Personen");
        else
            available.setText("Keine unbekannte Personen");
    }


}
