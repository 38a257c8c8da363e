/*
 * Updates the rows matching whereClause if any exist, otherwise inserts values as a new row.
 * Returns 0 after an update, 1 after a successful insert, and -1 for a null db or a failed insert.
 */
package com.welvirel.tl.ss.music.edge.prefs;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseUpserter {

    public static int upsert(SQLiteDatabase db, String tblName, String whereClause, String[] whereArgs, ContentValues values, String[] removeColumns) {

        if(db==null)
            return -1;

        int _result = -1;

        long _itemCount = DatabaseUtils.queryNumEntries(db, tblName, whereClause, whereArgs);

        if (_itemCount != 0) {

            // The listed columns are dropped only on update, so they are set when a row is created
            // and keep their stored value afterwards. The removal changes the caller's
            // ContentValues object.
            if(removeColumns!=null){
                for(String col:removeColumns){
                    values.remove(col);
                }

            }

            db.update(tblName, values, whereClause, whereArgs);
            _result = 0;// updated

        } else {
            long newId = db.insert(tblName, null, values);

            if (newId != -1)
                _result = 1;//created
        }
        return _result;
    }
}
