/*
 * Binds contact rows from a cursor into list items. Each item shows the description, the person
 * count in singular or plural, " + Weitere" when bit 8 of the MitMundschutz column is set, and the
 * date as a German weekday with d.M.yyyy. It also shows a day header when a row's calendar date
 * differs from the previous row's. To find that out it moves the cursor back one row, compares the
 * dates and moves forward again.
 */
package com.dalbetix.contacttagebuch;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CoronaAdapter extends CursorAdapter {

    DateFormat germanDateFormat = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Datum values must match this pattern; if parsing fails, dtValue stays null and both date
     * texts remain empty.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private LayoutInflater inflater;

    public CoronaAdapter(Context context) {
        super(context, null, 0);
        inflater = LayoutInflater.from(context);
    };


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.eintrag, null);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        int beschreibungSpalte = cursor.getColumnIndex("Beschreibung");
        int personAnzahlSpalte = cursor.getColumnIndex("Personenanzahl");
        int datumSpalte = cursor.getColumnIndex("Datum");
        int mundschutzSpalte = cursor.getColumnIndex("MitMundschutz");

        // The column is read as a bit field; only the bit with value 8 is tested here.
        int datenFlagsValue = cursor.getInt(mundschutzSpalte);

        TextView textView = view.findViewById(R.id.Beschreibung);
        String description = cursor.getString(beschreibungSpalte);
        textView.setText(description);

        final TextView descField = view.findViewById(R.id.Desc);
        Date dtValue = null;

        String mundschutzTxt = "";
        if((datenFlagsValue & 8) != 0) {
            mundschutzTxt = " + Weitere";
        }
        String weekdayStr = "";
        String datumstext = "";
        String naechsterTagText = "";
        try {
            dtValue = dateFormat.parse(cursor.getString(datumSpalte));

            Calendar cal = new GregorianCalendar();
            cal.setTime(dtValue);
            int mydate = cal.get(Calendar.DAY_OF_MONTH);
            // getDay counts from 0 for Sunday. For example, "2021-03-05 14:00:00" is a Friday, day
            // 5, month index 2 and year 121, which gives " Freitag 5.3.2021".
            switch (dtValue.getDay()) {
                case 0: weekdayStr = " Sonntag";
                    break;
                case 1: weekdayStr = " Montag";
                    break;
                case 2: weekdayStr = " Dienstag";
                    break;
                case 3: weekdayStr = " Mittwoch";
                    break;
                case 4: weekdayStr = " Donnerstag";
                    break;
                case 5: weekdayStr = " Freitag";
                    break;
                case 6: weekdayStr = " Samstag";
                    break;
            }
            // getMonth is zero-based and getYear counts from 1900, hence the +1 and +1900 before
            // building the text.
            datumstext = ", Datum: " + weekdayStr + " " + mydate + "." + (dtValue.getMonth() + 1) + "." + (dtValue.getYear() + 1900);
            naechsterTagText = weekdayStr + " " + mydate + "." + (dtValue.getMonth() + 1) + "." + (dtValue.getYear() + 1900);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Prüfen ob dieser Eintrag einen neuen Tag gegenüber dem vorherigen beginnt
        boolean showNextElement = true;
        // No header is shown for the first row or for a row whose date did not parse.
        if(!cursor.isFirst()) {
            if(dtValue != null) {
                // The cursor must return to this row through moveToNext before the person count is
                // read, or the count would come from the previous row.
                cursor.moveToPrevious();
                try {
                    Date previousDay = dateFormat.parse(cursor.getString(datumSpalte));
                    GregorianCalendar myCalendar = new GregorianCalendar();
                    myCalendar.setTime(dtValue);
                    int mydate = myCalendar.get(Calendar.DAY_OF_MONTH);
                    GregorianCalendar previousCalendar = new GregorianCalendar();
                    previousCalendar.setTime(previousDay);
                    int previousDate = previousCalendar.get(Calendar.DAY_OF_MONTH);
                    // Only day, month and year are compared, so 5.3.2021 10:00 followed by
                    // 5.3.2021 18:00 hides the header.
                    if(previousDate == mydate
                    && previousDay.getMonth() == dtValue.getMonth()
                            && previousDay.getYear() == dtValue.getYear()) {
                        showNextElement = false;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    // If the previous row's date does not parse, no header is shown.
                    showNextElement = false;
                }
                cursor.moveToNext();
            } else {
                showNextElement = false;
            }
        } else {
            showNextElement = false;
        }

        TextView nextView = view.findViewById(R.id.nextElement);
        if(!showNextElement) {
            nextView.setVisibility(View.GONE);
        } else {
            nextView.setVisibility(View.VISIBLE);
        }
        // The text is set even when the header is hidden.
        nextView.setText(naechsterTagText);

        int anzahlValue = cursor.getInt(personAnzahlSpalte);
        // Only exactly 1 takes the singular; 0 gives "0 Personen".
        if(anzahlValue != 1) {
            descField.setText(Integer.toString(anzahlValue) + " Personen" + mundschutzTxt + datumstext);
        } else {
            descField.setText(Integer.toString(anzahlValue) + " Person" + mundschutzTxt + datumstext);
        }
    }

}
