/*
 * Mutable record for one contact entry and its persons; m_id starts at -1, strings start empty and
 * the counters start at zero.
 */
package com.dalbetix.contacttagebuch;

import java.util.ArrayList;

public class ContactInstanced {
    public long m_id = -1;
    public String m_datum = "";
    public String m_desc = "";
    public String m_data = "";
    public int m_mitlufting = 0;
    public int m_withfacemask = 0;
    public int m_personcount = 0;
    public int m_outdoor = 0;
    public int m_distance150cm = 0;
    public ArrayList<PersonInstanced> m_persons = new ArrayList<>();
}
