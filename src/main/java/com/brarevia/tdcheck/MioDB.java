/*
 * Opens the "mio_DB" database at version 2 with one table, misurazioni. It creates that table on
 * first use, adds a column when moving from version 1 to 2, and recreates the table on any other
 * version change.
 */
package com.brarevia.tdcheck;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MioDB extends SQLiteOpenHelper{
	/**
	 * Also compared against the on-disk version before the diary opens in MenuActivity.
	 */
	static final int DB_VERSION=2;
	static final String DB_NAME="mio_DB";
    public MioDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION );
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String ddl="";
		// Column order matters: MenuActivity reads cursor columns by position, for example valore
		// at index 2 and data at index 4.
		ddl+="CREATE TABLE misurazioni (";
		ddl+=" _id INTEGER PRIMARY KEY,";
		ddl+=" username TEXT NOT NULL,";
		ddl+=" valore INTEGER NOT NULL,";
		ddl+=" periodo TEXT NOT NULL,";
		ddl+=" data INTEGER NOT NULL,";
		ddl+=" modo TEXT NOT NULL,";
		ddl+=" upload INTEGER NOT NULL,";
		ddl+=" tipo TEXT NOT NULL,";
		ddl+=" bolo INTEGER NOT NULL,";
		ddl+=" flagpasto INTEGER NOT NULL,";
		ddl+=" chopasto INTEGER NOT NULL,";
		ddl+=" nota TEXT NOT NULL";
		// The only column with a default, matching the column the 1-to-2 upgrade adds.
		ddl+=", flagneonatale INTEGER DEFAULT 0";
		ddl+=")";
		db.execSQL(ddl);
		
			}

	@Override
	public void onUpgrade(SQLiteDatabase db, int vecchiaversione, int nuovaversione) {
        // Only 1 to 2 keeps existing rows; any other pair drops the table and its data.
        if(vecchiaversione==1 && nuovaversione==2){
            db.execSQL("ALTER TABLE misurazioni ADD COLUMN flagneonatale INTEGER DEFAULT 0");


        }
        else {
            db.execSQL("DROP TABLE IF EXISTS misurazioni");
            this.onCreate(db);
        }
	}

}
