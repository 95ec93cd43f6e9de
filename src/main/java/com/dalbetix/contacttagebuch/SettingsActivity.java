/*
 * Shows the settings screen: a toolbar titled Einstellungen whose navigation arrow closes the
 * activity, above a preference fragment inflated from root_preferences into the settings
 * container.
 */
package com.dalbetix.contacttagebuch;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;

/**
 * The user's name, address and phone number, kept in the default SharedPreferences under
 * username, useraddress and usernumber, where CreateNotificationEMail reads them for the reports.
 */
public class SettingsActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The arrow this enables is wired by the listener below to finish this activity, returning
        // to whichever screen started it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("Einstellungen");
        setTitle("Einstellungen");

        final Activity self = this;

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.finish();
            }
        });

        // The fragment is added only on first creation: after recreation the fragment manager
        // restores it, and replacing it again would drop that restored instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat
    {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            // With a null rootKey the whole preference tree is shown; a key would show only that
            // nested screen.
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
        }
    }
}
