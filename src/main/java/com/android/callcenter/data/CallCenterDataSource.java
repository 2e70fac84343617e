/*
 * Reads call-center listings for a city from a SQLite file that DatabaseFactory places in the app
 * data directory. The single instance copies the bundled database once, on creation, and keeps
 * whether it is usable and its path. queryCallCenters opens the file on each call, joins each call
 * center to its city and province, and appends one CallCenterInfo per row to the caller's list.
 * updateDatabase overwrites the file and records the new version only when the copy succeeds.
 */
package com.android.callcenter.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.android.callcenter.setting.CallCenterSettings;

import java.util.ArrayList;

public class CallCenterDataSource {
	private static CallCenterDataSource instance = null;

	private Context context = null;
	/**
	 * Fixed by the first copy. updateDatabase leaves it and dbPath unchanged, since the file it
	 * writes sits at the same path.
	 */
	private boolean available = false;
	private String dbPath = null;

	private CallCenterDataSource(Context context) {
		this.context = context;
		prepareDatabase();
	}

	public static synchronized CallCenterDataSource getInstance(Context context) {
		if (instance == null) {
			instance = new CallCenterDataSource(context);
		}
		else {
			instance.context = context;
		}

		return instance;
	}

	private boolean prepareDatabase() {
		DatabaseFactory factory = new DatabaseFactory(context);
		available = factory.copyDefaultDatabase();
		if (available) {
			dbPath = factory.getDatabasePath();
		}

		return available;
	}

	public boolean updateDatabase(int dbVersion, String dbVersionDesc,
			String sourcePath) {
		DatabaseFactory factory = new DatabaseFactory(context);
		boolean ret = factory.copyDatabaseFrom(sourcePath);
		if (ret) {
			CallCenterSettings.getInstance(context).setDbVersion(dbVersion,
					dbVersionDesc);
		}

		return ret;
	}

	/**
	 * Returns true for a clean query even with zero rows, and false when the database never became
	 * available or SQLite throws. Rows added before a throw stay in the list.
	 */
	public boolean queryCallCenters(String city, ArrayList callCenterList) {
		SQLiteDatabase db = null;
		Cursor cursor = null;

		if (available) {
			try {
				db = SQLiteDatabase.openDatabase(dbPath, null,
						SQLiteDatabase.NO_LOCALIZED_COLLATORS);

				cursor = db
						.rawQuery(
								"select cc.ID id_0, cc.CALL_CENTER callcenter, ct.ID id_1, ct.CITY city, pc.ID id_2, pc.PROVINCE province "
										+ " from CallCenter cc, City ct, Province pc "
										+ " where ct.CITY = ? and cc.CITY_ID = ct.ID and ct.PROVINCE_ID = pc.ID "
										+ " order by cc.ID", new String[] { city });
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						if (cursor.moveToFirst()) {
							do {
								int i = 0;
							
								// Columns are read by position, so i follows the select list
								// order: call center, city, then province, each id before its
								// name.
								int callCenterID = cursor.getInt(i++);
								String callCenterName = cursor.getString(i++);
								int cityID = cursor.getInt(i++);
								String cityName = cursor.getString(i++);
								int provinceID = cursor.getInt(i++);
								String provinceName = cursor.getString(i++);
								
								callCenterList.add(new CallCenterInfo(
										provinceID, provinceName, cityID,
										cityName, callCenterID, callCenterName));
								
							} while (cursor.moveToNext());
						}
					}
				}

			} catch (SQLiteException se) {
				Log.e("CallCenterDataSource", se.getLocalizedMessage());

				return false;
			} finally {
				if (cursor != null) {
					cursor.close();
				}

				if (db != null) {
					db.close();
				}
			}

			return true;
		}
		
		return false;
	}
}
