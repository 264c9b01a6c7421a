/*
 * Sets up the app process and holds its shared state. onCreate loads vdi.properties from assets,
 * makes sure the VetDrugIndex.sqlite database file exists (recopying it on a new install or an
 * upgrade), creates the current user and starts LoadDrugsTask in the background. The static
 * instance lets activities and tasks reach the DbHelper, properties and CurrentUser through
 * getInstance(). authenticate() keeps at most one UserAuthenticateTask running, and onComplete
 * hears when it ends. isDeviceAuthorized stores this device in authorized_device with syncStatus
 * 0; SyncDevicesTask posts those rows to the server, and updateDevices writes the server's reply
 * back marked as synced.
 */
package vdi.app;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vdi.app.api.EndpointFactory;
import vdi.app.api.TVDefaultAsyncHttpResponseHandler;
import vdi.app.api.TVHttpClient;
import vdi.app.db.DbHelper;
import vdi.app.task.GenericCallback;
import vdi.app.task.LoadDrugsTask;
import vdi.app.task.UserAuthenticateTask;

public class VDIApplication extends Application implements GenericCallback
{
   private static final String TAG = VDIApplication.class.getSimpleName();

   public static final boolean  IS_DEBUG     = false;

   private DbHelper             dbHelper;
   /**
    * Static, so getProperties() on any instance returns whatever the last loadSettings call
    * stored.
    */
   private static Properties    properties;
   /**
    * Null until onCreate runs.
    */
   private static VDIApplication instance;
   private Installation         installation;
   private CurrentUser          currentUser;

   /**
    * Only one authentication task is held at a time. The lock serializes authenticate() calls so
    * that two threads cannot both create or start it.
    */
   private UserAuthenticateTask userAuthenticateTask = null;
   /**
    * Set when a pending task is started and cleared by onComplete with flag 0.
    */
   private boolean              isAuthenticating     = false;
   private Object               lock                 = new Object();

   private LoadDrugsTask        loadDrugsTask;

   /**
    * A task in RUNNING state matches neither branch, so a call made while authentication is in
    * flight starts nothing. Example: the first call creates a PENDING task and starts it. A second
    * call during the request sees RUNNING and returns. A later call sees FINISHED and replaces the
    * task with a fresh one.
    */
   public void authenticate()
   {
      synchronized (lock)
      {

         if (userAuthenticateTask == null)
         {
            userAuthenticateTask = new UserAuthenticateTask(this);
            userAuthenticateTask.setCallbackOnSuccess(this);
            userAuthenticateTask.setCallbackOnFailure(this);
         }

         AsyncTask.Status authState = userAuthenticateTask.getStatus();

         if (authState == AsyncTask.Status.PENDING)
         {
            isAuthenticating = true;
            userAuthenticateTask.executeOnExecutor(UserAuthenticateTask.THREAD_POOL_EXECUTOR);
         }
         else if (authState == AsyncTask.Status.FINISHED)
         {
            //CAN ONLY EXECUTE AYNCTASK ONCE
            userAuthenticateTask.cancel(true);
            userAuthenticateTask = new UserAuthenticateTask(this);
            userAuthenticateTask.setCallbackOnSuccess(this);
            userAuthenticateTask.setCallbackOnFailure(this);
            userAuthenticateTask.executeOnExecutor(UserAuthenticateTask.THREAD_POOL_EXECUTOR);
         }
      }
   }

   /**
    * This object is registered for both success and failure of the authentication task, so either
    * outcome clears isAuthenticating when the flag is 0. Other flags change nothing, and the
    * return value is always null.
    */
   @Override
   public Object onComplete(Long flag, Object... params)
   {
      if (flag.longValue() == 0L)// Callback for UserAuthenticateTask
      {
         isAuthenticating = false;
      }
      return null;
   }

   public void onCreate()
   {
      // Assigned before anything else so that getInstance() returns this object to any code
      // reached during the rest of onCreate.
      instance = this;
      super.onCreate();

      // Runs first. If the asset cannot be read, the process exits before any database work.
      loadSettings();
      dbHelper = new DbHelper(this);
      installation = new Installation(this);
      installation.id(this);
      Installation.InstallationType installType = installation.getInstalledType();

      // Both UPGRADE and NEW delete the existing database file before calling copyDatabase(), so
      // anything written to it locally is gone. The two branches differ only in whether the
      // version code is written before or after the copy.
      if (installType == Installation.InstallationType.UPGRADE)
      {
         deleteDatabase("VetDrugIndex.sqlite");
         installation.writeThisVersionCode();
         dbHelper.copyDatabase();
      }
      else if (installType == Installation.InstallationType.NEW)
      {
         deleteDatabase("VetDrugIndex.sqlite");
         dbHelper.copyDatabase();
         installation.writeThisVersionCode();
      }
      else if (installType == Installation.InstallationType.CURRENT)
      {
         // MAKE SURE THE DATABASE ACTUALLY THERE
         boolean found = false;
         // databaseList() gives the names of this app's private databases. The file is copied only
         // when the name is absent, so an existing database on the current version is kept as is.
         String[] databaseList = databaseList();
         for (String s : databaseList)
         {
               if (s.equals("VetDrugIndex.sqlite"))
                  found = true;
         }

         if (!found)
         {
            dbHelper.copyDatabase();
         }
      }

      // Created only after the database file is in place.
      currentUser = new CurrentUser(this);

      loadDrugsTask = new LoadDrugsTask(this);
      // Uses AsyncTask's shared thread pool instead of the serial default executor, so it can run
      // alongside the authentication task. getLoadDrugsTask() exposes this running instance.
      loadDrugsTask.executeOnExecutor(LoadDrugsTask.THREAD_POOL_EXECUTOR, (Void[]) null);
   }

   public LoadDrugsTask getLoadDrugsTask()
   {
      return loadDrugsTask;
   }

   public static VDIApplication getInstance()
   {
      return instance;
   }

   /**
    * Reads key=value pairs from the assets file into the static properties field. On IOException
    * the process exits with status 0, so the app never continues without settings.
    */
   private void loadSettings()
   {
      AssetManager am = this.getAssets();
      Properties props = new Properties();
      try
      {
         InputStream settings = am.open("vdi.properties");
         props.load(settings);
         settings.close();
         properties = props;
      }
      catch (IOException e)
      {
         e.printStackTrace();
         System.out.println("Cannot locate vdi.runtime.properties.  Closing...");
         System.exit(0);
      }
   }

   public DbHelper getDbHelper()
   {
      return dbHelper;
   }

   public Properties getProperties()
   {
      return properties;
   }

   public CurrentUser getCurrentUser()
   {
      return currentUser;
   }
   
   /**
    * Stores the server's copy of the devices with syncStatus "1", so SyncDevicesTask will not
    * upload them again. A null or empty array does nothing. All rows share one transaction: a
    * missing field in any device ends the transaction without setTransactionSuccessful, so none of
    * the rows are kept, and throws so that the sync counts as failed.
    */
   public void updateDevices(JSONArray devicesToUpdate) throws JSONException
   {
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      // One ContentValues is reused for every device. Each iteration puts all nine keys, so no
      // value carries over from the previous row.
      ContentValues deviceValues = new ContentValues();
      
      if (devicesToUpdate != null && devicesToUpdate.length() !=0)
      {
         try
         {
            db.beginTransaction();
   
            for (int i = 0; i < devicesToUpdate.length(); i++)
            {
               JSONObject deviceJson = devicesToUpdate.getJSONObject(i);
               deviceValues.put("udid",           deviceJson.getString("udid"));
               deviceValues.put("name",           deviceJson.getString("name"));
               deviceValues.put("model",          deviceJson.getString("model"));
               deviceValues.put("softwareVersion",deviceJson.getString("softwareVersion"));
               deviceValues.put("vdiVersion",     deviceJson.getString("vdiVersion"));
               deviceValues.put("isAuthorized",   deviceJson.getInt("isAuthorized"));
               // The user id is read from the nested "user" object, not from a top-level field.
               deviceValues.put("userID",         deviceJson.getJSONObject("user").getString("id"));
               deviceValues.put("lastModified",   deviceJson.getString("lastModified"));
               deviceValues.put("syncStatus",     "1"); 
               // A row that conflicts on a unique key of authorized_device is replaced by the
               // server's version.
               db.insertWithOnConflict("authorized_device", null, deviceValues, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
         }
         catch (JSONException e)
         {
            db.endTransaction();
            throw e;
         }
         catch (Exception e)
         {
            db.endTransaction();
         } 
      }
   }

   /**
    * Decides whether this installation may use the app and stores that decision. A device already
    * stored as authorized stays authorized. Otherwise it is authorized only while fewer than
    * getMaxDevices() rows have isAuthorized = 1. Example: a limit of 3 with 2 authorized rows
    * returns true for a new device. With 3 authorized rows and this udid stored as 0, it returns
    * false. Both queries read the whole table without a userID filter.
    */
   public boolean isDeviceAuthorized()
   {
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      Cursor cAllDevices = db.query("authorized_device",
         new String[] {"udid", "name", "model", "softwareVersion", "vdiVersion", "isAuthorized", "lastModified"},
         null, null, null, null, null, null);
      Cursor cAuthorizedDevices = db.query("authorized_device",
            new String[] {"udid", "name", "model", "softwareVersion", "vdiVersion", "isAuthorized", "lastModified"},
            "isAuthorized = ?", new String[] {"1"}, null, null, null, null);

      String udid = installation.id(this);
      boolean isAuthorized = false;
      boolean hasToBeAuthorized = false;
      
      // Stops at the first row whose udid matches this installation's id.
      while(cAllDevices.moveToNext())
      {
         if (cAllDevices.getString(cAllDevices.getColumnIndex("udid")).equals(udid))
         {
            if (cAllDevices.getInt(cAllDevices.getColumnIndex("isAuthorized")) != 0)
            {
               hasToBeAuthorized = true;
            }
            break;
         }
      }
      cAllDevices.close();
      
      // The device row is rewritten on every call, with lastModified in epoch seconds and
      // syncStatus 0, so the next SyncDevicesTask run uploads it again.
      db.beginTransaction();      

      ContentValues deviceValues = new ContentValues();
      deviceValues.put("udid",           udid);
      deviceValues.put("name",           Build.PRODUCT);
      deviceValues.put("model",          Build.MODEL);
      deviceValues.put("softwareVersion",Build.VERSION.SDK_INT);
      deviceValues.put("vdiVersion",     installation.getVersionName());
      deviceValues.put("lastModified",   System.currentTimeMillis()/1000);
      deviceValues.put("userID",         currentUser.getID());
      deviceValues.put("syncStatus",     "0");  //need to sync the added device to the server
      // The count comes from a cursor opened before this row is rewritten, so the write below does
      // not change the count it is compared with.
      isAuthorized = (hasToBeAuthorized || cAuthorizedDevices.getCount() < currentUser.getMaxDevices()) ? true : false;
      cAuthorizedDevices.close();
      deviceValues.put("isAuthorized",   isAuthorized ? 1 : 0);
      db.insertWithOnConflict("authorized_device", null, deviceValues, SQLiteDatabase.CONFLICT_REPLACE);

      db.setTransactionSuccessful();
      db.endTransaction();
      
      return isAuthorized;
   }
   
 //****---------------------------------------------------------------------****//   
 //
 //  INNER CLASSES : SYNC DEVICES
 //
 //****---------------------------------------------------------------------****//   
   public class SyncDevicesTask extends AsyncTask<Object, Integer, Integer>
   {
      public final String        TAG                 = SyncDevicesTask.class.getSimpleName();

      /**
       * Returned by doInBackground and used by onPostExecute to choose which callback list to run.
       */
      public static final int    RESULT_FAILURE      = -1;
      public static final int    RESULT_SUCCESS      = 0;

      private Context            context;
      /**
       * Callbacks accumulate. Every one registered is called, in the order it was added.
       */
      private ArrayList<GenericCallback> onFailureCallbacks  = new ArrayList<GenericCallback>();
      private ArrayList<GenericCallback> onSuccessCallbacks  = new ArrayList<GenericCallback>();
      
      public SyncDevicesTask(Context context)
      {
         this.context = context;
      }

      public void setCallbackOnFailure(GenericCallback gcb)
      {
         onFailureCallbacks.add(gcb);
      }

      public void setCallbackOnSuccess(GenericCallback gcb)
      {
         onSuccessCallbacks.add(gcb);
      }

      /**
       * Sends this user's unsynced devices, plus the newest lastModified among all their rows, to
       * the server. It then passes the reply's authorizedDevices to updateDevices. Example: rows
       * with lastModified 100 (syncStatus 1) and 250 (syncStatus 0) send one device and
       * lastModified 250. Any exception, including a JSONException rethrown by updateDevices,
       * yields RESULT_FAILURE.
       */
      @Override
      protected Integer doInBackground(Object... params)
      {
         CurrentUser currentUser = VDIApplication.getInstance().getCurrentUser();
         SQLiteDatabase db = dbHelper.getWritableDatabase();
         int fResult = RESULT_SUCCESS;
         // The user id is concatenated into the selection text instead of being bound as an
         // argument.
         Cursor cDevices = db.query("authorized_device",
            new String[] {"udid","name", "model", "softwareVersion", "vdiVersion", "isAuthorized", "lastModified", "syncStatus"},
            "userID = " + currentUser.getID(), null, null, null, null, null);
         int lastModified = 0;

         JSONArray     syncDevicesJSON = null;
         JSONObject    bodyJSON        = null;
         JSONObject    currentUserJSON = null;
         JSONObject    responseJSON    = null;
         JSONArray     updatedDevicesFromServer = null;
         JSONObject    deviceJSON      = null;
         EndpointFactory endpointFactory = null;
         TVHttpClient               client          = null;
         TVDefaultAsyncHttpResponseHandler responseHandler = null;
         StringEntity               entity          = null;
         String                     responseBody    = null;
         
         try
         {
            syncDevicesJSON = new JSONArray();
            currentUserJSON = new JSONObject();
            currentUserJSON.put("id", currentUser.getID());
            
            while(cDevices.moveToNext())
            {
               // Read with getInt. isDeviceAuthorized stores this value in epoch seconds.
               int deviceLastModified = cDevices.getInt(cDevices.getColumnIndex("lastModified"));
               if (cDevices.getInt(cDevices.getColumnIndex("syncStatus")) == 0)
               {
                  deviceJSON = new JSONObject();
                  deviceJSON.put("udid",           cDevices.getString(cDevices.getColumnIndex("udid")));
                  deviceJSON.put("name",           cDevices.getString(cDevices.getColumnIndex("name")));
                  deviceJSON.put("model",          cDevices.getString(cDevices.getColumnIndex("model")));
                  deviceJSON.put("softwareVersion",cDevices.getString(cDevices.getColumnIndex("softwareVersion")));
                  deviceJSON.put("vdiVersion",     cDevices.getString(cDevices.getColumnIndex("vdiVersion")));
                  deviceJSON.put("isAuthorized",   cDevices.getString(cDevices.getColumnIndex("isAuthorized")));
                  deviceJSON.put("lastModified",   deviceLastModified);
                  deviceJSON.put("user",           currentUserJSON);
                  deviceJSON.put("userID",         currentUser.getID());
                  syncDevicesJSON.put(deviceJSON);
               }
               // The maximum is taken over every row, synced or not. It stays 0 when the user has
               // no rows.
               lastModified = (deviceLastModified > lastModified) ? deviceLastModified : lastModified;
            }
            cDevices.close();

            bodyJSON    = new JSONObject();
            bodyJSON.put("authorizedDevices", syncDevicesJSON);
            bodyJSON.put("lastModified", lastModified);

            endpointFactory = new EndpointFactory(VDIApplication.getInstance().getProperties());
            client          = new TVHttpClient();
            responseHandler = new TVDefaultAsyncHttpResponseHandler();
            entity      = new StringEntity(bodyJSON.toString());
            entity.setContentType("application/json");
            client.setBasicAuth(currentUser.getUsername(), currentUser.getPasswordWithApiToken());
            // The response body is read from responseHandler right after this call, so the code
            // relies on the post having completed by the time it returns.
            client.blockPost(context,
                              endpointFactory.getURL("authorizeddevice").toString(), 
                              null, entity, 
                              "application/json", 
                              responseHandler);
            responseBody = new String(responseHandler.getHttpResponseBody());
            responseJSON = new JSONObject(responseBody);
            // optJSONArray returns null when the key is absent or not an array, and updateDevices
            // does nothing for null.
            updatedDevicesFromServer = responseJSON.optJSONArray("authorizedDevices");
            VDIApplication.this.updateDevices(updatedDevicesFromServer);
         }
         catch (JSONException e)
         {
            e.printStackTrace();
            fResult = RESULT_FAILURE;
         }
         catch (Exception e)
         {
            e.printStackTrace();
            fResult = RESULT_FAILURE;
         } 

         return fResult;
      }

      /**
       * Runs on the main thread. Every callback gets flag 0, the same flag
       * VDIApplication.onComplete treats as the end of authentication.
       */
      protected void onPostExecute(Integer result)
      {
         if (result == RESULT_SUCCESS)
         {
            for (int i = 0; i < onSuccessCallbacks.size(); i++)
            {
               onSuccessCallbacks.get(i).onComplete(0l, result);
            }
         }
         else
         {
            for (int i = 0; i < onFailureCallbacks.size(); i++)
            {
               onFailureCallbacks.get(i).onComplete(0l, result);
            }
         }
      }
   }
}
