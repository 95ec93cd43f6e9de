/*
 * Checks the rules the screens rest on, mostly by calling the handler directly around a fixed
 * check date and millisecond offsets from it. Otherwise it opens a single screen with a hand-built
 * intent. getPersonsToSend returns a pair of the persons to notify and the contacts they came
 * from. names reduces that pair to person names in returned order, so assertions pin both
 * membership and order.
 */
package com.dalbetix.contacttagebuch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The rules that the app's screens rest on. */
public class RulesTest extends AppTestBase {
    static final long SECOND = 1000L;

    /**
     * Noon keeps whole-day offsets away from midnight, so the dates used below land on known days.
     */
    Date checkDate() throws Exception {
        return handler.dateFormat.parse("2026-12-10 12:00:00");
    }

    /**
     * Formats with the handler's own dateFormat, the format entries are stored in, so a one-second
     * offset survives into the stored text.
     */
    String at(Date date, long offset) {
        return handler.dateFormat.format(new Date(date.getTime() + offset));
    }

    static List<String> names(Pair<ArrayList<PersonInstanced>, ArrayList<ContactInstanced>> found) {
        List<String> names = new ArrayList<>();
        for (PersonInstanced person : found.first) names.add(person.m_name);
        return names;
    }

    @Test
    public void personsToSendLieInTheOpenWindowFromTwoDaysBeforeToTenDaysAfterOnceEach() throws Exception {
        Date check = checkDate();
        PersonInstanced eva = person("Eva", "");
        // Window ends for a check date of 10 December at noon: exactly two days before is excluded
        // and one second later included. One second before ten days after is included, and exactly
        // ten days after is excluded.
        entry("Zu früh", at(check, -2 * DAY), 0, person("Anna", ""));
        entry("Erster", at(check, -2 * DAY + SECOND), 0, person("Bernd", ""), eva);
        entry("Letzter", at(check, 10 * DAY - SECOND), 0, person("Carl", ""), eva);
        entry("Zu spät", at(check, 10 * DAY), 0, person("Dora", ""));

        Pair<ArrayList<PersonInstanced>, ArrayList<ContactInstanced>> found =
                handler.getPersonsToSend(check, check, true, true, false, false);

        // Eva sits in both kept entries yet appears once, at her first place; the two kept entries
        // make the contact count.
        assertEquals(Arrays.asList("Bernd", "Eva", "Carl"), names(found));
        assertEquals(2, found.second.size());
    }

    @Test
    public void symptomDateCountsOnlyWithSymptomsAndWhenEarlierThanTheTestDate() throws Exception {
        Date symptoms = checkDate();
        // Symptoms fall on 10 December and the test on 30 December; each entry lies a day after
        // one of them.
        Date test = new Date(symptoms.getTime() + 20 * DAY);
        entry("Nach Symptomen", at(symptoms, DAY), 0, person("Anna", ""));
        entry("Nach Test", at(test, DAY), 0, person("Bernd", ""));

        // With the third argument true the symptom date counts: Anna on the 11th is in the window,
        // while Bernd on the 31st is 21 days after it.
        assertEquals(Arrays.asList("Anna"), names(handler.getPersonsToSend(symptoms, test, true, true, false, false)));
        // With it false the test date counts: Bernd is a day after it, and Anna is 19 days before,
        // beyond the two-day lead.
        assertEquals(Arrays.asList("Bernd"), names(handler.getPersonsToSend(symptoms, test, false, true, false, false)));
        // Symptoms after the test: the test date counts.
        assertEquals(Arrays.asList("Anna"), names(handler.getPersonsToSend(test, symptoms, true, true, false, false)));
    }

    void flagged(String name, int distance, int flags, int outdoor, int ventilated) throws Exception {
        ContactInstanced contact = new ContactInstanced();
        // Every flagged entry lies a day after the check date, inside the window, so only the
        // filter decides.
        contact.m_datum = at(checkDate(), DAY);
        contact.m_desc = name;
        contact.m_distance150cm = distance;
        contact.m_withfacemask = flags;
        contact.m_outdoor = outdoor;
        contact.m_mitlufting = ventilated;
        contact.m_persons.add(person(name, ""));
        handler.insertContact(contact);
    }

    @Test
    public void filterKeepsCloseContactsAndLongOnesIndoorsWithoutVentilation() throws Exception {
        flagged("Nah", 1, 0, 0, 0);
        flagged("Fern", 0, 0, 0, 0);
        flagged("Lang drinnen", 0, 16, 0, 0);
        flagged("Lang draussen", 0, 16, 1, 0);
        flagged("Lang gelüftet", 0, 16, 0, 1);
        flagged("Nah kurz", 1, 4, 0, 0);
        flagged("Nah beide Masken", 1, 3, 0, 0);
        flagged("Nah eine Maske", 1, 1, 0, 0);
        Date check = checkDate();

        // The last argument turns on the filter. Kept are Nah, close with no flags; Lang drinnen,
        // bit 16 indoors and unventilated; and Nah eine Maske, bit 1 only. Dropped are distant
        // Fern, the long ones outdoors or ventilated, Nah kurz with bit 4, and Nah beide Masken
        // with 3, bits 1 and 2.
        assertEquals(Arrays.asList("Nah", "Lang drinnen", "Nah eine Maske"),
                names(handler.getPersonsToSend(check, check, true, true, false, true)));
        assertEquals(8, handler.getPersonsToSend(check, check, true, true, false, false).first.size());
    }

    @Test
    public void clearEmptyPersonsRemovesConsecutiveEmptyNames() {
        ContactInstanced contact = new ContactInstanced();
        // Two adjacent empty names: removing the first shifts the second into its index, and both
        // must still go.
        contact.m_persons.addAll(Arrays.asList(person("Anna", ""), person("", ""), person("", ""), person("Bernd", "")));
        handler.clearEmptyPersons(contact);

        assertEquals(2, contact.m_persons.size());
        assertEquals("Bernd", contact.m_persons.get(1).m_name);
    }

    @Test
    public void personLookupLeavesNoCursorOpen() {
        entry("Kino", datum(DAY), 0, person("Anna", ""));
        // Only close-guard reports raised from here on count, and none may have an SQLiteCursor in
        // its stack.
        ShadowCloseGuard.reset();
        assertEquals("Anna", handler.getPersonById(1).m_name);
        for (Throwable open : ShadowCloseGuard.getErrors())
            for (StackTraceElement frame : open.getStackTrace())
                assertFalse(frame.getClassName().equals("android.database.sqlite.SQLiteCursor"));
    }

    @Test
    public void deleteContactsOlderThanKeepsTheCutoffItselfAndDropsLinks() throws Exception {
        Date cutoff = checkDate();
        entry("Davor", at(cutoff, -SECOND), 0, person("Anna", ""));
        entry("Genau", at(cutoff, 0), 0, person("Bernd", ""));
        // The entry exactly at the cutoff stays and the one a second earlier goes, together with
        // Anna's link rows.
        handler.deleteContactsOlderThan(cutoff);

        assertEquals(1, handler.queryAllContacts().size());
        assertEquals("Genau", handler.queryAllContacts().get(0).m_desc);
        assertEquals(0, handler.getContactsOfPerson(1).length);
    }

    @Test
    public void listShowsADayHeaderOnlyWhenTheDayChangesAndCountsPersons() {
        // Both entries fall on 8 December: Abend, the newer, comes first, and neither row gets a
        // header since the day never changes. The counts show plural 0 Personen and singular 1
        // Person.
        entry("Abend", "2026-12-08 19:00:00", 0);
        entry("Morgen", "2026-12-08 08:00:00", 0, person("Anna", ""));

        assertEquals(Arrays.asList("Abend", "0 Personen, Datum:  Dienstag 8.12.2026", "Morgen",
                "1 Person, Datum:  Dienstag 8.12.2026"),
                rows(main().getListView(), R.id.nextElement, R.id.Beschreibung, R.id.Desc));
    }

    /**
     * Builds the intent for a blank entry directly: newentry true and contactid -1.
     */
    EditContact newEntry() {
        Intent intent = new Intent(app, EditContact.class).putExtra("newentry", true).putExtra("contactid", -1L);
        return Robolectric.buildActivity(EditContact.class, intent).setup().get();
    }

    @Test
    public void durationSwitchesClearEachOthersBit() {
        EditContact edit = newEntry();
        Switch shortOne = edit.findViewById(R.id.lessthan15min);
        Switch longOne = edit.findViewById(R.id.morethan30min);

        shortOne.performClick();
        // Each duration switch owns one bit, the short one 4 and the long one 16; turning one on
        // clears the other's bit and unchecks it.
        assertEquals(4, edit.myViewModel.contactdata.m_withfacemask);
        longOne.performClick();
        assertEquals(16, edit.myViewModel.contactdata.m_withfacemask);
        assertFalse(shortOne.isChecked());
        assertEquals("länger als 15 min", shortOne.getText().toString());
        assertEquals("länger als 30 min", longOne.getText().toString());
        shortOne.performClick();
        assertEquals(4, edit.myViewModel.contactdata.m_withfacemask);
        assertFalse(longOne.isChecked());
    }

    @Test
    public void lastPersonRowStaysAndBackDiscardsTheEntry() {
        EditContact edit = newEntry();
        ListView persons = edit.findViewById(R.id.Persons);
        // Deleting the only person row is refused with a toast; once a second row exists, one can
        // go, leaving one.
        persons.getChildAt(0).findViewById(R.id.deleteButton).performClick();
        assertEquals("Du kannst die letzte Person nicht löschen", ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.NewPersonButton).performClick();
        idle();
        persons.getChildAt(0).findViewById(R.id.deleteButton).performClick();
        assertEquals(1, persons.getAdapter().getCount());

        ((EditText) edit.findViewById(R.id.freiText)).setText("Halle");
        // The toolbar's navigation button has no id, so it is found as the toolbar's ImageButton
        // child; pressing it discards the typed entry, and nothing is stored.
        ViewGroup toolbar = edit.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(edit.isFinishing());
        assertEquals(0, handler.queryAllContacts().size());
    }

    @Test
    public void recycledPersonRowDoesNotWriteIntoThePreviousPerson() {
        entry("Kino", datum(DAY), 0, person("Anna", "anna@example.org"), person("Bernd", "bernd@example.org"));
        PersonListAll all = Robolectric.buildActivity(PersonListAll.class).setup().get();
        ListView list = all.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // The row is first bound to Anna, then recycled for Bernd; typing into it afterwards must
        // change Bernd, person 2, and leave Anna untouched.
        View row = adapter.getView(0, null, list);
        adapter.getView(1, row, list);

        assertEquals("anna@example.org", handler.getPersonById(1).m_email);
        ((EditText) row.findViewById(R.id.EMailEdit)).setText("b@example.org");
        assertEquals("anna@example.org", handler.getPersonById(1).m_email);
        assertEquals("b@example.org", handler.getPersonById(2).m_email);
    }

    @Test
    public void reportTextFollowsTheBoxesAndSaysKeineWithoutUnknownPersons() {
        PersonInstanced anna = person("Anna", "anna@example.org");
        anna.m_handy = "0171";
        entry("Kino", datum(DAY), 0, anna);
        // Operation 2 opens the contact list report directly. Kino has flags 0, so the
        // unknown-persons section reads Keine.
        Intent intent = new Intent(app, CreateNotificationEMail.class).putExtra("operation", 2);
        CreateNotificationEMail list = Robolectric.buildActivity(CreateNotificationEMail.class, intent).setup().get();

        list.findViewById(R.id.SendContactList).performClick();
        String plain = chosen(list).getStringExtra(Intent.EXTRA_TEXT);
        // Without the address or phone boxes the person line is the name alone; AddPhoneNumber
        // then appends the number, giving Anna, 0171.
        assertTrue(plain, plain.contains("Personen: \n\nAnna\n\n"));
        assertTrue(plain, plain.contains("anwesend: \n\nKeine\n"));
        list.findViewById(R.id.AddPhoneNumber).performClick();
        list.findViewById(R.id.SendContactList).performClick();
        String withPhone = chosen(list).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(withPhone, withPhone.contains("Personen: \n\nAnna, 0171\n\n"));
    }
}
