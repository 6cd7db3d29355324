/*
 * Creates the login table of saved DVRs on first use and keeps an in-memory id counter for new
 * rows.
 */
package icatch.video.h264;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Keeps the DVR list in table login. The list in LoginActivity holds each row's id, and a new row's
 * id is taken from maxID() after maxIDAddOne(). AUTOINCREMENT never gives an id twice, so the counter
 * starts from the largest id ever given (sqlite_sequence) and only grows.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
	private static final String LOGTAG = "__DatabaseHelper__";

	private int m_maxID = 0;

	public DatabaseHelper(Context context, String name, CursorFactory factory, int version)
	{
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		Log.i(LOGTAG, "__onCreate__");
		db.execSQL("create table login (id integer primary key autoincrement, dvr_name text, user text, "
				+ "password text, ip text, port text, stream_type integer);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	@Override
	public void onOpen(SQLiteDatabase db)
	{
		// sqlite_sequence has a row for login only after an AUTOINCREMENT id has been issued. On a
		// fresh table moveToFirst fails and the counter stays 0.
		Cursor cursor = db.rawQuery("select seq from sqlite_sequence where name=?", new String[] {"login"});
		if(cursor.moveToFirst())
			setMaxID(cursor.getInt(0));
		cursor.close();
	}

	public int maxID()
	{
		return m_maxID;
	}

	public void setMaxID(int id)
	{
		// Only raises the counter, so reading the sequence on each open never moves it back below
		// ids already handed out in memory.
		if(id > m_maxID)
			m_maxID = id;
	}

	public void maxIDAddOne()
	{
		// The caller increments first and then reads maxID() as the new row's id; from 7, the next
		// row gets 8.
		m_maxID++;
	}
}
