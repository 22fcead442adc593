/*
 * Holds user details as string key/value pairs in one Hashtable, with named accessors that read
 * and write email and name under fixed keys in that same map.
 */
package com.evdedex.mobile.android;

import java.util.Hashtable;

public class UserData
{
       private static final String LIO_EMAIL_ADDRESS = "lio_emailAddress";
       private static final String LIO_NAME    = "lio_name";
       
       /**
        * Hashtable rejects null keys and values, so put or either setter called with null throws
        * NullPointerException.
        */
       private Hashtable<String, String> data = new Hashtable<String, String>();

       public void     put(String key, String value)
       { data.put(key, value);}
       
       public String   get(String key)
       {return data.get(key);}
       
       public String getEmailAddress() 
       {
         return data.get(LIO_EMAIL_ADDRESS);
       }

       public void setEmailAddress(String emailAddress) 
       {
         data.put(LIO_EMAIL_ADDRESS, emailAddress);
       }

       public String getName() 
       {
         return data.get(LIO_NAME);
       }

       public void setName(String name) 
       {
         data.put(LIO_NAME, name);
       }
}
