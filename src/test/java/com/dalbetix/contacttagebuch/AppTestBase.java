package com.dalbetix.contacttagebuch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Data set up through the app's own handler, and the user's ways into the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final long DAY = 24 * 60 * 60 * 1000L;

    Application app;
    CoronaOpenHandler handler;

    @Before
    public void openDatabase() {
        app = RuntimeEnvironment.getApplication();
        handler = new CoronaOpenHandler(app);
        // The view model factory keeps the first test's application in a static field.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
    }

    String datum(long millisAgo) {
        return handler.dateFormat.format(new Date(System.currentTimeMillis() - millisAgo));
    }

    static PersonInstanced person(String name, String email) {
        PersonInstanced person = new PersonInstanced();
        person.m_name = name;
        person.m_email = email;
        return person;
    }

    void entry(String desc, String datum, int flags, PersonInstanced... persons) {
        ContactInstanced contact = new ContactInstanced();
        contact.m_desc = desc;
        contact.m_datum = datum;
        contact.m_withfacemask = flags;
        for (PersonInstanced person : persons) contact.m_persons.add(person);
        handler.insertContact(contact);
    }

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void menu(Activity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Long-presses a row of the main list and taps the context menu's item at that position. */
    static void contextMenu(MainActivity main, int row, int item) {
        main.getListView().getChildAt(row).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(items).performItemClick(item);
        idle();
    }

    /** Opens the activity that the given one started, with the intent it was started with. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished activity's result back to the one that started it. */
    static void back(Activity to, Activity finished) {
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the given views in each row of the list, visible ones only. */
    static List<String> rows(ListView list, int... ids) {
        idle();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : ids) {
                TextView view = list.getChildAt(i).findViewById(id);
                if (view.getVisibility() == View.VISIBLE) texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    /** The intent inside the chooser that the activity started last. */
    static Intent chosen(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
