/*
 * Gives JavaScript read-only access to a bundled SQLite database through the React Native module
 * "SQLite". The constructor opens ime.db in the app data directory, first copying it from the
 * asset main.db when it is absent. The two bridge methods, query and findNext, run parameterized
 * SELECTs on that shared handle. They turn the rows into a JS array through cursorToArray and
 * bindRow. Each replies through a callback whose first argument is false on success or the
 * exception message on failure.
 */
package com.reactlibrary;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@ReactModule(name = ErenSQLModule.PLUGIN_NAME)
public class ErenSQLModule extends ReactContextBaseJavaModule {

    /**
     * Application context, used to find the data directory and to open the bundled assets.
     */
    private Context context;
    public static final String TAG = "ErenSQLModule";
    protected static final String PLUGIN_NAME = "SQLite";
    /**
     * Opened once in the constructor and then shared by both bridge methods.
     */
    private SQLiteDatabase database;
    
    protected ExecutorService threadPool;

    public ErenSQLModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext.getApplicationContext();
        threadPool = Executors.newCachedThreadPool();

        // 首次运行时从 assets 复制数据库到应用目录
        // the app's data directory: /data/data/<package> on a device
        String baseDir = context.getApplicationInfo().dataDir;
        String sqlFile = baseDir + "/ime.db";
        File sqlFileHandle = new File(sqlFile);
        // An existing file is opened as it is, without copying again.
        if (sqlFileHandle.exists()) {
            database = SQLiteDatabase.openDatabase( sqlFileHandle.getPath() , null , SQLiteDatabase.OPEN_READONLY);
        } else {
            File dirHandle = new File(baseDir);
            if (!dirHandle.exists()) {
                dirHandle.mkdir();
            }
            // The asset is named main.db but is stored as ime.db, which is the name checked on
            // later starts.
            // A failed copy leaves no database: each query reports the failure, and the next start
            // copies again.
            if (copyAssetsToFilesystem("main.db", sqlFile)) {
                database = SQLiteDatabase.openDatabase( sqlFileHandle.getPath() , null , SQLiteDatabase.OPEN_READONLY);
            } else {
                // Removes any partly written file so that the exists check at the next start does
                // not find it.
                sqlFileHandle.delete();
            }

        }
    }

    @ReactMethod
    public void query( final String param , final Callback callback ) {
      // Sent as the first callback argument on success, so JS sees a falsy error; in the catch it
      // moves to second place, after the message.
      Boolean noError = false;
      try {
        // 表名取前缀的首字符
        String query = "SELECT a FROM " + quoteIdentifier( param.substring( 0 , 1 ) ) + " WHERE b LIKE ? ORDER BY d DESC LIMIT 10" ;
        Cursor c = database.rawQuery( query , new String[] { param + "_%" } );
        WritableArray results = cursorToArray( c );
        callback.invoke( noError , results );
        c.close();
    } catch ( Exception e ) {
      callback.invoke( e.getMessage(), noError);
    }
    }

       //根据传进来的游标对象返回一个能传给JS的rs对象
    //Returns the cursor's rows as an array that can be passed to JS.
    private WritableArray cursorToArray( Cursor fromCursor ) {
      WritableArray rs = Arguments.createArray();
      // moveToFirst is false for an empty result, so the caller gets an empty array.
      if ( fromCursor != null  && fromCursor.moveToFirst() ) {
        do {
          //先初始化一个一行的对象，用columncount个键值对来填这个对象
          WritableMap row = Arguments.createMap();
          int colCount = fromCursor.getColumnCount();
          for ( int i = 0 ; i < colCount ; i++ ) {
            bindRow( row , fromCursor.getColumnName( i ) , fromCursor , i);
          }
          //对结果集添加当前行的对象
          rs.pushMap( row );
        } while ( fromCursor.moveToNext() );
      }
      return rs;
    }
    @ReactMethod
    public void findNext(final String tag, final String target, final Callback callback) {

        // The table name comes from the caller and is quoted, while target is bound as a
        // parameter; for example, tag "x" gives SELECT e FROM "x" WHERE c=?.
        final String query =
            "SELECT e FROM " +
                quoteIdentifier(tag) +
                " WHERE c" +
                "=?";
        Boolean noError = false;
        try {
          Cursor rs = database.rawQuery( query , new String[] { String.valueOf( target ) } );
          WritableArray ws = cursorToArray(rs);
          callback.invoke(noError,ws);
          rs.close();
      } catch ( Exception e ) {
        callback.invoke( e.getMessage() , noError );
      }
    }
   private static String quoteIdentifier( String name ) {
      // Doubles embedded quotes, so a"b becomes "a""b"; String.valueOf turns a null name into
      // "null".
      return "\"" + String.valueOf( name ).replace( "\"" , "\"\"" ) + "\"";
   }

   private void bindRow( WritableMap row , String columnName , Cursor rs , int i) {
      int type = rs.getType(i);

      switch ( type ) {
        case Cursor.FIELD_TYPE_NULL:
          row.putNull( columnName );
          break;
        case Cursor.FIELD_TYPE_INTEGER:
          // The map stores JS numbers as doubles, so integers above 2^53 lose precision.
          row.putDouble( columnName , rs.getLong( i ) );
          break;
        case Cursor.FIELD_TYPE_FLOAT:
          row.putDouble( columnName , rs.getDouble( i ) );
          break;
        case Cursor.FIELD_TYPE_BLOB:
          // convert byte[] to a Base64 string
          row.putString( columnName , new String ( Base64.encode( rs.getBlob( i ) , Base64.DEFAULT ) ) );
          break;
        default: /* (Cursor.FIELD_TYPE_STRING) */
          row.putString( columnName , rs.getString( i ) );
          break;
      }
  }

  private boolean copyAssetsToFilesystem( String assetsSrc , String des ) {
    final int IO_BUFFER_SIZE = 1024;
    InputStream is = null;
    OutputStream os = null;

    try {
      is = context.getAssets().open( assetsSrc );
      os = new FileOutputStream( des );
      byte[] buffer = new byte[IO_BUFFER_SIZE];
      int read;
      // read returns -1 at the end of the stream, which ends the loop.
      while ( ( read = is.read( buffer ) )  > 0 ) {
        os.write( buffer , 0 , read );
      }
      is.close();
      os.close();
      return true;
    } catch ( Exception e ) {
      // On any failure, whichever streams were opened are closed, and the method falls through to
      // return false.
      e.printStackTrace();
      try {
        if ( is != null )
          is.close();
        if ( os != null )
          os.close();
      } catch ( Exception ee ) {
        ee.printStackTrace();
      }
    }
    return false;
  }
    @Override
    public String getName() {
        // JavaScript reaches this module under this name, for example as NativeModules.SQLite.
        return PLUGIN_NAME;
    }
}
