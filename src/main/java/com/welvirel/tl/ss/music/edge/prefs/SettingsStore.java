/*
 * Reads and writes key/value settings through AppProvider's content URI, tagging each row with
 * MODULE_NAME. Writers send KEY, MODULE and VALUE through insert and print any failure without
 * rethrowing. Readers query VALUE by KEY and read the first row. A missing row, a null value or an
 * error becomes a sentinel: an empty string for strings, -1993 for numbers, and null for blobs.
 */
package com.welvirel.tl.ss.music.edge.prefs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.welvirel.tl.ss.music.edge.providercustom.AppProvider;

public class SettingsStore {
    /**
     * Public and not final; every put writes its current value into the MODULE column.
     */
    public static String MODULE_NAME="TLSHORTCUT";


    static public String getString(Context context,String key){
        try {
            String _result="";
            String[] _projections = { "VALUE" };
            // With no matching row the cursor is empty, so getString throws; the exception is
            // swallowed and "" is returned.
            Cursor _cursor=context.getContentResolver().query(AppProvider.contentUri,_projections,"KEY=?",new String[]{key},null);

            if (_cursor != null) {
                _cursor.moveToFirst();
                _result=_cursor.getString(_cursor.getColumnIndex("VALUE"));
                _cursor.close();
            }


            // A stored SQL NULL comes back from getString as null and is mapped to "".
            if(_result!=null)
                return _result;

        } catch (Exception e) {
        }
        return "";

    }

    static public void putInt(Context context, String key, int value){


        try {
            ContentValues _values = new ContentValues();

            _values.put("KEY", key);
            _values.put("MODULE", MODULE_NAME);
            _values.put("VALUE", value);


            // Writes go only through insert, so whether an existing key is replaced is decided by
            // AppProvider, not by this class.
            context.getContentResolver().insert(AppProvider.contentUri, _values);
            Log.d("","");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    static public void putLong(Context context, String key, long value){


        try {
            ContentValues _values = new ContentValues();

            _values.put("KEY", key);
            _values.put("MODULE", MODULE_NAME);
            _values.put("VALUE", value);


            context.getContentResolver().insert(AppProvider.contentUri, _values);
            Log.d("","");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    static public void putString(Context context, String key, String value){


        try {
            ContentValues _values = new ContentValues();

            _values.put("KEY", key);
            _values.put("MODULE", MODULE_NAME);
            _values.put("VALUE", value);


            context.getContentResolver().insert(AppProvider.contentUri, _values);
            Log.d("","");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    static public int getInt(Context context,String key){
        try {
            // -1993 marks "missing", so a stored value of exactly -1993 cannot be told apart from
            // an absent key.
            int _result=-1993;
            String[] _projections = { "VALUE"  };
            Cursor _cursor=context.getContentResolver().query(AppProvider.contentUri,_projections,"KEY=?",new String[]{key},null);

            if (_cursor != null) {
                _cursor.moveToFirst();
                _result=_cursor.getInt(_cursor.getColumnIndex("VALUE"));
                _cursor.close();
            }

            if(_result==-1993)
                return -1993;

            return _result;

        } catch (Exception e) {
        }
        return -1993;

    }
    static public long getLong(Context context,String key){
        try {
            // Uses the same -1993 sentinel scheme as getInt, with long values.
            long _result=-1993;
            String[] _projections = { "VALUE"  };
            Cursor _cursor=context.getContentResolver().query(AppProvider.contentUri,_projections,"KEY=?",new String[]{key},null);

            if (_cursor != null) {
                _cursor.moveToFirst();
                _result=_cursor.getLong(_cursor.getColumnIndex("VALUE"));
                _cursor.close();
            }

            if(_result==-1993)
                return -1993;

            return _result;

        } catch (Exception e) {
        }
        return -1993;

    }


    static public byte[] getBlob(Context context, String key){

        try{
            String[] _projections ={"VALUE"};
            byte[] _value=null;

            Cursor _cursor=context.getContentResolver().query(AppProvider.contentUri,_projections,"KEY=?",new String[]{key},null);

            if(_cursor!=null) {
                // moveToNext from the initial position -1 lands on the first row. With no row,
                // getBlob throws; the exception is printed and null is returned.
                _cursor.moveToNext();
                _value=_cursor.getBlob(_cursor.getColumnIndex("VALUE"));
                _cursor.close();
            }

            return _value;

        }
        catch(Exception e){ e.printStackTrace();  }

        return null;

    }




}
