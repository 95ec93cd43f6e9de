/*
 * Keeps a contact diary in SQLite: ContactTable holds meetings, PersonenTable holds people, and
 * JoinTable links them many-to-many. Callers hand in ContactInstanced and PersonInstanced objects.
 * insertContact and writeBackContact first drop persons without a name, then turn each remaining
 * person into a row id, inserting the person if needed, and write the links. Reading goes the
 * other way: cursorToContact rebuilds a contact and runs one query per linked person. Dates are
 * stored as text through the shared dateFormat, so date filters compare strings. The class also
 * imports device contacts, and it collects the persons met within a time window to e-mail them or
 * to return them with their contacts.
 */
package com.dalbetix.contacttagebuch;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeSet;

public class CoronaOpenHandler extends SQLiteOpenHelper {
    private static final String TAG  = "CoronaOpenHandler";

    private static final String DATABASE_NAME = "coronadatabase.db";
    /**
     * Any change of this number makes onUpgrade run, and onUpgrade discards all stored rows.
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * MitMundschutz holds bit flags that getPersonsToSend reads, not a plain yes/no. Datum holds
     * text produced by dateFormat.
     */
    private static final String TABLE_CONTACT_CREATE =
            "CREATE TABLE ContactTable\n" +
            "(_id INTEGER NOT NULL PRIMARY KEY,\n" +
            "Datum DATETIME NOT NULL,\n" +
            "MitMundschutz INTEGER NOT NULL DEFAULT \"0\",\n" +
            "Draussen INTEGER NOT NULL DEFAULT \"0\",\n" +
            "Abstand150cm INTEGER NOT NULL DEFAULT \"0\",\n" +
            "Personenanzahl INTEGER NOT NULL DEFAULT \"1\",\n" +
            "Beschreibung VARCHAR(500) NOT NULL,\n" +
            "MitLuftung INTEGER NOT NULL DEFAULT \"0\",\n" +
            "Data VARCHAR(100) NOT NULL);";
    private static final String TABLE_CONTACT_DROP =
            "DROP TABLE IF EXISTS ContactTable;";

    private static final String TABLE_PERSONEN_CREATE =
            "CREATE TABLE PersonenTable\n" +
            "(_id INTEGER NOT NULL PRIMARY KEY,\n" +
            "Name varchar(128) NOT NULL,\n" +
            "EMail varchar(256) NOT NULL,\n" +
            "InternalID INTEGER NOT NULL,\n" +
            "Handy varchar(128) NOT NULL,\n" +
            "Adresse varchar(256) NOT NULL);";
    private static final String TABLE_PERSONEN_DROP =
            "DROP TABLE IF EXISTS PersonenTable;";

    /**
     * There are no foreign keys, so the delete methods must remove link rows themselves.
     */
    private static final String TABLE_JOIN_CREATE =
            "CREATE TABLE JoinTable\n" +
            "(_id INTEGER NOT NULL PRIMARY KEY,\n" +
            "PersonID INTEGER NOT NULL,\n" +
            "ContactID INTEGER NOT NULL);";
    private static final String TABLE_JOIN_DROP =
            "DROP TABLE IF EXISTS JoinTable;";

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CONTACT_CREATE);
        db.execSQL(TABLE_PERSONEN_CREATE);
        db.execSQL(TABLE_JOIN_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(TABLE_CONTACT_DROP);
        db.execSQL(TABLE_PERSONEN_DROP);
        db.execSQL(TABLE_JOIN_DROP);
        onCreate(db);
    }

    public CoronaOpenHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Used both to write Datum and to parse it back, so stored strings round-trip. Its
     * fixed-width, year-first pattern makes string order follow time order, and the date range
     * queries rely on that.
     */
    SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    long insertPerson(PersonInstanced person)
    {
        return insert(person.m_name,person.m_email,person.m_handy,person.m_adresse,person.m_googleid);
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 if the insert fails. googleid
     * goes into InternalID, which importFromAndroid checks to avoid importing the same device
     * contact twice.
     */
    long insert(String name,String email,String handy,String adresse,int googleid)
    {
        SQLiteDatabase db =this.getWritableDatabase();
        ContentValues values=new ContentValues();
        values.put("Name",name);
        values.put("EMail",email);
        values.put("Handy",handy);
        values.put("Adresse",adresse);
        values.put("InternalID",googleid);
        return db.insert("PersonenTable",null,values);
    }

    /**
     * Removes persons with an empty name in place. The i-- undoes the i++ after a removal, so the
     * element that moved into slot i is checked too. For example, with names "", "", "A", both
     * empty entries go and "A" stays. A null name would throw.
     */
    void clearEmptyPersons(ContactInstanced contact)
    {
        int i=0;
        while(i<contact.m_persons.size())
        {
            if(contact.m_persons.get(i).m_name.isEmpty())
            {
                contact.m_persons.remove(i);
                i--;
            }
            i++;
        }
    }

    /**
     * Person ids are resolved before the date is parsed, so new persons are stored even if the
     * parse fails. In that case no contact row is written and m_id keeps its old value.
     */
    void insertContact(ContactInstanced contact)
    {
        clearEmptyPersons(contact);
        long[] IDs=new long[contact.m_persons.size()];
        for(int i=0;i<IDs.length;i++)
            IDs[i]=getPersonByInstance(contact.m_persons.get(i));
        try
        {
            contact.m_id=(int)insertContact(dateFormat.parse(contact.m_datum),contact.m_withfacemask,contact.m_outdoor!=0,contact.m_distance150cm!=0,contact.m_personcount,contact.m_desc,contact.m_mitlufting!=0,IDs,contact.m_data);
        }catch (java.text.ParseException e){
            e.printStackTrace();
        }
    }

    /**
     * An m_id of -1 marks a person not yet stored: it is inserted, and the new id is written back
     * into the object. A stored person whose m_googleid is -1 has its fields written to its row
     * again before the id is returned.
     */
    long getPersonByInstance(PersonInstanced person)
    {
        if(person.m_id != -1)
        {
            if(person.m_googleid == -1) writeBackPerson(person);
            return person.m_id;
        }
        person.m_id=insertPerson(person);
        return person.m_id;
    }

    /**
     * The personcount argument is overwritten, so Personenanzahl always equals the number of
     * linked ids. For example, three ids store 3 whatever was passed. One JoinTable row is added
     * per id, including duplicates.
     */
    long insertContact(java.util.Date date,int withfacemask,boolean outdoor,boolean distance150cm,int personcount,String desc,boolean mitlufting,long[] personids,String data)
    {
        SQLiteDatabase db=this.getWritableDatabase();
        ContentValues values=new ContentValues();
        values.put("Datum",dateFormat.format(date));
        personcount=personids.length;
        values.put("MitMundschutz",withfacemask);
        values.put("Draussen",outdoor);
        values.put("Abstand150cm",distance150cm);
        values.put("Personenanzahl",personcount);
        values.put("Beschreibung",desc);
        values.put("Data",data);
        values.put("MitLuftung",mitlufting);
        // If this insert fails, rowID is -1, and the link rows below still go in with ContactID
        // -1.
        long rowID=db.insert("ContactTable",null,values);
        for(int i=0;i<personids.length;i++)
        {
            values=new ContentValues();
            values.put("PersonID",personids[i]);
            values.put("ContactID",rowID);
            db.insert("JoinTable",null,values);
        }
        return rowID;
    }

    /**
     * Removes the contact and its links but leaves the person rows, so persons stay available to
     * other contacts.
     */
    void deleteContactViaID(int id)
    {
        SQLiteDatabase db=this.getWritableDatabase();
        db.delete("ContactTable","_id="+id,null);
        db.delete("JoinTable","ContactID="+id,null);
    }

    /**
     * Removes the person and its links. The Personenanzahl of contacts that had this person is not
     * lowered.
     */
    void deletePersonViaID(int id)
    {
        SQLiteDatabase db=this.getWritableDatabase();
        db.delete("PersonenTable","_id="+id,null);
        db.delete("JoinTable","PersonID="+id,null);
    }

    /**
     * The ids are collected first and the cursor closed before deleting, so no rows are removed
     * while the cursor is still reading that table. Each delete goes through deleteContactViaID,
     * so link rows go as well.
     */
    void deleteContactsOlderThan(java.util.Date olderthanthis)
    {
        String Date=dateFormat.format(olderthanthis);
        Log.v("DalbeTix","Delete prev date: "+Date);
        SQLiteDatabase db=this.getWritableDatabase();
        // The comparison is strict, so contacts exactly at the given time are kept.
        Cursor cursor=db.query("ContactTable",new String[]{"_id"},"Datum<\""+Date+"\"",null,null,null,null);
        int ColumnIndexID=cursor.getColumnIndex("_id");
        ArrayList<Integer> deleteIDs=new ArrayList<Integer>();
        while(cursor.moveToNext())
        {
            deleteIDs.add(cursor.getInt(ColumnIndexID));
        }
        cursor.close();
        for(Integer id:deleteIDs)
        {
            deleteContactViaID(id);
        }
    }

    /**
     * The array is sized from getCount, so each link row fills one slot. Duplicate links give
     * duplicate ids, and no link gives an empty array.
     */
    int[] getPersonsOfContact(int contactid)
    {
        SQLiteDatabase db=this.getWritableDatabase();
        Cursor cursor=db.query("JoinTable",new String[]{"PersonID"},"ContactID="+contactid,null,null,null,null);
        int ColumnIndexID=cursor.getColumnIndex("PersonID");
        int Index=0;
        int[] ids=new int[cursor.getCount()];
        while(cursor.moveToNext())
        {
            ids[Index++]=cursor.getInt(ColumnIndexID);
        }
        cursor.close();
        return ids;
    }

    /**
     * Mirror of getPersonsOfContact: it reads the ContactID column for rows matching PersonID.
     */
    int[] getContactsOfPerson(int personid)
    {
        SQLiteDatabase db=this.getWritableDatabase();
        Cursor cursor=db.query("JoinTable",new String[]{"ContactID"},"PersonID="+personid,null,null,null,null);
        int ColumnIndexID=cursor.getColumnIndex("ContactID");
        int Index=0;
        int[] ids=new int[cursor.getCount()];
        while(cursor.moveToNext())
        {
            ids[Index++]=cursor.getInt(ColumnIndexID);
        }
        cursor.close();
        return ids;
    }

    /**
     * True when any person row already carries this device contact id. importFromAndroid uses it
     * to skip contacts it has already imported.
     */
    boolean hasPersonInternalID(int lookFor)
    {
        SQLiteDatabase db =this.getWritableDatabase();
        Cursor cursor=db.query("PersonenTable",new String[]{"InternalID"},"InternalID="+lookFor,null,null,null,null);
        if (cursor==null) return false;
        boolean ret=cursor.getCount()>0;
        cursor.close();
        return ret;
    }
    
    // returns e-mail, phone and address; only the e-mail is read, the rest stays empty
    String[] getInfosFromAndroidContact(ContentResolver cr, String contactId) {
        String[] ret = {"", "", ""};
        Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, "contact_id = ?", new String[]{contactId}, null);
        // When a contact has several e-mail rows, each one overwrites ret[0], so the last row read
        // is kept. With none, the empty string stays.
        while (emails.moveToNext())
            ret[0] = emails.getString(emails.getColumnIndex("data1"));
        emails.close();
        return ret;
    }

    /**
     * Only device contacts in visible groups are read. Each unseen one is stored with its display
     * name and e-mail, and the phone and address come in as the empty strings from
     * getInfosFromAndroidContact. _ID is parsed as an int because InternalID is stored as an int.
     */
    void importFromAndroid(ContentResolver cr)
    {
        final String[] from = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
        final String where = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = ?";
        final String[] selection = {"1"};
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI,from,where,selection,null);
        if(cursor != null)
        {
            while(cursor.moveToNext())
            {
                String msContactID = cursor.getString(0);
                String msName = cursor.getString(1);
                int ContactID=Integer.parseInt(msContactID);
                if(!hasPersonInternalID(ContactID)) {
                    String[] infos=getInfosFromAndroidContact(cr, msContactID);
                    insert(msName, infos[0], infos[1], infos[2], ContactID);
                }
            }
            cursor.close();
        }
    }

    /**
     * Overwrites every person column for the row whose _id is m_id. With an m_id that matches no
     * row, nothing changes.
     */
    void writeBackPerson(PersonInstanced person)
    {
        SQLiteDatabase db =this.getWritableDatabase();
        ContentValues values=new ContentValues();
        values.put("Name",person.m_name);
        values.put("EMail",person.m_email);
        values.put("Handy",person.m_handy);
        values.put("Adresse",person.m_adresse);
        values.put("InternalID",person.m_googleid);
        db.update("PersonenTable",values,"_id="+person.m_id,null);
    }

    /**
     * Writes the contact's fields over its row, sets m_personcount to the number of named persons,
     * and then replaces all its links. Deleting the old links before inserting means a person
     * removed from the list loses its link. Persons not yet stored are inserted through
     * getPersonByInstance. Datum is stored as given, without going through dateFormat.
     */
    void writeBackContact(ContactInstanced contact)
    {
        clearEmptyPersons(contact);
        SQLiteDatabase db =this.getWritableDatabase();
        ContentValues values=new ContentValues();
        contact.m_personcount=contact.m_persons.size();
        values.put("Datum",contact.m_datum);
        values.put("MitMundschutz",contact.m_withfacemask);
        values.put("Draussen",contact.m_outdoor);
        values.put("Abstand150cm",contact.m_distance150cm);
        values.put("Personenanzahl",contact.m_personcount);
        values.put("Beschreibung",contact.m_desc);
        values.put("Data",contact.m_data);
        values.put("MitLuftung",contact.m_mitlufting);
        db.update("ContactTable",values,"_id="+contact.m_id,null);
        db.delete("JoinTable","ContactID="+contact.m_id,null);
        for(int i=0;i<contact.m_persons.size();i++) {
            values=new ContentValues();
            values.put("PersonID",getPersonByInstance(contact.m_persons.get(i)));
            values.put("ContactID",contact.m_id);
            db.insert("JoinTable",null,values);
        }
    }

    /**
     * Expects a cursor positioned on a row that has every PersonenTable column. A missing column
     * gives index -1, and reading it fails.
     */
    PersonInstanced cursorToPerson(Cursor cursor)
    {
        PersonInstanced person = new PersonInstanced();
        person.m_id = cursor.getInt(cursor.getColumnIndex("_id"));
        person.m_name = cursor.getString(cursor.getColumnIndex("Name"));
        person.m_email = cursor.getString(cursor.getColumnIndex("EMail"));
        person.m_googleid = cursor.getInt(cursor.getColumnIndex("InternalID"));
        person.m_adresse = cursor.getString(cursor.getColumnIndex("Adresse"));
        person.m_handy = cursor.getString(cursor.getColumnIndex("Handy"));
        return person;
    }

    /**
     * Returns all persons in the order the table returns them. The ContactTable version below also
     * loads each contact's persons, which costs extra queries per contact.
     */
    ArrayList<PersonInstanced> queryAllPersons()
    {
        SQLiteDatabase db =this.getWritableDatabase();
        Cursor cursor=db.query("PersonenTable",null,null,null,null,null,null);
        if(cursor==null) return new ArrayList<>();
        ArrayList<PersonInstanced> ret=new ArrayList<>();
        while(cursor.moveToNext()) ret.add(cursorToPerson(cursor));
        cursor.close();
        return ret;
    }

    ArrayList<ContactInstanced> queryAllContacts()
    {
        SQLiteDatabase db =this.getWritableDatabase();
        Cursor cursor=db.query("ContactTable",null,null,null,null,null,null);
        if(cursor==null) return new ArrayList<>();
        ArrayList<ContactInstanced> ret=new ArrayList<>();
        while(cursor.moveToNext()) ret.add(cursorToContact(cursor));
        cursor.close();
        return ret;
    }

    /**
     * When no row matches, a fresh PersonInstanced is returned instead of null, so callers such as
     * the e-mail loop always get an object. The finally block closes the cursor on both paths.
     */
    PersonInstanced getPersonById(int personId)
    {
        SQLiteDatabase db=this.getWritableDatabase();
        Cursor cursor=db.query("PersonenTable",null,"_id="+personId,null,null,null,null);
        if(cursor==null) return new PersonInstanced();
        try {
            if(cursor.moveToNext()) return cursorToPerson(cursor);
            return new PersonInstanced();
        } finally {
            cursor.close();
        }
    }

    /**
     * Rebuilds the person list from the link rows. It runs one query for the ids and then one
     * getPersonById per id. A link to a deleted person gives a fresh empty PersonInstanced in the
     * list.
     */
    ContactInstanced cursorToContact(Cursor cursor)
    {
        ContactInstanced contact=new ContactInstanced();
        contact.m_id=cursor.getInt(cursor.getColumnIndex("_id"));
        contact.m_datum=cursor.getString(cursor.getColumnIndex("Datum"));
        contact.m_withfacemask=cursor.getInt(cursor.getColumnIndex("MitMundschutz"));
        contact.m_outdoor=cursor.getInt(cursor.getColumnIndex("Draussen"));
        contact.m_distance150cm=cursor.getInt(cursor.getColumnIndex("Abstand150cm"));
        contact.m_personcount=cursor.getInt(cursor.getColumnIndex("Personenanzahl"));
        contact.m_desc=cursor.getString(cursor.getColumnIndex("Beschreibung"));
        contact.m_mitlufting=cursor.getInt(cursor.getColumnIndex("MitLuftung"));
        contact.m_data=cursor.getString(cursor.getColumnIndex("Data"));
        contact.m_persons.clear();
        int[] ids=getPersonsOfContact((int)contact.m_id);
        for(int i=0;i<ids.length;i++)
            contact.m_persons.add(getPersonById(ids[i]));
        return contact;
    }

    /**
     * A missing id gives a fresh ContactInstanced after a log line, so a not-found result is not
     * null. moveToNext moves the cursor from before the first row onto it before cursorToContact
     * reads it.
     */
    ContactInstanced getContactById(int contactId)
    {
        SQLiteDatabase db=this.getWritableDatabase();
        Cursor cursor=db.query("ContactTable",null,"_id="+contactId,null,null,null,null);
        try {
            if (cursor==null || cursor.getCount()<=0 || cursor.isAfterLast())
            {
                Log.v("Corona47","Contact with the id "+contactId+" was not found!");
                return new ContactInstanced();
            }
            if(cursor.moveToNext())
            {
                cursor.getColumnIndex("_id");
                return cursorToContact(cursor);
            }
            return new ContactInstanced();
        } finally {
            if (cursor!=null) cursor.close();
        }
    }

    /**
     * Collects the persons of every contact strictly after lastContactDate. The TreeSet keeps each
     * id once, so someone met at three contacts gets one address. Persons with an empty e-mail are
     * left out, and the remaining addresses go to a chooser for any app that handles
     * message/rfc822.
     */
    void sendEMailToAllContactPersons(java.util.Date lastContactDate,Activity ownerActivity)
    {
        SQLiteDatabase db=this.getWritableDatabase();
        Cursor cursor=db.query("ContactTable",new String[]{"_id"},"Datum>\'"+dateFormat.format(lastContactDate)+"\'",null,null,null,null);
        int indexID=cursor.getColumnIndex("_id");
        TreeSet<Integer> personIds=new TreeSet<Integer>();
        while(cursor.moveToNext())
        {
            int[] ids = getPersonsOfContact(cursor.getInt(indexID));
            for (int i = 0; i < ids.length; i++)
                if (!personIds.contains(ids[i]))
                    personIds.add(ids[i]);
        }
        cursor.close();
        ArrayList<String> EMails = new ArrayList<String>();
        for (Integer id : personIds) {
            System.out.println(id);
            PersonInstanced person = getPersonById(id);
            {
                String eMail = person.m_email;
                if(eMail.length() != 0)
                    EMails.add(eMail);
            }
        }
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, EMails.toArray(new String[0]));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Coronainfektion");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Hallo, ich wollte Sie nur dar\u00fcber informieren, dass ich positiv auf Corona getestet wurde und innerhalb der Inkubationszeit Kontakt mit Ihnen hatte.\n\nDies ist eine automatisch generierte E-Mail vom Coronatagebuch");
        try {
            ownerActivity.startActivity(Intent.createChooser(emailIntent, "Sende E-Mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(ownerActivity, "Es sind keine E-Mailclients installiert.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Scans every contact and keeps those whose date lies inside a window around the check date.
     * When filterContacts is set, it also drops contacts judged low-risk by their flags. It
     * returns the kept contacts and the distinct persons linked to them, in ascending id order. A
     * contact whose Datum fails to parse is skipped after its stack trace is printed.
     */
    Pair<ArrayList<PersonInstanced>,ArrayList<ContactInstanced>> getPersonsToSend(java.util.Date symptomDate,java.util.Date testDate,boolean withSymptoms,boolean pcr,boolean antigen,boolean filterContacts)
    {
        SQLiteDatabase db =this.getWritableDatabase();
        Cursor cursor=db.query("ContactTable",null,null,null,null,null,null);
        ArrayList<ContactInstanced> contacts=new ArrayList<ContactInstanced>();
        int indexID=cursor.getColumnIndex("_id");
        TreeSet<Long> personIds=new TreeSet<Long>();
        while(cursor.moveToNext())
        {
            int contactID=cursor.getInt(indexID);
            ContactInstanced contact=cursorToContact(cursor);
            try
            {
                java.util.Date date=dateFormat.parse(contact.m_datum);
                boolean DistSafety=contact.m_distance150cm==1;
                // The flags are bits of MitMundschutz. For example, a value of 0x13 sets SelfMask,
                // OtherMask and MoreThan30Min, and a value of 4 sets only LessThan15Min.
                boolean LessThan15Min=(contact.m_withfacemask & 4)!=0;
                boolean MoreThan30Min=(contact.m_withfacemask & 0x10)!=0;
                boolean SelfMask=(contact.m_withfacemask & 1)!=0;
                boolean OtherMask=(contact.m_withfacemask & 2)!=0;
                boolean Lufting=contact.m_mitlufting==1;
                boolean Outdoor=contact.m_outdoor==1;
                // The check date is symptomDate only when withSymptoms is set and symptomDate is
                // earlier than testDate; otherwise it is testDate.
                java.util.Date CheckDate=(withSymptoms && symptomDate.compareTo(testDate)<0)? symptomDate : testDate;
                Log.v("DalbeTix","CheckDate: "+dateFormat.format(CheckDate));
                // relevant contacts lie between two days before and ten days after the check date
                java.util.Date BeforeDate=new java.util.Date();
                // The day counts are multiplied as int: 10 days is 864,000,000 ms, which stays
                // below the int limit before it is subtracted from the long time. For example,
                // with a check time of noon on day 20, only contacts strictly after noon of day 18
                // and strictly before noon of day 30 pass.
                BeforeDate.setTime(CheckDate.getTime()-(1000 * 60 * 60 * 24 *2));
                java.util.Date AfterDate=new java.util.Date();
                AfterDate.setTime(CheckDate.getTime()+(1000 * 60 * 60 * 24 *10));
                Log.v("DalbeTix","BeforeDate: "+dateFormat.format(BeforeDate));
                Log.v("DalbeTix","Afterdate: "+dateFormat.format(AfterDate));
                if (!(BeforeDate.compareTo(date)<0 && AfterDate.compareTo(date)>0)) continue;
                Log.v("DalbeTix","found: "+contact.m_desc);
                // With filterContacts set, a contact in the window is dropped when it lacks the
                // 150 cm flag, lasted under 15 min, or both sides wore masks, and at the same time
                // it lasted no more than 30 min or was outdoors or ventilated. With filterContacts
                // false, every contact in the window is kept.
                if((!DistSafety || LessThan15Min || (SelfMask && OtherMask)) && (!MoreThan30Min || Outdoor || Lufting) && filterContacts) continue;
                contacts.add(contact);
                int[] IDs=getPersonsOfContact(contactID);
                // The same person met at several kept contacts is added once, because the TreeSet
                // ignores repeats.
                for(int i=0;i<IDs.length;i++)
                    if(!personIds.contains((long)IDs[i]))
                        personIds.add((long)IDs[i]);
            }catch (java.text.ParseException e){
                e.printStackTrace();
            }
        }
        cursor.close();
        ArrayList<PersonInstanced> persons=new ArrayList<PersonInstanced>();
        for(Long id:personIds)
        {
            System.out.println(id);
            persons.add(getPersonById(id.intValue()));
        }
        return new Pair<>(persons,contacts);
    }

    /**
     * The returned cursor stays open, and the caller must close it. Rows come newest first because
     * Datum strings sort in time order.
     */
    Cursor query()
    {
        SQLiteDatabase db=this.getWritableDatabase();
        return db.query("ContactTable",null,null,null,null,null,"Datum DESC");
    }

    /**
     * Also returns an open cursor owned by the caller, sorted by name with SQLite's default text
     * collation.
     */
    Cursor queryPersons()
    {
        SQLiteDatabase db=this.getWritableDatabase();
        return db.query("PersonenTable",null,null,null,null,null,"Name ASC");
    }
}
