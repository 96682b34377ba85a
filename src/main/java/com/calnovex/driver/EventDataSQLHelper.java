/*
 * Keeps one SQLite table of waiting periods; each row holds a start and a stop minute and hour, a
 * difference and a total. addTime inserts one row, getWaitingCount and getAllWaitingDetail read
 * the rows back in insertion order, and DeleteTable empties the table but keeps its schema.
 */
package com.calnovex.driver;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

// Stores the waiting periods of the waiting timer, one row per period.
public class EventDataSQLHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "waiting.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "waiting";

	public EventDataSQLHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " start_m INTEGER, start_h INTEGER, stop_m INTEGER, stop_h INTEGER,"
				+ " difference INTEGER, total INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table with its rows before recreating it, so stored periods
		// are lost on upgrade.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	public void addTime(int startM, int startH, int stopM, int stopH, int difference, int total) {
		ContentValues values = new ContentValues();
		values.put("start_m", startM);
		values.put("start_h", startH);
		values.put("stop_m", stopM);
		values.put("stop_h", stopH);
		values.put("difference", difference);
		values.put("total", total);
		getWritableDatabase().insert(TABLE, null, values);
	}

	public int getWaitingCount() {
		Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
		try {
			// COUNT(*) always yields one row, so the fallback of 0 applies only if the cursor
			// cannot move to that row.
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	// All periods in the order they were added.
	public List<WaitingDetail> getAllWaitingDetail() {
		List<WaitingDetail> list = new ArrayList<WaitingDetail>();
		// Ordering by the autoincrement _id gives insertion order, and the column order here must
		// match the positional getInt calls that feed WaitingDetail's constructor.
		Cursor c = getReadableDatabase().query(TABLE, new String[] { "start_m", "start_h",
				"stop_m", "stop_h", "difference", "total" }, null, null, null, null, "_id");
		try {
			while (c.moveToNext()) {
				list.add(new WaitingDetail(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3),
						c.getInt(4), c.getInt(5)));
			}
		} finally {
			c.close();
		}
		return list;
	}

	public void DeleteTable() {
		getWritableDatabase().delete(TABLE, null, null);
	}
}
