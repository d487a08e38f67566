/*
 * Under Robolectric, checks that SqliteUtils opens a database at a file path, making missing
 * parent folders. It also checks that SqliteUtils reports whether a table or a database file
 * exists, and deletes the file. With the private flag set, a bare name resolves inside the app's
 * own database folder instead.
 */
package com.app.bridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqliteUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void aDatabaseAtAPathIsMadeCheckedAndDeleted() {
		// new/folder doesn't exist yet, so opening must create both levels.
		String path = new File(tmp.getRoot(), "new/folder/data.db").getPath();
		SQLiteDatabase db = SqliteUtils.openDatabase(context, path, false);
		db.execSQL("CREATE TABLE notes (body TEXT)");
		assertTrue(SqliteUtils.tableExists(db, "notes"));
		assertFalse(SqliteUtils.tableExists(db, "other"));
		db.close();
		// The database is closed before the file is checked and deleted.
		assertTrue(SqliteUtils.databaseExists(context, path, false));
		assertFalse(SqliteUtils.databaseExists(context, path + ".missing", false));
		assertTrue(SqliteUtils.deleteDatabase(context, path, false));
		// The file itself must be gone, not only reported deleted.
		assertFalse(new File(path).exists());
	}

	@Test
	public void aPrivateDatabaseLiesInTheAppsDatabaseFolder() {
		// true resolves the name through the context's database path, so no folder is given.
		SQLiteDatabase db = SqliteUtils.openDatabase(context, "private.db", true);
		db.close();
		assertTrue(context.getDatabasePath("private.db").exists());
		assertTrue(SqliteUtils.deleteDatabase(context, "private.db", true));
		assertFalse(context.getDatabasePath("private.db").exists());
	}
}
