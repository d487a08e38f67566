/*
 * Static helpers around Android's SQLiteDatabase for opening or creating a database, either in the
 * app's private storage or at a given path, checking that databases and tables exist, running
 * statements and queries, and deleting databases. Statements are built by joining fixed pieces
 * with caller text, which reaches SQLite verbatim; only tableExists binds its argument as a
 * parameter. Failures are logged and reported as null or false rather than thrown.
 */
package com.app.bridge;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.luckycat.utils.u620;

import java.io.File;

public class SqliteUtils {
	
	/**
	 * To open the database, if the database is absent, new database is created
	 * (in the app's private directory, or at the given path otherwise)
	 * @return the open connection, or null on failure
	 */
	public static SQLiteDatabase openDatabase( Context context, String path, boolean inPrivateDirectory)
	{
		SQLiteDatabase db;
		try
		{
			// In private mode the path is a database name that Context resolves inside the app's
			// own storage.
			if ( inPrivateDirectory ) {
				db = context.openOrCreateDatabase(path, Context.MODE_PRIVATE, null);
			}
			else {
				// For any other path, FileUtils.preparePath runs before SQLite opens or creates
				// the file.
				FileUtils.preparePath(path, false);
				db = SQLiteDatabase.openOrCreateDatabase(path, null);
			}
		}
		catch( Exception e )
		{	
			e.printStackTrace();
			return null;
		}
		
		return db;
	}
	
	 /**
	  * To execute a statement built from the given part
	  */
	 public static boolean executeSql( SQLiteDatabase db, String sql )
	 {
		try
		{
			// execSQL runs a single statement that returns no rows. A SQLException becomes a false
			// return.
			db.execSQL( 
					u620.֏("5DEE2D3C622BA34F5E4295F5526986CA") + sql );
		}
		catch( SQLException e )
		{
			e.printStackTrace();
			return false;
		}
		
		return true;
	 } 
	 
		 /**
		  * To execute a statement built from the given part and an additional value
		  */
		 public static boolean executeSqlWithValue( SQLiteDatabase db, String sql, String value )
		 {
			try
			{
				// The value is placed between the fixed pieces without escaping, so any quoting it
				// needs must already be in the string.
				db.execSQL( 
						u620.֏("4770414A23E75481F351C6E360E3BAEC") + sql + u620.֏("70D180A85C6D1455") + value+ u620.֏("7386C3EC382D42CF") );
			}
			catch( SQLException e )
			{
				e.printStackTrace();
				return false;
			}
			
			return true;
		 } 
		 
		 /**
		  * To execute a statement built from the given part and 2 additional values
		  */
		 public static boolean executeSqlWithValues( SQLiteDatabase db, String sql, String 
				 value1, String value2 )
		 {
			try
			{
				// Both values are joined in with the same fixed separators and without escaping.
				db.execSQL( 
						u620.֏("66C92E5BCFC898A5A7BD7880B9851A8E") + sql + u620.֏("70D180A85C6D1455") + 
								value1 + u620.֏("6A7B93BBB8FCB80D23D97889A951A4CB") + value2 + u620.֏("7386C3EC382D42CF") );
			}
			catch( SQLException e )
			{
				e.printStackTrace();
				return false;
			}
			
			return true;
		 } 
	 
	 /**
	  * To check if the database exists, by opening it read-only
	  */
	 public static boolean databaseExists(Context context, String name, 
			 boolean inPrivateDirectory)
	 {
		 String path;
		 if(inPrivateDirectory){
			 // The private-mode path is built from the package name and the database name.
			 path = 
					 u620.֏("8EC8231B34E0564E89C9812298AC955C") + context.getPackageName() + u620.֏("2944D459FE651B6ECE9D0856F42FC8A6") + name;
		 }
		 else
			 path = name;
		 
	    SQLiteDatabase checkDB = null;
	 
	    try{
	    	// Existence is checked by opening the file read-only. Any exception, such as a missing
	    	// or unreadable file, returns false, and a successful open is closed at once.
	    	checkDB = SQLiteDatabase.openDatabase(
	    			path, null, SQLiteDatabase.OPEN_READONLY);
	    }
	    catch(Exception e){
	    	e.printStackTrace();
	    	return false;
	    }
	 
	    if(checkDB != null)
	    	checkDB.close();
	    
	    return true;
	   
	    
	 }
	 
	 public static boolean tableExists(SQLiteDatabase db, String table)
	 {
		 // try-with-resources closes the cursor on every path. The table name is bound to the ?
		 // placeholder, and the match is counted in sqlite_master.
		 try ( Cursor cursor = db.rawQuery( 
					 "SELECT count(name) as c FROM sqlite_master where type='table' and name=?", 
					 new String[]{ table }) )
		 {
			 if( cursor.moveToNext() && cursor.getInt(0) > 0 )
			 {					 
				 return true;
			 }
			 
		 }
		 catch( Exception e )
		 {
			e.printStackTrace();
		 }
		 
		 return false;
	 }
	 
	 /**
	  * To run a table statement, with optional trailing part
	  */
	 public static boolean execTableStatement( SQLiteDatabase db, String tableName, String sql )
	 {
		 try
		 {
			 // A null sql runs only the prefix plus the table name, with no trailing part.
			 if( sql != null )
				 db.execSQL( u620.֏("991F79C6D5E651D98D64DFC38EACA125") + tableName + u620.֏("6EA84D54CDBC8510") + sql );			
			 else
				 db.execSQL( u620.֏("991F79C6D5E651D98D64DFC38EACA125") + tableName );
			 
			 return true;
		 }
		 catch( SQLException e )
		 {
			 e.printStackTrace();
		 }
		 
		 return false;
	 }
	 
	 
	 public static boolean execTableStatementWith( SQLiteDatabase db, String tableName, String when, String
			 sql )
	 {
		 try
		 {
			 // A null sql leaves out the final joining piece, so the statement ends with the when
			 // text.
			 if( sql != null )
				 db.execSQL( u620.֏("804AC5E59057D3A3") + tableName + u620.֏("9E91A2FF36B5A671") +
						 when + u620.֏("0941FBBD68059D1FF0E705A65027E401") + sql );			
			 else
				 db.execSQL( u620.֏("804AC5E59057D3A3") + tableName + u620.֏("9E91A2FF36B5A671") +
						 when );
			 
			 return true;
		 }
		 catch( SQLException e )
		 {
			 e.printStackTrace();
		 }
		 
		 return false;
	 }
	 
	 
	 public static Cursor queryTable( SQLiteDatabase db, String tableName, String fields, String
			 parms )
	 {
		 try
		 {
			 // No selection arguments are bound. The caller owns the returned cursor and must
			 // close it; null means the query failed.
			 if( parms != null )
				 return db.rawQuery( u620.֏("BF60677C3F554820") + tableName + u620.֏("11EC2D16FF00C2E2") +
						fields + u620.֏("6EA84D54CDBC8510") + parms, 
						 null );
			 else
				 return db.rawQuery( u620.֏("BF60677C3F554820") + tableName + u620.֏("11EC2D16FF00C2E2") +
						 fields, 
						 null );
		 }
		 catch( Exception e )
		 {
			e.printStackTrace();
		 }
		 
		 return null;
	 }
	 
	 public static boolean deleteDatabase( Context context, String path, boolean 
			 inPrivateDirectory )
	 {
		 if( inPrivateDirectory )
		 {
			 // Context.deleteDatabase handles the files of a database kept in private storage.
			 return context.deleteDatabase(path);
		 }
		 else
		 {
			 File f;
			 f = new File( path );
			 // The return value reflects only the main file. Deleting the companion file is
			 // attempted, but its result is ignored.
			 boolean ret = f.delete();
			 
			 // also remove the companion file next to the database
			 f = new File( path + u620.֏("C393EC72A2AD6328237989CCAA25F522") );
			 f.delete();
			 
			 return ret;
		 }
	 }
}
