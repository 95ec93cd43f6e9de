/*
 * Drives each feature through Robolectric the way a user would, starting from MainActivity. Each
 * test seeds data through the inherited handler, then presses menu items, context menu entries and
 * buttons. It follows each started activity with the intent that started it, and hands results
 * back where the starting screen must react. Outcomes are checked in the database through the same
 * handler and in what the user sees: visible rows, started intents, toasts and the text of a
 * generated PDF.
 */
package com.dalbetix.contacttagebuch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TimePicker;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One test for each thing the app does, started from MainActivity as a user starts it. */
public class JobsTest extends AppTestBase {

    @Test
    public void listsEntriesNewestFirstWithDayHeaders() {
        // Flags value 8 on Kino is what makes its summary read "+ Weitere" below; the two dates
        // fall on a Monday and the following Tuesday.
        entry("Kino", "2026-12-07 18:30:00", 8, person("Anna", ""), person("Bernd", ""));
        entry("Arbeit", "2026-12-08 09:00:00", 0, person("Carl", ""));

        // For each list row, rows gathers the visible texts of the day header, the title and the
        // summary. A row without a header yields only two strings, so the header string marks
        // where Kino's day starts.
        List<String> shown = rows(main().getListView(), R.id.nextElement, R.id.Beschreibung, R.id.Desc);

        // Newest first: Arbeit on the 8th opens the list with no header, and Kino gets the Montag
        // header because its day differs from the row above.
        assertEquals(Arrays.asList("Arbeit", "1 Person, Datum:  Dienstag 8.12.2026",
                " Montag 7.12.2026", "Kino", "2 Personen + Weitere, Datum:  Montag 7.12.2026"), shown);
    }

    @Test
    public void newEntryFromTheFabIsSavedWithItsPersons() {
        // This seeded entry takes contact id 1 and Anna takes person id 1, so the entry created
        // below becomes contact 2.
        entry("Kino", "2026-12-07 18:30:00", 0, person("Anna", "anna@example.org"));
        MainActivity main = main();
        main.findViewById(R.id.fab).performClick();
        EditContact edit = follow(main, EditContact.class);

        ((AutoCompleteTextView) edit.findViewById(R.id.EventDesc)).setText("Sport");
        ((EditText) edit.findViewById(R.id.freiText)).setText("Halle");
        ((DatePicker) edit.findViewById(R.id.datePicker)).updateDate(2026, 11, 9);
        ((TimePicker) edit.findViewById(R.id.timePicker1)).setHour(20);
        ((TimePicker) edit.findViewById(R.id.timePicker1)).setMinute(15);
        Switch selfMask = edit.findViewById(R.id.SelfMask);
        // Clicking the self-mask switch sets bit 1 of m_withfacemask, asserted as 1 below, and
        // relabels the switch.
        selfMask.performClick();
        assertEquals("Mit Maske (Ich)", selfMask.getText().toString());
        ListView persons = edit.findViewById(R.id.Persons);
        ((EditText) persons.getChildAt(0).findViewById(R.id.autoCompleteTextView)).setText("Anna");
        edit.findViewById(R.id.NewPersonButton).performClick();
        // The new person row is only laid out after the looper runs, so getChildAt(1) needs this
        // idle first.
        idle();
        View second = persons.getChildAt(1);
        ((EditText) second.findViewById(R.id.autoCompleteTextView)).setText("Dora");
        ((EditText) second.findViewById(R.id.editTextTextEmailAddress)).setText("dora@example.org");
        // In the edit screen the datenschutz2 menu item saves the entry and finishes, as the next
        // assertion checks.
        menu(edit, R.id.datenschutz2);
        assertTrue(edit.isFinishing());
        // Handing the result back lets main react to the finished edit; the last assertion then
        // expects Sport, dated the 9th, at the top.
        back(main, edit);

        ContactInstanced saved = handler.getContactById(2);
        assertEquals("Sport", saved.m_desc);
        assertEquals("Halle", saved.m_data);
        assertEquals("2026-12-09 20:15:00", saved.m_datum);
        assertEquals(1, saved.m_withfacemask);
        assertEquals(1, saved.m_persons.get(0).m_id);
        assertEquals("dora@example.org", saved.m_persons.get(1).m_email);
        assertEquals(2, handler.queryAllPersons().size());
        assertEquals("Sport", rows(main.getListView(), R.id.Beschreibung).get(0));
    }

    @Test
    public void editEntryFromTheContextMenuWritesItBack() {
        entry("Kino", "2026-12-07 18:30:00", 0, person("Anna", "anna@example.org"));
        MainActivity main = main();
        contextMenu(main, 0, 0);
        EditContact edit = follow(main, EditContact.class);

        AutoCompleteTextView desc = edit.findViewById(R.id.EventDesc);
        assertEquals("Kino", desc.getText().toString());
        // The pickers are filled from the stored datum, which is why the date saved below is still
        // 18:30 on the 7th.
        assertEquals(7, ((DatePicker) edit.findViewById(R.id.datePicker)).getDayOfMonth());
        desc.setText("Theater");
        ListView persons = edit.findViewById(R.id.Persons);
        ((EditText) persons.getChildAt(0).findViewById(R.id.autoCompleteTextView)).setText("Anne");
        menu(edit, R.id.datenschutz2);

        // The save is checked straight in the database, so no result is handed back to main here.
        ContactInstanced saved = handler.getContactById(1);
        assertEquals("Theater", saved.m_desc);
        assertEquals("2026-12-07 18:30:00", saved.m_datum);
        // The stored person keeps her name; the entry now names a new person.
        assertEquals("Anne", saved.m_persons.get(0).m_name);
        assertEquals("Anna", handler.getPersonById(1).m_name);
    }

    @Test
    public void deleteEntryFromTheContextMenuKeepsItsPersons() {
        entry("Kino", datum(DAY), 0, person("Anna", ""));
        MainActivity main = main();
        contextMenu(main, 0, 1);

        // The adapter is empty at once, without reopening main.
        assertEquals(0, main.getListView().getAdapter().getCount());
        // The entry's links to Anna, person 1, are gone while Anna herself stays stored.
        assertEquals(0, handler.getContactsOfPerson(1).length);
        assertEquals(1, handler.queryAllPersons().size());
    }

    @Test
    public void deletesOnlyEntriesOlderThanFourteenDays() {
        // Ages are measured back from now, 15 and 13 days, so the fourteen-day cutoff falls
        // between them; RulesTest pins the exact boundary of deleteContactsOlderThan.
        entry("Alt", datum(15 * DAY), 0, person("Anna", ""));
        entry("Neu", datum(13 * DAY), 0, person("Bernd", ""));
        MainActivity main = main();
        menu(main, R.id.DeleteOlderContacts);

        assertEquals(Arrays.asList("Neu"), rows(main.getListView(), R.id.Beschreibung));
    }

    @Test
    public void allPersonsAreEditedAndDeletedAfterAsking() {
        PersonInstanced anna = person("Anna", "");
        // The same Anna object goes into both entries, giving one stored Anna with two contacts,
        // as the first list assertion shows.
        entry("Kino", datum(DAY), 0, anna, person("Bernd", ""));
        entry("Sport", datum(2 * DAY), 0, anna);
        MainActivity main = main();
        menu(main, R.id.DisplayAllPersons);
        PersonListAll all = follow(main, PersonListAll.class);

        ListView list = all.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Anna / Kontakte: 2", "Bernd / Kontakte: 1"), rows(list, R.id.Beschreibung));
        ((EditText) list.getChildAt(0).findViewById(R.id.EMailEdit)).setText("anna@example.org");
        ((EditText) list.getChildAt(0).findViewById(R.id.TelefonEdit)).setText("0171");
        // Typing into a row's fields writes to the database at once; no save step is pressed.
        assertEquals("anna@example.org", handler.getPersonById(1).m_email);
        assertEquals("0171", handler.getPersonById(1).m_handy);

        list.getChildAt(1).findViewById(R.id.deleteBtn).performClick();
        AskForDeletion ask = follow(all, AskForDeletion.class);
        // Answering No and handing that result back must leave both persons.
        ask.findViewById(R.id.NoButton).performClick();
        back(all, ask);
        assertEquals(2, handler.queryAllPersons().size());

        list.getChildAt(1).findViewById(R.id.deleteBtn).performClick();
        ask = follow(all, AskForDeletion.class);
        // Yes removes Bernd, in row 1, and Anna keeps her count of two contacts.
        ask.findViewById(R.id.YesButton).performClick();
        back(all, ask);
        assertEquals(Arrays.asList("Anna / Kontakte: 2"), rows(list, R.id.Beschreibung));
    }

    /** The phone's contacts provider, which is the phone's and not the app's. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The app's address queries arrive here because the test registers this provider under
            // the contacts authority. Email lookups are told apart by their path and pass the
            // contact id as the first selection argument.
            if (uri.getPath().contains("emails")) {
                MatrixCursor emails = new MatrixCursor(new String[] {"data1"});
                // Only contact 7 has an address, so Bernd, id 9, imports with an empty email.
                if (args[0].equals("7")) emails.addRow(new Object[] {"anna@example.org"});
                return emails;
            }
            // Each row has two values, so the caller's projection must have exactly two columns,
            // read as id and name, or addRow throws.
            MatrixCursor contacts = new MatrixCursor(projection);
            contacts.addRow(new Object[] {"7", "Anna"});
            contacts.addRow(new Object[] {"9", "Bernd"});
            return contacts;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void importsPhoneContactsOnce() {
        Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
        MainActivity main = main();
        menu(main, R.id.ImportAddresses);
        // The second import adds nothing: the assertion below still expects two persons, each with
        // its phone contact id in m_googleid.
        menu(main, R.id.ImportAddresses);

        List<String> imported = new ArrayList<>();
        for (PersonInstanced person : handler.queryAllPersons()) {
            imported.add(person.m_name + " " + person.m_email + " " + person.m_googleid);
        }
        assertEquals(Arrays.asList("Anna anna@example.org 7", "Bernd  9"), imported);
    }

    /**
     * Opens a fresh main, picks the given report from its menu and returns the report screen it
     * started.
     */
    CreateNotificationEMail report(int menuItem) {
        MainActivity main = main();
        menu(main, menuItem);
        return follow(main, CreateNotificationEMail.class);
    }

    @Test
    public void warnsTheSelectedPersonsOfTheWindow() {
        entry("Kino", datum(DAY), 0, person("Anna", "anna@example.org"), person("Bernd", ""),
                person("Dora", "dora@example.org"));
        // Twenty days back lies outside the warning window, so Carl is not offered.
        entry("Alt", datum(20 * DAY), 0, person("Carl", "carl@example.org"));
        CreateNotificationEMail warn = report(R.id.NotifyCorona);

        ListView persons = warn.findViewById(R.id.Persons);
        // Bernd has no address, so his row shows the placeholder text instead.
        assertEquals(Arrays.asList("Anna", "anna@example.org", "Bernd", "<No E-Mail Available>", "Dora",
                "dora@example.org"), rows(persons, R.id.NameLabel, R.id.EMailLabel));
        // Row 2 is Dora, and clicking her box drops her. Bernd, without an address, cannot be
        // mailed, which leaves Anna as the sole recipient.
        persons.getChildAt(2).findViewById(R.id.doSendMail).performClick();
        warn.findViewById(R.id.EMailToContacts).performClick();

        Intent mail = chosen(warn);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"anna@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Warnung Erhöhtes Infektionsrisiko", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hallo, \nanhand der Corona-Kontakttagebuch"));
    }

    void userSettings() {
        // Writes the same keys the settings screen uses; apply updates the in-memory preferences
        // at once, so the report started next reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "Max Muster")
                .putString("useraddress", "Hauptstr. 1").putString("usernumber", "0123").apply();
    }

    @Test
    public void mailsTheContactList() {
        userSettings();
        PersonInstanced anna = person("Anna", "anna@example.org");
        anna.m_handy = "0171";
        // Flags 8 puts Kino in the section of events with further unknown persons, the anwesend
        // part asserted below.
        entry("Kino", datum(DAY), 8, anna);
        CreateNotificationEMail list = report(R.id.EMailReport);
        list.findViewById(R.id.AddEMail).performClick();
        list.findViewById(R.id.SendContactList).performClick();

        Intent mail = chosen(list);
        assertEquals("Kontaktliste für die Nachverfolgung", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Kontakt mit folgenden Personen: \n\nAnna, anna@example.org\n\n"));
        assertTrue(text, text.contains("anwesend: \n\n   Kino am "));
        assertTrue(text, text.contains("Ich habe einen PCR Test gemacht."));
        assertTrue(text, text.endsWith("   Max Muster\n   Hauptstr. 1\n   Tel: 0123"));
    }

    @Test
    public void writesTheContactListAsPdf() throws Exception {
        userSettings();
        entry("Kino", datum(DAY), 8, person("Anna", "anna@example.org"));
        // Enough events with unknown persons for a second page.
        for (int i = 0; i < 50; i++) entry("Bus", datum(DAY), 8);
        CreateNotificationEMail pdf = report(R.id.PDFReport);
        pdf.findViewById(R.id.SendContactListPDF).performClick();

        Intent view = shadowOf(pdf).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The PDF is handed out through the app's own file provider authority, so it is read back
        // below through the content resolver.
        assertEquals("com.dalbetix.contacttagebuch.provider", view.getData().getAuthority());
        String text, secondPage;
        try (InputStream in = pdf.getContentResolver().openInputStream(view.getData());
             PDDocument document = Loader.loadPDF(in.readAllBytes())) {
            PDFTextStripper stripper = new PDFTextStripper();
            text = stripper.getText(document);
            // Sorting by position makes the extracted text follow the page layout, so the page
            // header comes first.
            stripper.setSortByPosition(true);
            stripper.setStartPage(2);
            secondPage = stripper.getText(document);
        }
        // A later page's lines start below its header.
        assertTrue(secondPage, secondPage.startsWith("Corona-Kontakttagebuch, Seite 2\n   Bus am "));
        assertTrue(text, text.contains("Corona-Kontakttagebuch, Seite 1"));
        assertTrue(text, text.contains("mit folgenden Personen:"));
        assertTrue(text, text.contains("   Anna\n"));
        assertTrue(text, text.contains("Kino am "));
        assertTrue(text, text.contains("Max Muster"));

        // Without a PDF viewer the user is told so.
        shadowOf(app).checkActivities(true);
        // With activity checking on, starting an intent that no installed app resolves throws, and
        // the app answers with this toast.
        pdf.findViewById(R.id.SendContactListPDF).performClick();
        assertEquals("Es ist keine PDF-Anzeige installiert.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsAreReadByTheReports() {
        MainActivity main = main();
        menu(main, R.id.saveitem);
        SettingsActivity settings = follow(main, SettingsActivity.class);
        // The fragment is found in the container that SettingsActivity fills on first creation.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        ((EditTextPreference) fragment.findPreference("username")).setText("Max Muster");
        ((EditTextPreference) fragment.findPreference("usernumber")).setText("0123");

        // Setting the preferences stores them under their keys, and the new report fills its name
        // and number fields from them.
        CreateNotificationEMail list = report(R.id.EMailReport);
        assertEquals("Max Muster", ((EditText) list.findViewById(R.id.editTextTextPersonName)).getText().toString());
        assertEquals("0123", ((EditText) list.findViewById(R.id.editTextTextPersonNumber)).getText().toString());
    }

    @Test
    public void imprintOpensFromMenuAndButton() {
        MainActivity main = main();
        menu(main, R.id.datenschutz2);
        Info_DatenSchutz fromMenu = follow(main, Info_DatenSchutz.class);
        // main also has a button with the id datenschutz2, which opens the same info screen.
        main.findViewById(R.id.datenschutz2).performClick();
        Info_DatenSchutz fromButton = follow(main, Info_DatenSchutz.class);

        for (Activity info : new Activity[] {fromMenu, fromButton}) {
            WebView page = info.findViewById(R.id.infoLayout);
            assertEquals(app.getString(R.string.info_html_data), shadowOf(page).getLastLoadDataWithBaseURL().data);
        }
    }

    @Test
    public void adConsentDecidesHowTheBannerLoads() {
        MainActivity main = main();
        AdView banner = main.findViewById(R.id.adView);
        Bundle npa = banner.getLastRequest().getNetworkExtrasBundle(AdMobAdapter.class);
        // With no consent stored, the first banner request carries npa set to 1.
        assertEquals("1", npa.getString("npa"));

        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        // The consent form closes at once, reporting the stored status PERSONALIZED, after which
        // the banner is reloaded without the npa extras.
        menu(main, R.id.DisplayConsentForm);
        assertNull(banner.getLastRequest().getNetworkExtrasBundle(AdMobAdapter.class));
        // A newly created main reads the stored consent and also requests without npa.
        AdView next = main().findViewById(R.id.adView);
        assertNull(next.getLastRequest().getNetworkExtrasBundle(AdMobAdapter.class));
    }
}
