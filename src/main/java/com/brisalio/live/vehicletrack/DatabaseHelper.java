/*
 * Keeps notifications in a local SQLite table, one row per message tied to an account id, with
 * creation and update times in Unix seconds. The constructor opens one writable handle, and every
 * method uses it. Each Async variant runs its synchronous method on an AsyncTask and then tells a
 * DatabaseHandler on the main thread whether a RuntimeException was thrown; the result it passes
 * is always null. The select methods return open Cursors that the caller must close.
 */
package com.brisalio.live.vehicletrack;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "vtslive.db";

    private SQLiteDatabase db;

    private static final String NOTIFICATIONS_TABLE_NAME = "notifications";

    private static final String TAG = "DatabaseHelper";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening the database here runs onCreate on first use, so the table exists before any
        // other method is called; the open happens on the constructing thread.
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE " + NOTIFICATIONS_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "account_id INTEGER," +
                    "title TEXT," +
                    "message TEXT," +
                    "read_at INTEGER," +
                    "created_at INTEGER," +
                    "updated_at INTEGER)");
        } catch (SQLException e) {
            // A creation error is only printed, so the helper still opens without the table.
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table, losing every stored notification, and then recreates it
        // empty.
        db.execSQL("DROP TABLE IF EXISTS " + NOTIFICATIONS_TABLE_NAME + ";");
        onCreate(db);
    }

    public void deleteLastSevenDaysAgo() {
        long dayInTimeStamp = 86400;
        dayInTimeStamp *= 7;
        // 86400 × 7 = 604800 seconds. For example, with now at 1,000,000 s, rows with created_at
        // below 395,200 are removed.
        long sevenDaysAgoTimeStamp = (System.currentTimeMillis() / 1000) - dayInTimeStamp;

        String whereClause = "created_at < ?";
        String[] whereArgs = new String[]{String.valueOf(sevenDaysAgoTimeStamp)};

        int result = db.delete(NOTIFICATIONS_TABLE_NAME, whereClause, whereArgs);
        if (result < 0) {
            throw new SQLException();
        }
    }

    public void deleteLastSevenDaysAgoAsync(DatabaseHandler<Void> handler) {
        new DatabaseAsyncTask<Void>(handler) {

            @Override
            protected Void executeMethod() {
                deleteLastSevenDaysAgo();
                return null;
            }
        }.execute();
    }

    public void insertNotification(String account_id, String title, String message) {
        ContentValues values = new ContentValues();

        values.put("account_id", account_id);
        values.put("title", title);
        values.put("message", message);
        // read_at is not set here, so a new row leaves it NULL.
        values.put("created_at", System.currentTimeMillis() / 1000);
        values.put("updated_at", System.currentTimeMillis() / 1000);

        // Throws SQLException, a RuntimeException, on failure; the async wrapper reports that as
        // success false.
        db.insertOrThrow(NOTIFICATIONS_TABLE_NAME, null, values);
    }

    public void insertNotificationAsync(String account_id, String title, String message, DatabaseHandler<Void> databaseHandler) {
        new DatabaseAsyncTask<Void>(databaseHandler) {
            @Override
            protected Void executeMethod() {
                insertNotification(account_id, title, message);
                return null;
            }
        }.execute();
    }

    public Cursor getAllNotifications(String account_id) {
        // Newest rows come first, ordered by _id descending.
        return db.rawQuery("SELECT * FROM " + NOTIFICATIONS_TABLE_NAME + " WHERE account_id = ? ORDER BY _id DESC ",
                new String[]{String.valueOf(account_id)});
    }

    public void deleteAllNotifications(String account_id) {
        db.execSQL("DELETE FROM " + NOTIFICATIONS_TABLE_NAME + " WHERE account_id = ? ",
                new Object[]{String.valueOf(account_id)});
    }

    public void deleteAllNotificationsAsync(String account_id, DatabaseHandler<Void> handler) {
        new DatabaseAsyncTask<Void>(handler) {
            @Override
            protected Void executeMethod() {
                deleteAllNotifications(account_id);
                return null;
            }
        }.execute();
    }

    public Cursor selectTodaysNotifications(String account_id) {
        // Slightly less than one day (86400 sec) back from now.
        long limit = 86400 - 400;
        // Example: with now at 200,000 s the cutoff is 200,000 − 86,000 = 114,000, and only rows
        // created strictly after it are returned.
        long yesterdayDateInTimestamp = (System.currentTimeMillis() / 1000) - limit;

        return db.rawQuery("SELECT * FROM " + NOTIFICATIONS_TABLE_NAME + " WHERE account_id = ?" +
                " AND created_at > " + yesterdayDateInTimestamp + " ORDER BY _id DESC ",
                new String[]{String.valueOf(account_id)});
    }

    public void selectTodaysNotificationsAsync(String account_id, DatabaseHandler<Void> databaseHandler) {
        new DatabaseAsyncTask<Void>(databaseHandler) {
            @Override
            protected Void executeMethod() {
                // The cursor is closed at once, so the handler learns only whether the query ran
                // and receives no rows.
                selectTodaysNotifications(account_id).close();
                return null;
            }
        }.execute();
    }

    /**
     * An handler interface will be returned on every execution.
     * The callback method will notify the caller about the success
     * of the operation
     *
     * @param <T> The data type that you want to send in callback.
     */
    public interface DatabaseHandler<T> {
        void onComplete(boolean success, T result);
    }

    /**
     * executeMethod runs on the background thread. A RuntimeException is kept and null is
     * returned; onPostExecute then runs on the main thread and reports success only when nothing
     * was caught. The handler must not be null.
     */
    private static abstract class DatabaseAsyncTask<T> extends AsyncTask<Void, Void, T> {

        private RuntimeException error;
        private DatabaseHandler<T> handler;

        public DatabaseAsyncTask(DatabaseHandler<T> handler) {
            this.handler = handler;
        }

        @Override
        protected T doInBackground(Void... params) {
            try {
                return executeMethod();
            } catch (RuntimeException e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(T result) {
            handler.onComplete(error == null, result);
        }

        protected abstract T executeMethod();


    }
}
