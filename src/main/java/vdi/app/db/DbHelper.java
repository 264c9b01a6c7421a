/*
 * Manages the app's SQLite database, which is not built by SQL here but copied from a bundled
 * asset file of the same name. copyDatabase writes the asset over the database file.
 * getSharedConnection lazily opens one writable connection and keeps it, and deleteDatabase
 * removes the file and reopens. The onCreate, onUpgrade and onDowngrade callbacks are empty, so
 * the helper never creates or migrates tables; the schema is whatever the asset holds.
 */
package vdi.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DbHelper extends SQLiteOpenHelper {

  public static final String TAG = DbHelper.class.getSimpleName();

  public static final int DATABASE_VERSION = 1;
  public static final String DATABASE_NAME = "VetDrugIndex.sqlite";

  /**
   * Each type string starts with a space so it can be appended straight after a column name. For
   * example, "name" + TEXT_TYPE gives "name TEXT".
   */
  public static final String TEXT_TYPE = " TEXT";
  public static final String INTEGER_TYPE = " INTEGER";
  public static final String REAL_TYPE = " REAL";
  public static final String BLOB_TYPE = " BLOB";
  public static final String NULL_TYPE = " NULL";
  public static final String COMMA_SEP = ",";
  public static final String CONSTRAINT = " CONSTRAINT ";
  public static final String OP_EQUALS = " = ";

  /**
   * Only the one-argument constructor sets this field, and both copyDatabase and deleteDatabase
   * depend on it.
   */
  private Context context;
  private SQLiteDatabase sharedDbConnection = null;
  private String databasePath = "/data/data/vdi.app/databases/";

  public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                  int version) {
    super(context, name, factory, version);
  }

  public DbHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    this.context = context;
    this.databasePath = context.getDatabasePath(DATABASE_NAME).getParent() + System.getProperty("file.separator");
  }

  public SQLiteDatabase getSharedConnection() {
    if (this.sharedDbConnection == null) {
      this.sharedDbConnection = getWritableDatabase();
    }
    return this.sharedDbConnection;
  }

  // Replaces the app's database file with the copy bundled in the assets. A failed copy leaves no
  // database file behind and throws.
  public void copyDatabase() {
    // Closing the helper and dropping the cached connection makes getSharedConnection open the
    // newly copied file afterwards.
    close();
    this.sharedDbConnection = null;
    InputStream input = null;
    OutputStream output = null;
    int length;
    try {
      input = context.getAssets().open(DATABASE_NAME);
      File dbFile = context.getDatabasePath(DATABASE_NAME);
      dbFile.getParentFile().mkdir();
      dbFile.createNewFile();
      output = new FileOutputStream(dbFile.getAbsolutePath());
      byte[] buffer = new byte[1024];
      while ((length = input.read(buffer)) > 0) {
        output.write(buffer, 0, length);
      }
      output.flush();
      output.close();
      input.close();
      // Opening the file once runs the helper's version check on the copied database. The empty
      // callbacks leave its tables untouched.
      getWritableDatabase().close();
    } catch (Exception e) {
      try {
        if (output != null) output.close();
        if (input != null) input.close();
      } catch (Exception closing) {}
      context.deleteDatabase(DATABASE_NAME);
      throw new RuntimeException("Could not install " + DATABASE_NAME, e);
    }
  }

  public boolean deleteDatabase() {
    // getSharedConnection must have been called first. The reopen below creates a new, empty
    // database file with no tables.
    this.sharedDbConnection.close();
    boolean deleteSuccessful = context.deleteDatabase(DATABASE_NAME);
    this.sharedDbConnection = getWritableDatabase();
    return deleteSuccessful;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {}

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
  
  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
  
}
