/*
 * The app's start on this machine, where Robolectric is its Android host: launches MainActivity
 * as the launcher does and prints the rows its list shows. Run: mvn -q test -Dtest=StartApp
 */
package com.dalbetix.contacttagebuch.host;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbetix.contacttagebuch.MainActivity;
import com.dalbetix.contacttagebuch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.getListView();
        ListAdapter rows = list.getAdapter();
        System.out.println(activity.getTitle() + ": " + rows.getCount() + " Einträge");
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            for (int id : new int[] {R.id.nextElement, R.id.Beschreibung, R.id.Desc}) {
                TextView text = row.findViewById(id);
                if (text.getVisibility() == View.VISIBLE) {
                    System.out.println(text.getText());
                }
            }
        }
    }
}
