/*
 * Keeps saved user accounts in a local SQLite table, one row per uid, and maps each row to and
 * from a UserBean. Callers take the process-wide instance from getInstance and call init with a
 * Context before anything else, because every query goes through mHolder. If init has not run, or
 * destroy has cleared mHolder, each method's catch block absorbs the resulting exception and
 * returns null or 0. Rows are never physically removed: deleteUser blanks them, and the listing
 * queries then skip any row whose column 1 is empty.
 */
package com.valvobex.center.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.valvobex.center.bean.UserBean;
import com.valvobex.utils.SDKLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DBHelper {

    /**
     * Name of the folder under the app's external files directory where an older copy of the
     * database may still sit; init looks there only to migrate it.
     */
    private static final String DB_DIR_NAME = "S3SDK";
    private static final String DB_FILE_NAME = "YXC.db";

    private static final String TAG = "DBHelper";

    /**
     * Lazily created shared instance; destroy resets it to null so the next getInstance builds a
     * fresh helper that needs init again.
     */
    private static DBHelper mHelper = null;

    /**
     * Null until init runs and again after destroy; every read and write goes through it.
     */
    private DBOpenHelper mHolder = null;

    /**
     * The method is synchronized, so two threads cannot both see null and each create an instance.
     */
    public synchronized static DBHelper getInstance() {
        if (null == mHelper) {
            mHelper = new DBHelper();
        }
        return mHelper;
    }

    /**
     * Must run before any query; calling it again replaces mHolder without closing the previous
     * one.
     */
    public void init(Context context) {
        File file = context.getDatabasePath(DB_FILE_NAME);
        File dbDir = file.getParentFile();
        // The parent folder of the internal database path is created first, so the copy in
        // moveDatabase has somewhere to write.
        if (null != dbDir && !dbDir.exists()) {
            dbDir.mkdirs();
        }
        File legacyFile = new File(new File(context.getExternalFilesDir(null), DB_DIR_NAME),
                DB_FILE_NAME);
        // The legacy copy is migrated only when no internal database exists yet, so an internal
        // file is never overwritten; once migrated, the legacy file is gone and this branch is
        // skipped.
        if (!file.exists() && legacyFile.exists()) {
            moveDatabase(legacyFile, file);
        }
        SDKLogger.d(TAG, "goto internal storage openOrCreateDatabase ");
        // The absolute path is passed as the database name; SQLiteOpenHelper opens a name that
        // starts with a path separator at that exact location.
        mHolder = new DBOpenHelper(context, file.getAbsolutePath());
    }

    /**
     * Copies rather than renames, because the source and target sit on different storage areas;
     * the source is removed only after a complete copy.
     */
    private void moveDatabase(File from, File to) {
        InputStream in = null;
        OutputStream out = null;
        // Stays false if reading or writing fails partway, or if closing either stream throws, so
        // a half-written target is never kept.
        boolean copied = false;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            copied = true;
        } catch (IOException e) {
            SDKLogger.e(TAG, "moveDatabase exception: " + e.getLocalizedMessage());
        } finally {
            try {
                if (null != in) {
                    in.close();
                }
                if (null != out) {
                    out.close();
                }
            } catch (IOException e) {
                copied = false;
            }
        }
        // On success the legacy file is deleted so the migration cannot run twice. On failure the
        // partial target is deleted, so the next init finds no internal file and tries the copy
        // again.
        if (copied) {
            from.delete();
        } else {
            to.delete();
        }
    }

    /**
     * Returns null, not an empty list, when the table has no matching rows or a query fails;
     * callers must check for null.
     */
    public List<UserBean> getAllUsers() {
        List<UserBean> users = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mHolder.getReadableDatabase();
            // The filter drops rows whose column 1 is exactly the empty string, which is how
            // deleteUser marks a row. Under SQLite's IS NOT, a NULL value still passes. Rows are
            // ordered by column 9, descending. Example: rows with column 9 values 300 and 100,
            // plus a blanked row, give a list of two with 300 first.
            String sql = "SELECT * FROM " + DBOpenHelper.TABLE_USERS_NAME + " WHERE "
                    + UserBean.USER_COLUMNS[1] + " IS NOT \'\'" + " ORDER BY "
                    + UserBean.USER_COLUMNS[9] + " DESC";
            cursor = db.rawQuery(sql, null);
            if (null == cursor || cursor.getCount() <= 0) {
                return users;
            }
            // The list is created only after at least one row is known to exist, which is why the
            // empty case returns null.
            users = new ArrayList<UserBean>();
            UserBean userBean = null;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                userBean = new UserBean();
                userBean.setUId(cursor.getLong(cursor.getColumnIndex(UserBean.USER_COLUMNS[0])));
                userBean.setToken(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[1])));
                userBean.setUName(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[2])));
                userBean.setPwd(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[3])));
                userBean.setNickName(cursor
                        .getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[4])));
                userBean.setPhone(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[5])));
                userBean.setAge(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[6])));
                userBean.setImageUrl(cursor.getString(cursor
                        .getColumnIndex(UserBean.USER_COLUMNS[7])));
                // Column 8 is stored as an integer; only the value 1 maps to true, and any other
                // value, including 0 or NULL, maps to false.
                userBean.setThird(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[8])) == 1 ? true
                        : false);
                userBean.setLastLoginTime(cursor.getLong(cursor
                        .getColumnIndex(UserBean.USER_COLUMNS[9])));
                userBean.setLoginedTime(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[10])));
                userBean.setUserType(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[11])));
                users.add(userBean);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            SDKLogger.e(TAG, "getAllUsers exception: " + e.getLocalizedMessage());
            e.printStackTrace();
            // Any rows read before the failure are discarded, so a caller never receives a partial
            // list.
            users = null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return users;
    }

    public UserBean getUserById(long userId) {
        UserBean userBean = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mHolder.getReadableDatabase();
            // Column 0 is the primary key, so at most one row can match and only the first is
            // read.
            cursor = db.query(DBOpenHelper.TABLE_USERS_NAME, UserBean.USER_COLUMNS,
                    UserBean.USER_COLUMNS[0] + "=?", new String[] {Long.toString(userId)}, null,
                    null, null);
            if (null == cursor || cursor.getCount() <= 0) {
                return userBean;
            }
            cursor.moveToFirst();
            userBean = new UserBean();
            userBean.setUId(cursor.getLong(cursor.getColumnIndex(UserBean.USER_COLUMNS[0])));
            userBean.setToken(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[1])));
            userBean.setUName(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[2])));
            userBean.setPwd(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[3])));
            userBean.setNickName(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[4])));
            userBean.setPhone(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[5])));
            userBean.setAge(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[6])));
            userBean.setImageUrl(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[7])));
            userBean.setThird(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[8])) == 1 ? true
                    : false);
            userBean.setLastLoginTime(cursor.getLong(cursor
                    .getColumnIndex(UserBean.USER_COLUMNS[9])));
            userBean.setLoginedTime(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[10])));
            userBean.setUserType(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[11])));
        } catch (Exception e) {
            SDKLogger.e(TAG, "getUserById exception: " + e.getLocalizedMessage());
            e.printStackTrace();
            userBean = null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return userBean;
    }

    public UserBean getVisitor() {
        UserBean userBean = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mHolder.getReadableDatabase();
            // Looks up the row whose column 11 equals 1. The argument is bound as the text "1",
            // but the column has integer affinity, so SQLite compares it as the number 1. If
            // several rows match, only the first one returned is used.
            cursor = db.query(DBOpenHelper.TABLE_USERS_NAME, UserBean.USER_COLUMNS,
                    UserBean.USER_COLUMNS[11] + "=?", new String[] {Long.toString(1)}, null, null,
                    null);
            if (null == cursor || cursor.getCount() <= 0) {
                return userBean;
            }
            cursor.moveToFirst();
            userBean = new UserBean();
            userBean.setUId(cursor.getLong(cursor.getColumnIndex(UserBean.USER_COLUMNS[0])));
            userBean.setToken(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[1])));
            userBean.setUName(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[2])));
            userBean.setPwd(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[3])));
            userBean.setNickName(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[4])));
            userBean.setPhone(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[5])));
            userBean.setAge(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[6])));
            userBean.setImageUrl(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[7])));
            userBean.setThird(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[8])) == 1 ? true
                    : false);
            userBean.setLastLoginTime(cursor.getLong(cursor
                    .getColumnIndex(UserBean.USER_COLUMNS[9])));
            userBean.setLoginedTime(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[10])));
            userBean.setUserType(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[11])));
        } catch (Exception e) {
            SDKLogger.e(TAG, "getUserById exception: " + e.getLocalizedMessage());
            e.printStackTrace();
            userBean = null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return userBean;
    }

    /**
     * Inserts when no row has the bean's uid and updates otherwise. Returns the number of rows
     * updated, or the row id from insert (-1 when the insert fails). Returns 0 for a null bean or
     * on any exception.
     */
    public long saveUser(UserBean userBean) {
        if (null == userBean) {
            return 0;
        }
        long ret = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mHolder.getReadableDatabase();
            // This lookup only checks whether the uid already exists; its result decides between
            // update and insert.
            cursor = db.query(DBOpenHelper.TABLE_USERS_NAME,
                    new String[] {UserBean.USER_COLUMNS[0]}, UserBean.USER_COLUMNS[0] + "=?",
                    new String[] {Long.toString(userBean.getUId())}, null, null, null);
            ContentValues values = new ContentValues();
            // On update, only values that look set are written, so an incomplete bean does not
            // wipe stored data. Example: a bean with an empty token and a null password leaves the
            // stored columns 1 and 3 unchanged.
            if ((null != cursor) && cursor.getCount() > 0) {
                if (userBean.getUId() > 0) {
                    values.put(UserBean.USER_COLUMNS[0], userBean.getUId());
                }
                if (!TextUtils.isEmpty(userBean.getToken())) {
                    values.put(UserBean.USER_COLUMNS[1], userBean.getToken());
                }
                // Name, nickname, phone and image URL skip only null, so an empty string does
                // overwrite and clear these columns, unlike the token and password above.
                if (null != userBean.getUName()) {
                    values.put(UserBean.USER_COLUMNS[2], userBean.getUName());
                }
                if (!TextUtils.isEmpty(userBean.getPwd())) {
                    values.put(UserBean.USER_COLUMNS[3], userBean.getPwd());
                }
                if (null != userBean.getNickName()) {
                    values.put(UserBean.USER_COLUMNS[4], userBean.getNickName());
                }
                if (null != userBean.getPhone()) {
                    values.put(UserBean.USER_COLUMNS[5], userBean.getPhone());
                }
                // Age 0 is written, while a negative age leaves the stored value alone.
                if (userBean.getAge() >= 0) {
                    values.put(UserBean.USER_COLUMNS[6], userBean.getAge());
                }
                if (null != userBean.getImageUrl()) {
                    values.put(UserBean.USER_COLUMNS[7], userBean.getImageUrl());
                }
                // Column 8 is always written on update, so a bean with the flag false resets a
                // stored 1 to 0.
                if (!userBean.isThird()) {
                    values.put(UserBean.USER_COLUMNS[8], 0);
                } else {
                    values.put(UserBean.USER_COLUMNS[8], 1);
                }
                // Columns 10 and 11 are never touched on update: the login count changes only
                // through updateLoginedTime, and the user type stays as it was inserted.
                if (userBean.getLastLoginTime() > 0) {
                    values.put(UserBean.USER_COLUMNS[9], userBean.getLastLoginTime());
                }
                ret = mHolder.getWritableDatabase().update(DBOpenHelper.TABLE_USERS_NAME, values,
                        UserBean.USER_COLUMNS[0] + "=?", new String[] {Long.toString(userBean.getUId())});
                SDKLogger.d(TAG, userBean.toString() + " update result: " + ret);
            } else {
                // On insert, every column is written as is, including nulls and zeros, because
                // there is no stored value to keep.
                values.put(UserBean.USER_COLUMNS[0], userBean.getUId());
                values.put(UserBean.USER_COLUMNS[1], userBean.getToken());
                values.put(UserBean.USER_COLUMNS[2], userBean.getUName());
                values.put(UserBean.USER_COLUMNS[3], userBean.getPwd());
                values.put(UserBean.USER_COLUMNS[4], userBean.getNickName());
                values.put(UserBean.USER_COLUMNS[5], userBean.getPhone());
                values.put(UserBean.USER_COLUMNS[6], userBean.getAge());
                values.put(UserBean.USER_COLUMNS[7], userBean.getImageUrl());
                values.put(UserBean.USER_COLUMNS[8], userBean.isThird() ? 1 : 0);
                values.put(UserBean.USER_COLUMNS[9], userBean.getLastLoginTime());
                values.put(UserBean.USER_COLUMNS[10], userBean.getLoginedTime());
                values.put(UserBean.USER_COLUMNS[11], userBean.getUserType());
                // insert returns SQLite's row id. Column 0 is declared Long rather than INTEGER
                // PRIMARY KEY, so it does not alias the row id, and the returned value can differ
                // from the uid.
                ret = mHolder.getWritableDatabase().insert(DBOpenHelper.TABLE_USERS_NAME, null, values);
                SDKLogger.d(TAG, userBean.toString() + " insert result: " + ret);
            }
        } catch (Exception e) {
            SDKLogger.e(TAG, "saveUser exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Writes only column 10 for the bean's uid and returns the number of rows changed: 0 when no
     * row has that uid, on a null bean, or on failure.
     */
    public int updateLoginedTime(UserBean userBean) {
        if (null == userBean) {
            return 0;
        }
        int result = 0;
        try {
            ContentValues values = new ContentValues();
            values.put(UserBean.USER_COLUMNS[10], userBean.getLoginedTime());
            result = mHolder.getWritableDatabase().update(
                    DBOpenHelper.TABLE_USERS_NAME,
                    values,
                    UserBean.USER_COLUMNS[0] + "=?",
                    new String[] {Long.toString(userBean.getUId())});
            SDKLogger.d(TAG, "updateLoginedTime " + userBean.getLoginedTime() + " result: "
                    + result);
        } catch (Exception e) {
            SDKLogger.e(TAG, "updateLoginedTime exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return result;
    }

    // Keeps the row but blanks its account data
    public int deleteUser(UserBean userBean) {
        // Works through update, not delete, so it changes nothing and returns 0 when no row has
        // the bean's uid.
        if (null == userBean) {
            return 0;
        }
        int result = 0;
        try {
            ContentValues values = new ContentValues();
            values.put(UserBean.USER_COLUMNS[0], userBean.getUId());
            values.put(UserBean.USER_COLUMNS[1], "");
            values.put(UserBean.USER_COLUMNS[2], "");
            values.put(UserBean.USER_COLUMNS[3], "");
            values.put(UserBean.USER_COLUMNS[4], "");
            values.put(UserBean.USER_COLUMNS[5], "");
            values.put(UserBean.USER_COLUMNS[6], 0);
            values.put(UserBean.USER_COLUMNS[7], "");
            values.put(UserBean.USER_COLUMNS[8], 0);
            // Columns 9 and 10 are taken from the passed bean, not from the stored row, so the
            // caller's values replace what was saved.
            values.put(UserBean.USER_COLUMNS[9], userBean.getLastLoginTime());
            values.put(UserBean.USER_COLUMNS[10], userBean.getLoginedTime());
            // Resetting column 11 to 0 means getVisitor no longer finds this row. Blanking column
            // 1 above hides it from getAllUsers and getLastLoginUser.
            values.put(UserBean.USER_COLUMNS[11], 0);
            result = mHolder.getWritableDatabase().update(
                    DBOpenHelper.TABLE_USERS_NAME,
                    values,
                    UserBean.USER_COLUMNS[0] + "=?",
                    new String[] {Long.toString(userBean.getUId())});
            SDKLogger.d(TAG, "deleteUser result: " + result);
        } catch (Exception e) {
            SDKLogger.e(TAG, "deleteUser exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        // This runs after the try block whether or not the update succeeded, so it logs the final
        // result, 0 on failure.
        SDKLogger.d(TAG, userBean.toString() + " deleteUser result: " + result);
        return result;
    }

    /**
     * Same filter and ordering as getAllUsers, but LIMIT 1 keeps only the row with the largest
     * column 9. Returns null when no row passes the filter or the query fails.
     */
    public UserBean getLastLoginUser() {
        UserBean userBean = null;
        Cursor cursor = null;
        try {
            String sql = "SELECT * FROM " + DBOpenHelper.TABLE_USERS_NAME + " WHERE "
                    + UserBean.USER_COLUMNS[1] + " IS NOT \'\'" + " ORDER BY "
                    + UserBean.USER_COLUMNS[9] + " DESC" + " LIMIT 1";
            cursor = mHolder.getReadableDatabase().rawQuery(sql, null);
            if (null == cursor || cursor.getCount() <= 0) {
                return userBean;
            }
            userBean = new UserBean();
            // Because getCount was already checked above, moveToFirst succeeds here and the bean
            // is always filled.
            if (cursor.moveToFirst()) {
                userBean.setUId(cursor.getLong(cursor.getColumnIndex(UserBean.USER_COLUMNS[0])));
                userBean.setToken(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[1])));
                userBean.setUName(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[2])));
                userBean.setPwd(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[3])));
                userBean.setNickName(cursor
                        .getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[4])));
                userBean.setPhone(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[5])));
                userBean.setAge(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[6])));
                userBean.setImageUrl(cursor.getString(cursor
                        .getColumnIndex(UserBean.USER_COLUMNS[7])));
                userBean.setThird(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[8])) == 1 ? true
                        : false);
                userBean.setLastLoginTime(cursor.getLong(cursor
                        .getColumnIndex(UserBean.USER_COLUMNS[9])));
                userBean.setLoginedTime(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[10])));
                userBean.setUserType(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[11])));
            }
        } catch (Exception e) {
            SDKLogger.e(TAG, "getLastLoginUser exception: " + e.getLocalizedMessage());
            e.printStackTrace();
            userBean = null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return userBean;
    }

    /**
     * Closes the open database and drops both references. Any reference kept to this object
     * afterwards has a null mHolder, so its calls only return null or 0.
     */
    public void destroy() {
        if (null != mHolder) {
            mHolder.close();
        }
        mHolder = null;
        mHelper = null;
    }

    /**
     * An inner class, so each instance is tied to the DBHelper that created it. SQLiteOpenHelper
     * calls onCreate for a new file and onUpgrade when the stored version is lower than
     * DB_VERSION.
     */
    class DBOpenHelper extends SQLiteOpenHelper {

        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, which
         * must then handle the new old-version value.
         */
        private static final int DB_VERSION = 2;

        private static final String TABLE_USERS_NAME = "user";

        public DBOpenHelper(Context context, String dbPath) {
            super(context, dbPath, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            onCreateTable(db);
        }

        /**
         * Builds the full version-2 schema directly, including column 11, so a fresh database
         * never goes through onUpgrade.
         */
        private void onCreateTable(SQLiteDatabase db) {
            db.execSQL("create table if not exists " + TABLE_USERS_NAME + " ("
                    + UserBean.USER_COLUMNS[0] + " Long primary key, " // uid
                    + UserBean.USER_COLUMNS[1] + " varchar(100), " // token
                    + UserBean.USER_COLUMNS[2] + " varchar(100), " // uname
                    + UserBean.USER_COLUMNS[3] + " varchar(100), " // pwd
                    + UserBean.USER_COLUMNS[4] + " varchar(100), " // nickname
                    + UserBean.USER_COLUMNS[5] + " varchar(100), " // phone
                    + UserBean.USER_COLUMNS[6] + " integer, " // age
                    + UserBean.USER_COLUMNS[7] + " text, " // imageurl
                    + UserBean.USER_COLUMNS[8] + " integer, " // is_third
                    + UserBean.USER_COLUMNS[9] + " Long, " // last_login_time
                    + UserBean.USER_COLUMNS[10] + " integer, " // logined_time
                    + UserBean.USER_COLUMNS[11] + " integer" // user_type for visitor login ie. 1
                    + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 needs a step, adding column 11. Any other older version passes
            // through unchanged, so a future version bump needs its own branch here.
            if (oldVersion == 1) {
                db.beginTransaction();
                // The default of 0 gives every existing row user type 0, so none of them is
                // returned by getVisitor.
                db.execSQL("Alter table " + TABLE_USERS_NAME + " add column "
                        + UserBean.USER_COLUMNS[11] + " interger default 0");
                // Marking the transaction successful before endTransaction is what makes SQLite
                // commit the ALTER. Without it, endTransaction would roll it back.
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
    }

}
