/*
 * Asks the user to confirm a deletion and finishes with RESULT_OK or RESULT_CANCELED. Both buttons
 * return the Intent the activity was started with, so the caller gets its extras, such as the
 * person id, back with either answer.
 */
package com.dalbetix.contacttagebuch;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class AskForDeletion extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_for_deletion);

        // A final reference so the anonymous click listeners can set the result and finish.
        final Activity myactivity = this;

        Button yesButton = findViewById(R.id.YesButton);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myactivity.setResult(Activity.RESULT_OK, getIntent());
                myactivity.finish();
            }
        });

        Button noButton = findViewById(R.id.NoButton);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myactivity.setResult(Activity.RESULT_CANCELED, getIntent());
                myactivity.finish();
            }
        });
    }
}
