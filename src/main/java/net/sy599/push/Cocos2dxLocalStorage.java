package net.sy599.push;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** The game's local storage, shared with the scripts' localStorage: a key/value table in SQLite. */
public class Cocos2dxLocalStorage {
	private static SQLiteDatabase db;
	private static String table;

	public static void init(Context context, String dbName, String tableName) {
		destroy();
		table = tableName;
		db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table + "(key TEXT PRIMARY KEY, value TEXT)");
	}

	/** The stored value, or "" when there is none. */
	public static String getItem(String key) {
		Cursor cursor = db.rawQuery("SELECT value FROM " + table + " WHERE key=?", new String[]{key});
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : "";
		} finally {
			cursor.close();
		}
	}

	public static void setItem(String key, String value) {
		db.execSQL("REPLACE INTO " + table + "(key, value) VALUES(?, ?)", new Object[]{key, value});
	}

	public static void destroy() {
		if (db != null) {
			db.close();
			db = null;
		}
	}
}
