/*
 * Mutable person record; a negative m_id is treated by PersonAdapter as a new person.
 */
package com.dalbetix.contacttagebuch;

public class PersonInstanced {
    public long m_id = -1;
    public int m_googleid = -1;
    public String m_name = "";
    public String m_email = "";
    public String m_handy = "";
    public String m_adresse = "";

}
