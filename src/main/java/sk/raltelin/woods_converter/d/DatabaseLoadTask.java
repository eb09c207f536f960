/*
 * Opens the main database off the UI thread and hands the result to a listener. doInBackground
 * delegates to loadDatabase, which runs prepareDatabase and then openDatabase on a new
 * DatabaseHelper and yields null if either call throws. onPostExecute then forwards that helper,
 * or null, to the first listener passed to execute.
 */
package sk.raltelin.woods_converter.d;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.sql.SQLException;

import sk.raltelin.woods_converter.activity.MainActivity;

public class DatabaseLoadTask extends AsyncTask<MainActivity.DatabaseReadyListener, Void, DatabaseHelper> {
    private Context context;
    MainActivity.DatabaseReadyListener callback;

    protected DatabaseHelper loadDatabase(MainActivity.DatabaseReadyListener... cb) {
        DatabaseHelper db = new DatabaseHelper(context);
        // Only the first listener is kept, so execute needs at least one; with none, cb[0] throws.
        callback = cb[0];
        try {
            db.prepareDatabase();
        } catch (IOException e) {
            e.printStackTrace();
            db = null;
        }
        if (db != null) {
            try {
                db.openDatabase();
            } catch (SQLException sqle) {
                sqle.printStackTrace();
                return null;
            }
        }
        return db;
    }

    @Override
    protected DatabaseHelper doInBackground(MainActivity.DatabaseReadyListener... params) {
        return loadDatabase(params);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected void deliverResult(DatabaseHelper result) {
        super.onPostExecute(result);
        Log.v("w201", "StartWorkWithDBdone");
        // Runs on the UI thread; the listener has to handle a null result when preparing or
        // opening failed.
        callback.onDatabaseReady(result);
    }

    @Override
    protected void onPostExecute(DatabaseHelper result) {
        deliverResult(result);
    }

    public DatabaseLoadTask(Context context) {
        this.context = context;
    }
}
