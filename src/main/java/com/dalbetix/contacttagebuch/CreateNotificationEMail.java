/*
 * Lets the user pick a symptom date and a test date, set test and filter switches, and then either
 * email a warning to selected contacts, email a contact list, or draw that list into a PDF and
 * open it in a viewer. Every widget change goes through updateDateTime, which copies the widget
 * state into the shared CreateNotificationEMail_ViewModel, reruns its query for persons and
 * contacts, and redraws the list adapter. The integer intent extra "operation" decides which send
 * button, if any, is visible. Each send button calls updateDateTime first and then builds its text
 * from the view model's lists, skipping persons whose ids are in m_notselected.
 */
package com.dalbetix.contacttagebuch;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CreateNotificationEMail extends AppCompatActivity {

    /**
     * Built over the view model and redrawn through notifyDataSetChanged after each
     * updateDateTime.
     */
    PersonSendAdapter personList;
    ListView personview = null;
    /**
     * Outlives a recreated activity, so query results, switch states and deselected person ids
     * survive configuration changes.
     */
    CreateNotificationEMail_ViewModel myViewModel = null;
    CheckBox m_filterlist;

    /**
     * Symptom date picker; dateP1 holds the test date.
     */
    DatePicker dateP;
    DatePicker dateP1;
    Switch m_mitsymptome;
    Switch m_pcr;
    Switch m_antigen;

    /**
     * Pushes every widget's state into the view model, reruns its query and redraws the list.
     * Every change listener and every send button calls it, so the lists used to build a message
     * match what the widgets show at that moment.
     */
    void updateDateTime() {
        // The deprecated Date(year-1900, month0, dayOfMonth) constructor takes the year minus 1900.
        int day = dateP.getDayOfMonth();
        int month= dateP.getMonth();
        int year = dateP.getYear()-1900;
        myViewModel.m_symptomdatum = new Date(year,month, day);
        day = dateP1.getDayOfMonth();
        month= dateP1.getMonth();
        year = dateP1.getYear()-1900;
        myViewModel.m_testdate = new Date(year,month, day);
        myViewModel.m_mitsymptome = m_mitsymptome.isChecked();
        myViewModel.m_pcr = m_pcr.isChecked();
        myViewModel.m_antigen = m_antigen.isChecked();
        myViewModel.m_filterContacts = m_filterlist.isChecked();
        // Clears and refills the view model's lists in place, so the adapter must be told to
        // redraw afterwards.
        myViewModel.updateData();
        personList.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_notification_e_mail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent fromIntent = getIntent();
        // 0 shows only the warning-email button, 1 only the PDF button and 2 only the contact-list
        // email button; any nonzero value also shows the checkboxes for adding email and phone.
        int extra = fromIntent.getIntExtra("operation",0);
        toolbar.setTitle("Kontakte benachrichtigen");
        setTitle("Kontakte benachrichtigen");


        // Obtained before the widgets are set up because their checked states and dates are read
        // back from it below.
        myViewModel = new ViewModelProvider(this).get(CreateNotificationEMail_ViewModel.class);
        personList = new PersonSendAdapter(this, myViewModel);
        // Runs the query only on the view model's first use; after a rotation the existing lists
        // and choices are kept.
        myViewModel.loadOrKeepData(getIntent());

        m_filterlist = findViewById(R.id.filterContacts);
        m_filterlist.setChecked(myViewModel.m_filterContacts);
        m_filterlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDateTime();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Captured so the anonymous listeners can reach the activity, since this inside them
        // refers to the listener.
        final CreateNotificationEMail self = this;
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                self.finish();
            }
        });

        personview = findViewById(R.id.Persons);
        personview.setAdapter(personList);
        // Symptome

        dateP = findViewById(R.id.datePicker);
        // Turns the stored Date back into picker values: getYear counts from 1900 and getMonth
        // from 0, hence the +1900, and the +1 is undone by month-1 at updateDate.
        int year = myViewModel.m_symptomdatum.getYear()+1900;
        int month = myViewModel.m_symptomdatum.getMonth()+1;
        int day = myViewModel.m_symptomdatum.getDay();

        GregorianCalendar now = new GregorianCalendar();
        now.setTime(myViewModel.m_symptomdatum);
        // The day handed to the picker is the day of the month from a calendar set to the stored
        // date, replacing the value read above.
        day = now.get(Calendar.DAY_OF_MONTH);

        dateP.updateDate(year,month-1,day);
        dateP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDateTime();
            }
        });
        // Scroll-change listeners exist from API 23; below that the picker refreshes the list only
        // on click, while the send buttons still call updateDateTime before reading the view
        // model.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dateP.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                        @Override
                        public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                            updateDateTime();
                        }
                    }
            );
        };
        // DatePicker.setOnDateChangedListener needs API 26, which is why it is guarded separately
        // from the scroll listener.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dateP.setOnDateChangedListener(
              new DatePicker.OnDateChangedListener() {
                  @Override
                  public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth
                  ) {
                      updateDateTime();
                  }
              });
        }

        Button infoButton = findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final Snackbar snackbar=Snackbar.make(findViewById(R.id.rootlayout),"Folgende Symptome können bei einer Infektion durch SARS-CoV-2 auftreten " +
                        "(gemäß RKI): " +
                        "Husten, Fieber, Schnupfen, Störung des Geruchs- und/oder Geschmackssinns, Halsschmerzen, Atemnot, Kopf-/ und Gliederschmerzen" +
                        "\n\n", Snackbar.LENGTH_LONG);

                View snackbarView = snackbar.getView();
                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                // Raised so the long symptom list in the snackbar is not cut off at the default
                // line limit.
                textView.setMaxLines(8);
                snackbar.show();
            }
        });


        // Each switch first shows the view model's stored value, so defaults apply on first open
        // and choices survive recreation; a click copies all values back through updateDateTime.
        m_mitsymptome = findViewById(R.id.mit_symptomen);
        m_mitsymptome.setChecked(myViewModel.m_mitsymptome);
        m_mitsymptome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDateTime();
            }
        });

        m_pcr = findViewById(R.id.pcr);
        m_pcr.setChecked(myViewModel.m_pcr);
        m_pcr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDateTime();
            }
        });
        m_antigen = findViewById(R.id.antigen);
        m_antigen.setChecked(myViewModel.m_antigen);
        m_antigen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDateTime();
            }
        });


        // Test-date picker, wired the same way as the symptom picker; both feed the same
        // updateDateTime.
        dateP1 = findViewById(R.id.datePicker2);
        now = new GregorianCalendar();
        now.setTime(myViewModel.m_testdate);
        day = now.get(Calendar.DAY_OF_MONTH);

        dateP1.updateDate(myViewModel.m_testdate.getYear()+1900,myViewModel.m_testdate.getMonth()+1-1,day);
        dateP1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDateTime();
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dateP1.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                        @Override
                        public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                            updateDateTime();
                        }
                    }
            );
        };
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dateP1.setOnDateChangedListener(
                    new DatePicker.OnDateChangedListener() {
                        @Override
                        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth
                        ) {
                            updateDateTime();
                        }
                    });
        }
        // User's name
        final EditText edittext = findViewById(R.id.editTextTextPersonName);
        // Sender name, address and phone are prefilled from the default shared preferences, each
        // empty when unset; this screen only reads them, and edits are used only in the messages
        // built below.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String name = prefs.getString("username", "");
        edittext.setText(name);
        final EditText editaddress = findViewById(R.id.editTextTextPersonAddress);
        String useraddress = prefs.getString("useraddress", "");
        editaddress.setText(useraddress);
        final EditText editnumber = findViewById(R.id.editTextTextPersonNumber);
        String usernumber = prefs.getString("usernumber", "");
        editnumber.setText(usernumber);
        final CheckBox addemail = findViewById(R.id.AddEMail);
        final CheckBox addphonenumber = findViewById(R.id.AddPhoneNumber);
        addphonenumber.setVisibility( (extra != 0) ? View.VISIBLE :View.GONE );
        addemail.setVisibility( (extra != 0) ? View.VISIBLE :View.GONE );


        // Senden an Personen
        Button button = findViewById(R.id.EMailToContacts);
        button.setVisibility( (extra == 0) ? View.VISIBLE :View.GONE );
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Refresh first, so the recipients reflect the current dates and switches even if
                // no listener fired.
                updateDateTime();


                ArrayList<String> allMails = new ArrayList<String>();
                for (PersonInstanced person: myViewModel.m_allpersonToSend)
                {

                    // Only persons with a non-empty address who were not deselected become
                    // recipients; with none left the array is empty and the user enters addresses
                    // in the mail app.
                    if (person.m_email.length() != 0 && myViewModel.m_notselected.contains(person.m_id) == false)
                    {
                        allMails.add(person.m_email);
                    }
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                // This MIME type limits the chooser to apps that handle email.
                i.setType("message/rfc822");
                String mails[] = new String[allMails.size()];
                for(int index=0; index < allMails.size(); index++)
                    mails[index] = allMails.get(index);
                 i.putExtra(Intent.EXTRA_EMAIL, mails);
                i.putExtra(Intent.EXTRA_SUBJECT, "Warnung Erhöhtes Infektionsrisiko");
                String text = "Hallo, \n" +
                        "anhand der Corona-Kontakttagebuch App wurde ein erhöhtes Infektionsrisiko festgestellt. " +
                        "Begib dich, wenn möglich, nach Hause bzw. bleib zu Hause. Halte mindestens 1,5 Meter Abstand zu anderen " +
                        "Menschen. Trage einen Mund-Nase-Schutz. Für Fragen zu auftretenden Symptomen, Testmöglichkeiten und " +
                        "weiteren Maßnahmen wende dich bitte an deinen Hausarzt, den kassenärztlichen Bereitschaftsdienst (Tel.: 116117) " +
                        "oder das zuständige Gesundheitsamt (Link: https://tools.rki.de/PLZTool/Link).\n" +
                        "\n" +
                        "Die Warnung wurde aufgrund der Empfehlungen des Robert-Koch-Instituts (RKI) zur Kontaktpersonennachverfolgung bei Infektionen durch SARS-CoV-2 erstellt. \n" +
                        "\n" +
                        "Mit freundlichen Grüßen\n\n\n" +
                        "Dies ist eine automatisch generierte E-Mail vom Corona-Kontakttagebuch";
                i.putExtra(Intent.EXTRA_TEXT, text);
                try {
                    // The chooser lets the user pick a client; if no activity can handle the
                    // intent, a toast reports that no email client is installed instead of the
                    // exception escaping.
                    startActivity(Intent.createChooser(i, "Sende E-Mail..."));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(self, "Es sind keine E-Mailclients installiert.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Sende Liste der Kontakte
        Button sendlistbutton = findViewById(R.id.SendContactList);
        sendlistbutton.setVisibility( (extra == 2) ? View.VISIBLE :View.GONE );
        sendlistbutton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                updateDateTime();

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                // No recipients are preset, so the user enters the address in the mail app.
                String mails[] = new String[0];
                i.putExtra(Intent.EXTRA_EMAIL, mails);
                i.putExtra(Intent.EXTRA_SUBJECT, "Kontaktliste für die Nachverfolgung");

                StringBuilder bufMessage = new StringBuilder();
                bufMessage.append("Sehr geehrte Damen und Herren, \n" +
                        "während ich mit Corona ansteckend war (gemäß RKI Kriterien) hatte ich Kontakt mit folgenden Personen: \n\n");
                for (PersonInstanced person: myViewModel.m_allpersonToSend)
                {
                    // Unlike the warning email, persons without an email address are still listed
                    // here; with addemail checked such a person gets a trailing comma and an empty
                    // value.
                    if (myViewModel.m_notselected.contains(person.m_id) == false)
                    {
                        bufMessage.append(person.m_name);
                        if (addemail.isChecked())
                             bufMessage.append(", " + person.m_email);
                        if (addphonenumber.isChecked())
                            bufMessage.append(", " + person.m_handy);
                        bufMessage.append("\n");
                    }
                }
                bufMessage.append("\n");
                bufMessage.append("Und bei folgenden Kontakten / Ereignissen waren mir unbekannte Personen anwesend: \n\n");
                int num = 0;
                ArrayList<ContactInstanced> infectionEvents = myViewModel.m_allcontacts;
                for (int eventIdx = 0; eventIdx < infectionEvents.size(); eventIdx++)
                {
                    ContactInstanced con = infectionEvents.get(eventIdx);
                    // flag 8 marks contacts where unknown persons were present
                    if ((con.m_withfacemask & 8)!= 0)
                    {
                        String date = "";
                        try {
                            // m_datum is parsed with the handler's format and rewritten as
                            // day.month.year without zero padding; getMonth is zero-based and
                            // getYear counts from 1900, so month index 0 prints 1 and year value
                            // 100 prints 2000.
                            Date mycontactDate = myViewModel.handler.dateFormat.parse(con.m_datum);
                            GregorianCalendar now = new GregorianCalendar();
                            now.setTime(mycontactDate);
                            int day = now.get(Calendar.DAY_OF_MONTH);
                            date = day + "." + (mycontactDate.getMonth()+1) + "." + (mycontactDate.getYear() + 1900);
                        } catch (ParseException e) {
                            // On a parse failure the event is still listed, with an empty date
                            // after "am".
                            e.printStackTrace();
                        }
                        bufMessage.append("   " + con.m_desc + " am " + date + "\n");
                        num++;
                    }
                }
                // When no event has the flag, a single "Keine" line takes the place of the event
                // list.
                if (num == 0)
                    bufMessage.append("Keine" + "\n   ");

                // The test sentences follow the view model flags that updateDateTime has just
                // copied from the switches.
                if (myViewModel.m_pcr)
                    bufMessage.append("\n\nIch habe einen PCR Test gemacht.\n   ");
                if (myViewModel.m_antigen)
                    bufMessage.append("\n\nIch habe einen (Antigen-)Schnelltest gemacht.\n   ");
                bufMessage.append("\n\nMit freundlichen Grüßen\n   ");
                bufMessage.append("   " + edittext.getText());
                bufMessage.append("\n   " + editaddress.getText());
                // The phone line is added only when a number was entered, while the name and
                // address lines are always written, even when empty.
                if (editnumber.getText().length() != 0)
                    bufMessage.append("\n   Tel: " + editnumber.getText());
                i.putExtra(Intent.EXTRA_TEXT, bufMessage.toString());
                try {
                    startActivity(Intent.createChooser(i, "Sende E-Mail..."));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(self, "Es sind keine E-Mailclients installiert.", Toast.LENGTH_SHORT).show();
                }
            }
        });


        Button pdfSendListbutton = findViewById(R.id.SendContactListPDF);
        pdfSendListbutton.setVisibility( (extra == 1) ? View.VISIBLE :View.GONE );
        pdfSendListbutton.setOnClickListener(new View.OnClickListener() {
            // The annotation only marks the body as needing API 19; the runtime check below is
            // what keeps older devices out of the PDF code.
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onClick(View view) {
                updateDateTime();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    PrintAttributes.Builder builder = new PrintAttributes.Builder();
                    builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
                    // With zero minimum margins the content rectangle can cover the whole A4 page;
                    // the layout below still offsets everything from contentRect.
                    builder.setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0));
                    PrintAttributes attrs = builder.build();
                    PrintedPdfDocument doc = new PrintedPdfDocument(
                            getBaseContext(),
                            attrs);
                    // kk is the hour field running 1 to 24, so names are unique per second; a
                    // second export within the same second replaces the earlier file through the
                    // delete below.
                    String timestamp = new SimpleDateFormat("yyyyMMdd-kkmmss").format(new Date());

                    // Uses this activity's helper, which falls back to a path built under external
                    // storage when the context has no external cache directory.
                    File file = new File(
                            getExternalCacheDir(self.getApplicationContext()).toString(),
                            "output-"+timestamp+".pdf"
                    );
                    // An existing file is removed before writing; otherwise the parent directories
                    // are created, which matters when the fallback cache path does not exist yet.
                    if (file.exists())
                        file.delete();
                    else
                        file.getParentFile().mkdirs();

                    // Page numbers are zero-based; drawHeader prints pageNumber+1.
                    PdfDocument.Page currentPage = doc.startPage(0);
                    Canvas page = currentPage.getCanvas();
                    int pageWidth = currentPage.getInfo().getPageWidth();
                    int pageHeight = currentPage.getInfo().getPageHeight();
                    Rect contentRect = currentPage.getInfo().getContentRect();

                    Paint pText = new Paint();
                    pText.setTextSize(12);
                    pText.setTypeface(Typeface.SERIF);
                    pText.setColor(Color.BLACK);
                    pText.setStyle(Paint.Style.FILL);

                    Rect bounds = new Rect();
                    // Measuring a sample with tall letters and descenders gives a height that
                    // covers both, used as the fixed line step with no extra spacing between
                    // lines.
                    pText.getTextBounds("Helloqg", 0, "Helloqg".length(), bounds);

                    int height = bounds.height();

                    // Each page starts 80 units below the content top, leaving room for the
                    // header at y 40 to 45 and a gap.
                    int yPos = contentRect.top + 80;
                    // All output is first collected as single lines so the loop below can paginate
                    // them uniformly; drawText does not wrap, so each entry has to fit on one
                    // line.
                    ArrayList<String> outputItems = new ArrayList<String>();
                    outputItems.add("Sehr geehrte Damen und Herren, ");
                    outputItems.add("während ich mit Corona ansteckend war (gemäß RKI Kriterien) hatte ich Kontakt");
                    outputItems.add("mit folgenden Personen:");
                    outputItems.add("");
                    for (PersonInstanced person: myViewModel.m_allpersonToSend)
                    {
                        if (myViewModel.m_notselected.contains(person.m_id) == false)
                        {
                            String personOutput = "   ";
                            personOutput += person.m_name;
                            // Here email and phone are appended only when their box is checked and
                            // the value is non-empty, so no empty value follows a comma.
                            if (addemail.isChecked() && person.m_email.length() != 0)
                                personOutput += ", " + person.m_email;
                            if (addphonenumber.isChecked() && person.m_handy.length() != 0)
                                personOutput += ", " + person.m_handy;
                            outputItems.add(personOutput);
                        }
                    }
                    outputItems.add("");
                    outputItems.add("");
                    outputItems.add("Und bei folgenden Kontakten / Ereignissen waren mir unbekannte Personen anwesend: ");
                    int num = 0;
                    // Same event selection and date formatting as the emailed contact list.
                    ArrayList<ContactInstanced> infectionEvents = myViewModel.m_allcontacts;
                    for (int eventIdx = 0; eventIdx < infectionEvents.size(); eventIdx++) {
                        ContactInstanced con = infectionEvents.get(eventIdx);
                        // flag 8 marks contacts where unknown persons were present
                        if ((con.m_withfacemask & 8) != 0) {
                            String date = "";
                            try {
                                Date mycontactDate = myViewModel.handler.dateFormat.parse(con.m_datum);
                                GregorianCalendar now = new GregorianCalendar();
                                now.setTime(mycontactDate);
                                int day = now.get(Calendar.DAY_OF_MONTH);

                                date = day + "." + (mycontactDate.getMonth()+1) + "." + (mycontactDate.getYear() + 1900);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            outputItems.add("   " + con.m_desc + " am " + date + "\n");
                            num++;
                        }
                    }
                    if (num == 0)
                        outputItems.add("Keine");

                    if (myViewModel.m_pcr) {
                        outputItems.add("");
                        outputItems.add("");
                        outputItems.add("Ich habe einen PCR Test gemacht.  ");
                    }
                    if (myViewModel.m_antigen) {
                        outputItems.add("");
                        outputItems.add("");
                        outputItems.add("Ich habe einen (Antigen-)Schnelltest gemacht.   ");
                    }

                    outputItems.add("");
                    outputItems.add("");
                    outputItems.add("Mit freundlichen Grüßen");
                    outputItems.add("   " + edittext.getText());
                    outputItems.add("   " + editaddress.getText());
                    if (editnumber.getText().length() != 0)
                        outputItems.add("   Tel: " + editnumber.getText());

                    // The first page gets its header before the loop; each later page gets one in
                    // the page-break branch.
                    int pageNumber = 0;
                    drawHeader(page,pageNumber);

                    for(int i= 0; i < outputItems.size(); i++)
                    {
                        // A new page starts when the next line would pass 120 units above the
                        // content bottom. For example, with a line height of 12 and content top 0,
                        // lines are drawn at 80, 92, 104 and so on until yPos+12 exceeds
                        // bottom-120.
                        if ((yPos + height) > contentRect.bottom-120)
                        {
                            // Each page has to be finished before the next one is started and
                            // before writeTo.
                            doc.finishPage(currentPage);
                            pageNumber++;
                            currentPage = doc.startPage(pageNumber);
                            page = currentPage.getCanvas();
                            drawHeader(page,pageNumber);
                            yPos = contentRect.top + 80;
                        }
                        String str = outputItems.get(i);

                        // yPos is the text baseline, and each line starts 20 units right of the
                        // content's left edge.
                        page.drawText(str, contentRect.left + 20, yPos, pText);
                        yPos = yPos + height;
                    }
                    // The last page is still open after the loop and has to be finished here, or
                    // writeTo fails.
                    doc.finishPage(currentPage);

                    FileOutputStream fileStream = null;
                    boolean written = false;
                    try {
                        fileStream = new FileOutputStream(file);
                        doc.writeTo(fileStream);
                        // written is set only after writeTo and close both succeed; any I/O
                        // exception leaves it false.
                        fileStream.close();
                        written = true;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Closed in both outcomes to release the document's resources.
                    doc.close();
                    // On an I/O failure the viewer is not launched on a missing or partial file.
                    if (!written) {
                        Toast.makeText(self, "Die PDF-Datei konnte nicht geschrieben werden.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The file is exposed as a content URI; the authority has to match a
                    // FileProvider declared for this package with that suffix, or getUriForFile
                    // throws.
                    Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
                    intent.setDataAndType(uri, "application/pdf");
                    // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    // Grants the receiving viewer read access to the content URI, which it could
                    // not open otherwise.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    try {
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(self, "Es ist keine PDF-Anzeige installiert.", Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    // Shown below API 19, where PrintedPdfDocument is not available.
                    Toast.makeText(self, "Deine Androidversion unterstützt keine PDF Generierung.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Draws the page label and a rule at fixed canvas coordinates, independent of contentRect; the
     * body starts at contentRect.top+80, which keeps it below them when the top margin is zero.
     */
    void drawHeader(Canvas page, int pageNumber) {
        Paint pTextMini = new Paint();
        pTextMini.setTextSize(10);
        pTextMini.setTypeface(Typeface.SERIF);
        pTextMini.setColor(Color.BLACK);
        pTextMini.setStyle(Paint.Style.FILL);
        page.drawText("Corona-Kontakttagebuch, Seite "+(pageNumber+1), 20, 40, pTextMini);
        // The rule spans the full canvas width at y 45 and uses the same paint as the label.
        page.drawLine(0,45, page.getWidth(), 45, pTextMini);
    }

    /**
     * Returns the context's external cache directory, or, when that is null, a path of the same
     * shape built under the external storage root; the fallback directory may not exist yet.
     */
    File getExternalCacheDir(Context context) {

        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir != null) {
            return externalCacheDir;
        }

        // No external cache dir available, so build the path ourselves
        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    }

}
