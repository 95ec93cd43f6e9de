/*
 * Main screen that lists diary contacts from CoronaOpenHandler through a CoronaAdapter and offers
 * toolbar, floating-button and per-row context-menu actions to create, edit, delete, prune, import
 * and report. Deletes refresh the list right away, and every activity started here refreshes it on
 * return through onActivityResult; each refresh calls updateList, which swaps a fresh query cursor
 * into the adapter, so the handler must exist before the first refresh. When ISADVERTISEVERSION is
 * true the ad view is bound and consent is requested, and the consent status or form picks
 * personalized or non-personalized ads. onDestroy releases the ad view, then the list cursor, then
 * the handler.
 */
package com.dalbetix.contacttagebuch;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;

import androidx.appcompat.widget.Toolbar;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class MainActivity extends ListActivity {

    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * Kept in a field because the form's own onConsentFormLoaded callback must call show on it; it
     * is assigned from build before load is called.
     */
    private ConsentForm form;
    /**
     * Static switch: when false, mAdView is never assigned, so the consent and ad methods return
     * early and the consent menu item is hidden.
     */
    public static boolean ISADVERTISEVERSION = true;

    private AdView mAdView;

    /**
     * The list adapter, whose cursor is replaced on every refresh; handler supplies the rows and
     * performs the deletes.
     */
    private CursorAdapter ca;
    private CoronaOpenHandler handler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        registerForContextMenu(getListView());

        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.getMenu().findItem(R.id.DisplayConsentForm).setVisible(ISADVERTISEVERSION);

        // Captured so the anonymous listeners can pass this activity as the Intent context.
        final MainActivity myactivity = this;
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int ID = item.getItemId();
                if (ID == R.id.saveitem) {
                    Intent i = new Intent(myactivity, SettingsActivity.class);
                    startActivityForResult(i,1001);
                    return true;
                }

                if (ID == R.id.datenschutz2) {
                    Intent i = new Intent(myactivity, Info_DatenSchutz.class);
                    startActivityForResult(i,1005);
                    return true;
                }
                if (ID == R.id.DeleteOlderContacts) {
                    // Two weeks in milliseconds: 14*24*60*60 = 1,209,600 in int, then times the
                    // long 1000L gives 1,209,600,000.
                    final long two_weeks_ago = 14*24*60*60*1000L;
                    Date cutoffdate = new Date();
                    // The cutoff is now minus two weeks; no activity result follows this action,
                    // so the list is refreshed here directly.
                    cutoffdate.setTime(cutoffdate.getTime()-two_weeks_ago);
                    handler.deleteContactsOlderThan(cutoffdate);
                    updateList();
                    return true;
                }
                if (ID == R.id.DisplayAllPersons) {
                    Intent i = new Intent(myactivity, PersonListAll.class);
                    startActivityForResult(i, 1001);
                    return true;
                }
                if (ID == R.id.newentry) {
                    createNewEntry();
                    return true;
                }
                if (ID == R.id.ImportAddresses) {
                    // Unlike the delete actions, no updateList call follows the import.
                    handler.importFromAndroid(getContentResolver());
                    return true;
                }
                if (ID == R.id.NotifyCorona) {
                    Intent i = new Intent(myactivity, CreateNotificationEMail.class);
                    // The operation extra selects CreateNotificationEMail's mode: 0 here, 1 for
                    // PDFReport, 2 for EMailReport.
                    i.putExtra("operation", 0);
                    startActivityForResult(i, 1001);
                    return true;
                }
                if (ID == R.id.PDFReport) {
                    Intent i = new Intent(myactivity, CreateNotificationEMail.class);
                    i.putExtra("operation", 1);
                    startActivityForResult(i, 1001);
                    return true;
                }
                if (ID == R.id.EMailReport) {
                    Intent i = new Intent(myactivity, CreateNotificationEMail.class);
                    i.putExtra("operation", 2);
                    startActivityForResult(i, 1001);
                    return true;
                }
                if (ID == R.id.DisplayConsentForm) {
                    displayConsentForm();
                    return true;
                }

                // Unmatched items are reported as not handled.
                return false;
            }
        });

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    createNewEntry();

            }
        });

        // The adapter is attached without a cursor; the first cursor arrives from updateList once
        // the handler exists.
        ca = new CoronaAdapter(this);

        setListAdapter(ca);

        {
            // Same id as the toolbar menu item; both routes open Info_DatenSchutz with request
            // code 1005.
            Button datenschutzButton = findViewById(R.id.datenschutz2);
            datenschutzButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(myactivity, Info_DatenSchutz.class);
                    startActivityForResult(i, 1005);
                }
            });
        }

        // Must be created before updateList, which queries it.
        handler = new CoronaOpenHandler(this);
        updateList();

        if (ISADVERTISEVERSION) {
            // mAdView is assigned only here, so without ads it stays null and every ad lifecycle
            // call below is skipped.
            mAdView = findViewById(R.id.adView);
            getConsentStatus();
        }

    }

    /**
     * Request the user's consent status.
     */
    private void getConsentStatus() {
        // Asks the consent SDK for the stored status; the callback then chooses personalized ads,
        // non-personalized ads or the consent form.
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {"YOUR_ADMOB_PUBLISHER_ID"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                Log.d(TAG, "Consent status is " + consentStatus.toString());
                ConsentInformation consentInformation = ConsentInformation.getInstance(getBaseContext());
                // Only requests from the EEA or an unknown location consult the status; everywhere
                // else ads are personalized without asking.
                if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                    switch (consentStatus) {
                        case PERSONALIZED:
                            initializeAds(true);
                            break;
                        case NON_PERSONALIZED:
                            initializeAds(false);
                            break;
                        // With no choice stored the form is shown, and its close callback starts
                        // the ads.
                        case UNKNOWN:
                            displayConsentForm();
                            break;
                    }
                } else {
                    Log.d(TAG, "Not in EU, displaying personalized ads");
                    initializeAds(true);
                }
            }

            // On failure only a log line is written and no ad is requested.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                Log.d(TAG, "Error: " + errorDescription);
            }
        });
    }

    /**
     * Display the consent form.
     */
    private void displayConsentForm() {
        // Returns when ads are disabled, which also covers the toolbar item that calls this.
        if (mAdView == null) {
            return;
        }
        URL privacyUrl = null;

        try {
            privacyUrl = new URL("https://www.app-vendor.example/privacypolicydiarygerman.html");
        } catch (MalformedURLException e) {
            Log.e(TAG, "Error processing privacy policy url", e);
        }
        ConsentForm.Builder builder = new ConsentForm.Builder(this, privacyUrl);
        form = builder.withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormLoaded() {
                // Consent form loaded successfully.
                form.show();
            }

            @Override
            public void onConsentFormOpened() {
                // Consent form was displayed.
            }

            // Closing the form always starts ads: PERSONALIZED picks personalized ones, any other
            // status non-personalized.
            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                // Consent form was closed.
                if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
                    initializeAds(true);
                } else {
                    initializeAds(false);
                }
            }

            @Override
            public void onConsentFormError(String errorDescription) {
                // Consent form error.
                Log.e(TAG, "Error loading consent form: " + errorDescription);
            }
        })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();

        // Showing waits for onConsentFormLoaded, which calls show on the form field.
        form.load();
    }

    /**
     * Initialize the Mobile Ads SDK with the app ID and load an ad.
     *
     * @param isPersonalized true if ads are personalized.
     */
    private void initializeAds(boolean isPersonalized) {
        if (mAdView == null) {
            return;
        }
        // Can run more than once, for example after the status callback and again when the form is
        // reopened from the menu and closed.
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        AdRequest adRequest;
        if (isPersonalized) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            // Setting the npa extra to "1" asks AdMob for non-personalized ads on this request.
            extras.putString("npa", "1");

            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            // The ad view follows the activity lifecycle: resumed after super.onResume, paused
            // before super.onPause.
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            // The ad view is destroyed first, before the cursor and the database are released.
            mAdView.destroy();
        }
        // changeCursor closes the list's cursor before the database closes.
        ca.changeCursor(null);
        // The handler closes last, after the adapter has dropped its cursor.
        handler.close();
        super.onDestroy();
    }


    public void createNewEntry() {
        Intent i = new Intent(this, EditContact.class);
        // newentry true with contactid -1 marks a new contact; the edit path passes the row id
        // with newentry false.
        i.putExtra("newentry", true);
        i.putExtra("contactid", -1L);
        startActivityForResult(i,1001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result reloads the list, whatever its request or result code, including a cancel.
        updateList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // menuInfo carries the id the adapter reports for the long-pressed row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();

        int itemid = menuItem.getItemId();
        if (itemid == R.id.changemenu) {
            Intent i = new Intent(this, EditContact.class);
            i.putExtra("newentry", false);
            i.putExtra("contactid", info.id);
            Log.v("Corona47", "Edit Contact with id " + info.id);
            startActivityForResult(i,1001);
        } else if (itemid == R.id.deletemenu) {
            // The row id is narrowed to int for the delete call, and the list is refreshed at
            // once.
            handler.deleteContactViaID((int) info.id);
            updateList();
        }

        // Both branches still go on to the superclass, whose return value is passed back.
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // item_menu supplies the changemenu and deletemenu items handled in onContextItemSelected.
        getMenuInflater().inflate(R.menu.item_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only defers to the superclass.
        return super.onOptionsItemSelected(item);
    }


    private void updateList() {
            // changeCursor closes the previous cursor, so each refresh leaves a single cursor
            // open.
            ca.changeCursor(handler.query());
    }
}
