/*
 * Keeps saved login rows (sid, name, pwd, bs, isck) in one SQLite table and reads and writes them
 * mostly by user name. Lookups that return a Cursor leave it open, so the caller owns it and must
 * close it. The methods that build Login_user lists copy every row and then close both the cursor
 * and the database. Saving a new user is split into two calls: setIsCK stages the name, password
 * and isck value, and add inserts them together with the sid taken from a Login_user.
 */
package com.tellanor.zhihuimendian.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tellanor.zhihuimendian.entity.Login_user;

import java.util.ArrayList;
import java.util.List;

// 数据库的帮助类，在此类中完成对数据库中表的创建和版本的更新等工作
public class Login_DBHelper extends SQLiteOpenHelper {
	// 定义常量数据库的名字
	public static final String DB_NAME = "user.db";
	// 定义版本号
	public static final int VERSION = 1;
	// 定义表名
	public static final String TABLE = "login_table";
	// 添加标记常量
	private static final String TAG = "Login_DBHelper";

	// 定义构造器
	public Login_DBHelper(Context context) {
		// The helper opens or creates user.db at version 1, and onCreate runs only when the
		// database does not exist yet.
		super(context, DB_NAME, null, VERSION);
	}

	// 此表用来存放用户数据
	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id is the only unique column, so two rows can share a name or sid, and the name-keyed
		// updates below change every matching row.
		db.execSQL("create table if not exists "
				+ TABLE
				+ " (_id integer primary key autoincrement, "
				+ "sid text not null, "
				+ "name text not null, "
				+ "pwd text not null, "
				+ "bs integer not null, "
				+ "isck integer not null)");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	// 插入用户记录
	public long insert(String sid, String uname, String passw, int bs, int isck) {
		// 获取对象
		SQLiteDatabase db = this.getWritableDatabase();
		// ContentValues对象保存要插入表中的列及数据
		ContentValues cv = new ContentValues();
		cv.put("sid", sid);
		cv.put("name", uname);
		cv.put("pwd", passw);
		cv.put("bs", bs);
		cv.put("isck", isck);
		// 执行插入操作
		return db.insert(TABLE, null, cv);
	}

	/**
	 * Changes only the bs column of every row whose name equals type and returns the number of
	 * rows changed, which is 0 when the name is absent.
	 */
	public long update(String type, int bs) {
		// 获取对象
		SQLiteDatabase db = this.getWritableDatabase();
		// ContentValues对象保存要更新表中的列及数据
		ContentValues cv = new ContentValues();
		cv.put("bs", bs);
		// 执行更新操作
		return db.update(TABLE, cv, " name=?", new String[] { type });
	}

	/**
	 * Sets isck and bs together, in one update statement, on the rows whose name equals type.
	 */
	public long updateIsCk(String type, int isck, int bs) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("isck", isck);
		cv.put("bs", bs);
		// 执行更新操作
		return db.update(TABLE, cv, " name=?", new String[] { type });
	}

	// 根据用户的姓名找id
	public Cursor getId(String name) {
		// 获取连接数据库操作对象
		SQLiteDatabase db = this.getReadableDatabase();
		// 执行查询命令
		Cursor cursor = db.rawQuery("select sid, pwd from " + TABLE
				+ " where name=?", new String[] { name });

		// The cursor holds sid and pwd for each row with that name, or no rows at all.
		return cursor;
	}

	public List<Login_user> getIsCk(int ck) {
		List<Login_user> list = new ArrayList<Login_user>();
		Login_user login_user;

		SQLiteDatabase db = this.getReadableDatabase();
		// ck is passed as a string argument, so ck 1 becomes "1", which SQLite compares against
		// the integer column.
		Cursor mCursor = db.rawQuery("select name , pwd from login_table where isck=?", new String[]{String.valueOf(ck)}, null);

		while (mCursor.moveToNext()) {
			login_user = new Login_user();
			login_user.setUsername(mCursor.getString(mCursor.getColumnIndex("name")));
			login_user.setPassword(mCursor.getString(mCursor.getColumnIndex("pwd")));
			list.add(login_user);
		}
		// Unlike the lookups that return a cursor, this method closes the cursor and the database
		// before returning the copied rows.
		mCursor.close();
		db.close();

		return list;
	}

	// 根据用户的姓名定位密码
	public Cursor getPwd(String name) {
		// 获取连接数据库操作对象
		SQLiteDatabase db = this.getReadableDatabase();
		// 执行查询命令
		Cursor cursor = db.rawQuery("select pwd from " + TABLE
				+ " where name=?", new String[] { name });

		return cursor;
	}

	// 根据用户的姓名定位sid
	public Cursor getSid(String name) {
		// 获取连接数据库操作对象
		SQLiteDatabase db = this.getReadableDatabase();
		// 执行查询命令
		Cursor cursor = db.rawQuery("select sid from " + TABLE
				+ " where name=?", new String[] { name });

		return cursor;
	}

	// 根据用户的姓名找模式
	public Cursor getbs(String name) {
		// 获取连接数据库操作对象
		SQLiteDatabase db = this.getReadableDatabase();
		// 执行查询命令
		Cursor cursor = db.rawQuery("select bs from " + TABLE
				+ " where name=?", new String[] { name });

		return cursor;
	}

	// 根据用户的姓名找记住密码状态
	public Cursor getCk(String name) {
		// 获取连接数据库操作对象
		SQLiteDatabase db = this.getReadableDatabase();
		// 执行查询命令
		Cursor cursor = db.rawQuery("select isck from " + TABLE
				+ " where name=?", new String[] { name });
		return cursor;
	}
	
	public List<Login_user> getAll() {
		List<Login_user> list = new ArrayList<Login_user>();
		Login_user login_user;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor mCursor = db.rawQuery("select * from " + TABLE, null);

		while (mCursor.moveToNext()) {
			login_user = new Login_user();

			login_user.setUsername(mCursor.getString(mCursor
					.getColumnIndex("name")));
			login_user
					.setPassword(mCursor.getString(mCursor.getColumnIndex("pwd")));
			// isck is copied into the remember-password flag and bs into the auto-login flag of
			// each returned object.
			login_user.setRememberPass(mCursor.getInt(mCursor.getColumnIndex("isck")));
			login_user.setAutoLogin(mCursor.getInt(mCursor.getColumnIndex("bs")));

			list.add(login_user);
		}
		mCursor.close();
		db.close();

		return list;
	}

	// 根据sid删除该记录
	public int delete(String sid) {
		// 获取对象
		SQLiteDatabase db = this.getWritableDatabase();
		// 执行删除命令
		return db.delete(TABLE, " sid=?", new String[] { sid });
	}

	// 删除所有记录
	public int deleteAll() {
		// A null where clause removes every row, and db.delete returns how many rows were removed.
		SQLiteDatabase db = this.getReadableDatabase();

		int result = db.delete(TABLE, null, null);

		db.close();

		return result;
	}
	
	// 插入用户记录
	public long insert(List<Login_user> list, String sid) {
		// 获取对象
		SQLiteDatabase db = this.getReadableDatabase();

		// Only the row id of the last insert is returned. An empty list inserts nothing and
		// returns 0, and a failed row gives -1.
		long initLong = 0;

		for (Login_user login_user : list) {
			// ContentValues对象保存要插入表中的列及数据
			ContentValues cv = new ContentValues();
			// Every row gets the same sid argument, whatever sid the Login_user objects hold.
			cv.put("sid", sid);
			cv.put("name", login_user.getUsername());
			cv.put("pwd", login_user.getPassword());
			cv.put("bs", login_user.getAutoLogin());
			cv.put("isck", login_user.getRememberPass());
			// 执行插入操作
			initLong = db.insert(TABLE, null, cv);
		}
		db.close();
		return initLong;
	}

	/**
	 * These values are staged by setIsCK and read by add, and they last only as long as this
	 * helper instance.
	 */
	private int ckValue;
	private String ckName, ckPwd;

	// 根据用户名取该行
	public Cursor get(String name) {
		SQLiteDatabase db = this.getReadableDatabase();
		return db.rawQuery("select * from " + TABLE + " where name=?", new String[] { name });
	}

	// 更新该用户名的密码和sid
	public long update(Login_user user) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("pwd", user.getPassword());
		cv.put("sid", user.getSid());
		// Rows are matched by user name; when no row has that name, nothing is written and 0 is
		// returned.
		return db.update(TABLE, cv, " name=?", new String[] { user.getUsername() });
	}

	// 记住下次add要保存的用户名、密码和记住密码状态
	public void setIsCK(Context context, int isck, String name, String pwd) {
		// The context argument is not used; only the three values are stored.
		ckValue = isck;
		ckName = name;
		ckPwd = pwd;
	}

	public long add(Login_user user) {
		// add must follow setIsCK because it takes the name, password and isck from the staged
		// fields. Before any setIsCK call these are null and 0, the not null columns reject the
		// row, and insert returns -1. bs is always saved as 1.
		return insert(user.getSid(), ckName, ckPwd, 1, ckValue);
	}
}
