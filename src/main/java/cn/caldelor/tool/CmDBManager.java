/*
 * Stores saved accounts in a SQLite table whose username primary key allows only one row per name,
 * so saving an existing name overwrites that row. Every read builds fresh CmAccount objects sorted
 * by NEWEST_FIRST. The full list and the last-login lookup share query(), and the lookup limits it
 * to one row.
 */
package cn.caldelor.tool;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 本机保存的账号（用户名、密码、时间），最新登录的排在最前
 */
public class CmDBManager extends SQLiteOpenHelper {

	private static final String DB_NAME = "cm_account.db";

	private static final String TABLE = "account";

	// 同一秒内保存的账号，按保存先后排序
	private static final String NEWEST_FIRST = "time DESC, rowid DESC";

	public CmDBManager(Context context) {
		// Schema version 1; onUpgrade is empty, so raising this number would leave the existing
		// table unchanged.
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (username TEXT PRIMARY KEY, password TEXT, time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// 保存账号；已有同名账号时替换
	public void add(CmAccount account) {
		ContentValues values = new ContentValues();
		values.put("username", account.username);
		values.put("password", account.password);
		values.put("time", account.time);
		// REPLACE deletes the old row and inserts a new one with a fresh rowid, so an account
		// saved again at time 100 sorts before another account saved earlier at time 100.
		getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	// 更新账号的密码和登录时间；没有该账号时新增
	public void update(CmAccount account) {
		add(account);
	}

	public void delete(CmAccount account) {
		// Matches on username only; deleting a name that is not stored changes nothing.
		getWritableDatabase().delete(TABLE, "username = ?", new String[] { account.username });
	}

	public boolean queryExistByUsername(String username) {
		Cursor c = getReadableDatabase().query(TABLE, null, "username = ?", new String[] { username }, null, null, null);
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	// 返回该账号保存的密码，没有时为null
	public String queryByUsername(String username) {
		Cursor c = getReadableDatabase().query(TABLE, new String[] { "password" }, "username = ?", new String[] { username }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	public List<CmAccount> queryAllDescTime() {
		return query(null);
	}

	// 最后登录的账号；没有账号时各字段为null
	public CmAccount queryLastLoginAccount() {
		List<CmAccount> accounts = query("1");
		// The (String) cast selects the two-string constructor, so the empty result's time is the
		// current second, not 0.
		return accounts.isEmpty() ? new CmAccount(null, (String) null) : accounts.get(0);
	}

	private List<CmAccount> query(String limit) {
		List<CmAccount> accounts = new ArrayList<CmAccount>();
		// A null limit returns every row; the three columns are read back below by index 0 to 2 in
		// this order.
		Cursor c = getReadableDatabase().query(TABLE, new String[] { "username", "password", "time" }, null, null, null, null, NEWEST_FIRST, limit);
		try {
			while (c.moveToNext()) {
				accounts.add(new CmAccount(c.getString(0), c.getString(1), c.getLong(2)));
			}
		} finally {
			c.close();
		}
		return accounts;
	}
}
