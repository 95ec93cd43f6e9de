/*
 * Shows the imprint and privacy text, an HTML string resource rendered in a WebView. With a null
 * base URL, it has no base address for relative links. The toolbar's up arrow simply finishes the
 * activity, returning to the previous screen.
 */
package com.dalbetix.contacttagebuch;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;


public class Info_DatenSchutz extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info__daten_schutz);



        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("Impressum / Datenschutz");
        setTitle("Impressum / Datenschutz");

        final Activity self = this;

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.finish();
            }
        });


        WebView infoLayout = findViewById( R.id.infoLayout);

        // The resource string is passed as the HTML content itself, not as a page address.
        infoLayout.loadDataWithBaseURL(null, getString( R.string.info_html_data), "text/html", "utf-8", null);
    }
}
