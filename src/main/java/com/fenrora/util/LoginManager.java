/*
 * Keeps host-keyed login records in a static Hashtable and persists them as JSON in login.db
 * through FileOperator. The singleton loads the file once, when it is first created. add and del
 * change the table and then write it all out through save. find looks a record up by host and, by
 * default, returns only records marked authenticated, which add sets but load does not.
 */
package com.fenrora.util;

import com.fenrora.core.util.FileOperator;

import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public final class LoginManager
{

    private static final String NAME_EXTERN = "login.db";

    private static LoginManager instance = null;

    /**
     * Static, so every instance shares one table; there is one entry per host, and a later put for
     * the same host replaces the earlier one.
     */
    private static Hashtable<String, LoginInfo> hash = new Hashtable<String, LoginInfo>();

    public static class LoginInfo{
        public String    username = "";
        public String    password = "";
        public String    host = "";

        /**
         * Not written to the file, so records read by load start unauthenticated.
         */
        public boolean  auth = false;

        public LoginInfo( String a_host, String a_username, String a_password ){
        	host = a_host;
        	username = a_username;
        	password = a_password;
        }
    }

    private LoginManager(){
    	load();
    }

    public void load(){
        byte[] data = FileOperator.read(NAME_EXTERN);
        if ( data != null ){
            try{
                String loginstr = new String( data, "UTF-8" );
                JSONTokener tokenparser  = new JSONTokener( loginstr );
                JSONObject  root         = new JSONObject(tokenparser);
                // The expected shape is {"login":[[host, username, password], ...]}; a missing
                // array or a malformed entry ends in the catch, keeping the entries already read.
                JSONArray   array = root.optJSONArray( "login" );
                int elemlen = array.length();
                 for( int i = 0; i < elemlen; ++ i ){
                    JSONArray elemarray = array.getJSONArray( i );
                    String host = elemarray.getString( 0 );
                    String username = elemarray.getString(1);
                    String password = elemarray.getString( 2 );
                    LoginInfo li = new LoginInfo( host, username, password );
                    hash.put(host, li);
                }
            }catch( Exception e ){
                e.printStackTrace();
            }
        }
    }

    public boolean save(){
    	boolean result = false;
        try{
            JSONStringer  root = new JSONStringer();
            root.object();
            JSONArray     array = new JSONArray();
            Enumeration<String> keys = hash.keys();
            while( keys.hasMoreElements() ){
                String key = keys.nextElement();
                LoginInfo li = hash.get(key);
                if ( key == null || li == null ) continue;
                JSONArray   elemarray = new JSONArray();
                elemarray.put( li.host );
                elemarray.put( li.username );
                elemarray.put( li.password );
                array.put( elemarray );
            }
            // Writes the entries as the login array, in the layout load reads back.
            root.key( "login" ).value( array );
            root.endObject();
            byte[] data = root.toString().getBytes( "UTF-8" );
            FileOperator.write(NAME_EXTERN, data);
            result = true;
        }catch( Exception e ){
        	result = false;
            e.printStackTrace();
        }
    	return result;
    }

    /**
     * Any null argument returns false without changing the table; otherwise the record replaces
     * any existing one for host, and the result of save is returned.
     */
    public boolean add( String host, String username, String password ){
        if ( host == null || username == null || password == null )
            return false;
        LoginInfo li = new LoginInfo( host, username, password );
        li.auth = true;
        hash.put( host, li );
        return save();
    }

    public boolean del(String host){
        if ( host == null )
            return false;

        // Removing an absent host changes nothing, but the file is still written again.
        hash.remove( host );

     return save();
    }

    /**
     * Created lazily on the first call; the constructor loads the file.
     */
    public final static LoginManager getInstance()
    {
        if (instance == null)
        {
            instance = new LoginManager();
        }
        return instance;
    }

    public LoginInfo find(String host){
    	return find( host, true );
    }

    /**
     * Scans the keys instead of calling get, with the same match; a null host matches nothing and
     * returns null. With needauth true, a record loaded from the file and not added again is
     * hidden.
     */
    public LoginInfo find(String host, boolean needauth ){
        Enumeration<String> keys = hash.keys();
        while( keys.hasMoreElements() ){
            String key = keys.nextElement();
            // Matches only the key equal to host.
            if ( key.equals(host) ){
                LoginInfo  li= hash.get( key );
                if ( li == null ) return null;
                if ( needauth && ! li.auth )
                    return null;
                return li;
            }
        }
        return null;
    }
}
