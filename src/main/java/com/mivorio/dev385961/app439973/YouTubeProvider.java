/*
 * Backs the video items URI with one SQLite table that DatabaseHelper creates. Queries, writes and
 * getType ignore the URI's path, so every URI reaches the same table. Each query registers its
 * cursor for changes on the URI it was asked with, and insert, delete and update notify that same
 * URI, so a cursor open on CONTENT_URI learns of writes made through it. The UNIQUE (channel_id,
 * video_id) constraint with ON CONFLICT REPLACE drops the earlier row and inserts a new one with a
 * new, larger AUTOINCREMENT _ID. Pages that sort by _ID therefore list refetched videos in the
 * order of their latest fetch.
 */
package com.mivorio.dev385961.app439973;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.mivorio.dev385961.app439973.YouTubeContract.VideoItemsTable;

/**
 * Serves YouTubeContract.VideoItemsTable from an SQLite database. A video stored again for the
 * same channel replaces its earlier row.
 */
public class YouTubeProvider extends ContentProvider {

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// The table lives in a database file named youtube.db, at schema version 1.
			super(context, "youtube.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created.
			db.execSQL("CREATE TABLE " + VideoItemsTable.TABLE_NAME + " ("
					+ VideoItemsTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ VideoItemsTable.CHANNEL_ID + " INTEGER NOT NULL, "
					+ VideoItemsTable.VIDEO_ID + " TEXT NOT NULL, "
					+ VideoItemsTable.TITLE + " TEXT, "
					+ VideoItemsTable.DESCRIPTION + " TEXT, "
					+ VideoItemsTable.THUMBNAIL_URL + " TEXT, "
					+ VideoItemsTable.PUBLISHED_AT + " TEXT, "
					+ VideoItemsTable.LAST_UPDATE + " TEXT, "
					+ "UNIQUE (" + VideoItemsTable.CHANNEL_ID + ", " + VideoItemsTable.VIDEO_ID + ") ON CONFLICT REPLACE)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private DatabaseHelper helper;

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd." + YouTubeContract.AUTHORITY + "." + VideoItemsTable.TABLE_NAME;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = helper.getReadableDatabase().query(VideoItemsTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
		// Notifications sent on exactly this URI, as the write methods send them, mark the
		// cursor's data as changed.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 when the row cannot be inserted, and the URI returned
		// then ends in -1.
		long id = helper.getWritableDatabase().insert(VideoItemsTable.TABLE_NAME, null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// A null selection deletes every row of the table.
		int count = helper.getWritableDatabase().delete(VideoItemsTable.TABLE_NAME, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Returns the number of rows changed. The notification is sent even when that number is 0.
		int count = helper.getWritableDatabase().update(VideoItemsTable.TABLE_NAME, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
