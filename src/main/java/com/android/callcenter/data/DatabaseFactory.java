/*
 * Places the call-center SQLite file in the app data directory, either from the bundled raw
 * resource or from another file path. Both copies stream 1024-byte chunks to the path
 * getDatabasePath returns, which is also the path the data source opens. Each method logs and
 * returns false when the target cannot be created or the copy fails, and it deletes a half-written
 * file on read or write errors.
 */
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
		
		// An existing file is kept and true is returned without copying, so a database written by
		// copyDatabaseFrom survives later starts.
		if (!dbFile.exists()) {
			// Open the raw file contains db; both streams are closed however the copy ends
			try (InputStream dbStream = context.getResources().openRawResource(
						R.raw.callcenter);
					// Stream the file content to the new db file
					FileOutputStream dbOutputStream = new FileOutputStream(dbFile)) {
				byte[] buffer = new byte[1024];
				int length = 0;

				while ((length = dbStream.read(buffer)) > 0) {
					dbOutputStream.write(buffer, 0, length);
				}
			} catch (FileNotFoundException e) {
				Log.e("DBFactory", "database file not found!");
				ret = false;
			} catch (IOException e) {
				Log.e("DBFactory", "database fileio exception!");
				// A partial copy is removed, so the next start copies again
				dbFile.delete();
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
		File sourceFile = new File(path);
		// The database in use goes only when the new one can be read
		if (dbFile.exists() && sourceFile.canRead()) {
			dbFile.delete();
		}

		// Both streams are closed however the copy ends
		try (InputStream dbStream = new FileInputStream(sourceFile);
				// Stream the file content to the new db file
				FileOutputStream dbOutputStream = new FileOutputStream(dbFile)) {
			byte[] buffer = new byte[1024];
			int length = 0;

			while ((length = dbStream.read(buffer)) > 0) {
				dbOutputStream.write(buffer, 0, length);
			}
		} catch (FileNotFoundException e) {
			Log.e("DBFactory", "database file not found!");
			ret = false;
		} catch (IOException e) {
			Log.e("DBFactory", "database fileio exception!");
			// A partial copy is removed, so the next start copies the default again
			dbFile.delete();
			ret = false;
		}

		return ret;
	}

	public String getDatabasePath() {
		// Get the db file path of the package
		return context.getApplicationInfo().dataDir + "/callcenter.db";
	}
}
