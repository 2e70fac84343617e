package com.android.callcenter.data;

import android.content.Context;
import android.util.Log;

import com.android.callcenter.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DatabaseFactory {
	private Context context = null;

	public DatabaseFactory(Context context) {
		this.context = context;
	}

	public boolean copyDefaultDatabase() {
		boolean ret = true;
		String dbPath = null;
		
        dbPath = getDatabasePath();
		File dbFile = new File(dbPath);
		
		if (!dbFile.exists()) {
			try {
				// Open the raw file contains db
				InputStream dbStream = context.getResources().openRawResource(
						R.raw.callcenter);

				// Stream the file content to the new db file
				FileOutputStream dbOutputStream = new FileOutputStream(dbFile);
				byte[] buffer = new byte[1024];
				int length = 0;

				while ((length = dbStream.read(buffer)) > 0) {
					dbOutputStream.write(buffer, 0, length);
				}

				dbOutputStream.close();
				dbStream.close();
			} catch (FileNotFoundException e) {
				Log.e("DBFactory", "database file not found!");
				ret = false;
			} catch (IOException e) {
				Log.e("DBFactory", "database fileio exception!");
				ret = false;
			}
		}

		return ret;
	}

	public boolean copyDatabaseFrom(String path) {
		boolean ret = true;
		String dbPath = null;
		
		dbPath = getDatabasePath();
		File dbFile = new File(dbPath);
		if (dbFile.exists()) {
			dbFile.delete();
		}

		try {
			File sourceFile = new File(path);
			InputStream dbStream = new FileInputStream(sourceFile);

			// Stream the file content to the new db file
			FileOutputStream dbOutputStream = new FileOutputStream(dbFile);
			byte[] buffer = new byte[1024];
			int length = 0;

			while ((length = dbStream.read(buffer)) > 0) {
				dbOutputStream.write(buffer, 0, length);
			}

			dbOutputStream.close();
			dbStream.close();
		} catch (FileNotFoundException e) {
			Log.e("DBFactory", "database file not found!");
			ret = false;
		} catch (IOException e) {
			Log.e("DBFactory", "database fileio exception!");
			ret = false;
		}

		return ret;
	}

	public String getDatabasePath() {
		// Get the db file path of the package
		return context.getApplicationInfo().dataDir + "/callcenter.db";
	}
}
