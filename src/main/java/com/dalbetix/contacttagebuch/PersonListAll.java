/*
 * Shows every stored person from handler.queryPersons() through an AllPersonAdapter in a list with
 * a context menu, and the toolbar's up arrow closes the screen. The handler is created before the
 * adapter, and the first cursor is loaded before the adapter is attached. Any activity result
 * reloads the list, except a request 1004 that returns no person id.
 */
package com.dalbetix.contacttagebuch;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class PersonListAll extends AppCompatActivity {

    private AllPersonAdapter ca;
    CoronaOpenHandler handler = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_list_all);
        Toolbar toolbar = findViewById(R.id.toolbar);
        final ListView lv1 = findViewById(android.R.id.list);

        registerForContextMenu(lv1);
        setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final PersonListAll myactivity = this;
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myactivity.finish();
            }
        });

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                // The datenschutz2 item is consumed with no action.
                if (id == R.id.datenschutz2) {
                    return true;
                }

                return false;
            }
        });



        // The handler must exist before the adapter and updateList, both of which use it.
        handler = new CoronaOpenHandler(this);
        ca = new AllPersonAdapter(this, handler, this);
        updateList();
        lv1.setAdapter(ca);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1004 returns the chosen person's id; a missing id (-1) returns without a
        // refresh, and RESULT_OK deletes that person before the list reloads.
        if (requestCode == 1004) {
            // Edit or Delete person event
            long personid = data.getLongExtra("personid",-1);
            if (personid == -1) {
                return;
            } else if (resultCode==RESULT_OK) {
                handler.deletePersonViaID((int)personid);
            }
        }
        updateList();
    }

    private void updateList() {
        // Swaps in a fresh cursor of all persons.
        ca.changeCursor(handler.queryPersons());
    }
}
