/*
 * Runs a loop on its own thread that, about once a minute, exchanges data between the SQLite
 * database held by App and a remote service reached through App.getApi(), using credentials read
 * once from the default shared preferences. Each pass reconciles tally_record rows (calc 1) and
 * tv_tally rows (calc 70) in two steps. Step 1 sends record ids with their modification times. The
 * reply either carries server data that replaces or deletes local rows, or names records that are
 * then uploaded in step 2. The pass then pulls settings (step 4) into preferences and lookup
 * tables, reloads barcode_data when the server has a newer mTime, and, if the isCoupon preference
 * is set, downloads a coupon image into the files directory. Every request is a blocking
 * execute(), and most failures are printed and dropped, leaving the next pass to retry.
 */
package sk.raltelin.woods_converter;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;

import retrofit2.Response;

import sk.raltelin.woods_converter.network.POJO.BarcodeData;
import sk.raltelin.woods_converter.network.POJO.BarcodeReply;
import sk.raltelin.woods_converter.network.POJO.CouponCodeCheckReply;
import sk.raltelin.woods_converter.network.POJO.DataSync;
import sk.raltelin.woods_converter.network.POJO.SyncSettingData;
import sk.raltelin.woods_converter.network.POJO.SyncSettingResponse;

@SuppressWarnings("HardCodedStringLiteral")
public class WoodsSyncThread extends Thread {
    /**
     * Supplies the database and the files directory. Only syncBarcodes checks that the database is
     * open; the other steps call app.getDatabase() directly, so it has to stay usable while the
     * thread runs.
     */
    App app;
    /**
     * Layout of the dt column as stored locally, while isoFormat is the layout exchanged with the
     * server. Dates cross between them with one parse and one format: server text in yyyy-MM-dd
     * HH:mm becomes dd-MM-yyyy HH:mm locally, and the reverse on upload.
     */
    SimpleDateFormat displayFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
    SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Filled only in the constructor, so a thread already running keeps the values it started with
     * even if the preferences change later.
     */
    String login, pass, uuid;
    SharedPreferences prefs;

    /**
     * Reads the credentials and the client uuid with empty-string defaults; the tally steps skip
     * their work while any of the three is empty.
     */
    public WoodsSyncThread(App app) {
        this.app = app;
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        login = prefs.getString("edLogin", "");
        pass = prefs.getString("edPass", "");
        uuid = prefs.getString("uuid", "");
    }

    @Override
    public void run() {
        // Each pass runs the steps in a fixed order: calc 1 tallies, calc 70 tallies, settings,
        // barcodes, then the optional coupon check. A slow or failing step only delays the ones
        // after it, because each catches its own exceptions.
        while (!isInterrupted()) {
            syncTallies();
            syncTvTallies();
            syncSettings();
            syncBarcodes();
            if (prefs.getBoolean("isCoupon", false)) {
                syncCoupon();
            }

            WoodsUtils.logPair("w201", "sync do");
            try {
                // Pauses 60 * 1000 = 60000 ms between passes, so a full pass plus one minute
                // separates two syncs.
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again before leaving the loop; otherwise callers checking isInterrupted() would
                // see the thread as not interrupted.
                Thread.currentThread().interrupt();
                WoodsUtils.logPair("w201", "sync interrupt");
                break;
            }
        }
    }


    /**
     * Reloads the whole barcode_data table when the server reports a newer modification time than
     * the newest local row. It makes two requests: the first, with the third argument true, is
     * read only for mTime; the second, with false, is read for syncResult. Nothing is written when
     * either reply fails, has no body, or the times do not call for a reload.
     */
    private void syncBarcodes() {

        retrofit2.Call<BarcodeReply> getMaxModdifiedCall = App.getApi().getBarcodes(login, pass, true);
        try {
            Response<BarcodeReply> barcodesMaxTimeReply;
            barcodesMaxTimeReply = getMaxModdifiedCall.execute();
            if (barcodesMaxTimeReply.isSuccessful()) {
                if (barcodesMaxTimeReply.body() != null) {
                    Long serverMaxTime = barcodesMaxTimeReply.body().mTime;
                    // Without a server time there is nothing to compare, so the step ends before
                    // touching the database.
                    if (serverMaxTime == null) return;
                    if (app != null) {
                        if (app.getDatabase() != null) {
                            // A closed database would make rawQuery throw, so the step ends
                            // quietly instead.
                            if (!app.getDatabase().isOpen()) return;
                            // Aggregates the newest local mTime into one row named mm; the
                            // comparison below uses it as the threshold for a full reload.
                            Cursor c = app.getDatabase().rawQuery("select max(mTime) mm from barcode_data", new String[]{});
                            if (c.moveToFirst()) {
                                Log.v("w201", "move to first");
                                // the server has newer barcodes than the local table: reload them all
                                if (serverMaxTime > c.getLong(c.getColumnIndex("mm"))) {
                                    Log.v("w201", "get new BarcodeData");
                                    retrofit2.Call<BarcodeReply> getDataCall =
                                            App.getApi().getBarcodes(login, pass, false);
                                    Response<BarcodeReply> barcodesReply;
                                    barcodesReply = getDataCall.execute();

                                    if (barcodesReply.isSuccessful()) {

                                        if (barcodesReply.body() != null) {
                                            // Deleting every row and inserting the server list
                                            // inside one transaction means the table is swapped
                                            // whole: the old rows stay until
                                            // setTransactionSuccessful and endTransaction commit
                                            // the new set.
                                            app.getDatabase().beginTransaction();
                                            // An empty where clause makes SQLiteDatabase.delete
                                            // remove every row of the table.
                                            app.getDatabase().delete("barcode_data", "", new String[]{});
                                            for (BarcodeData o : barcodesReply.body().syncResult) {
                                                app.getDatabase().insert("barcode_data", null, o.getCV());
                                            }
                                            app.getDatabase().setTransactionSuccessful();
                                            app.getDatabase().endTransaction();
                                        }
                                    }
                                }
                            }
                            // The cursor is closed only when the code reaches this line; the early
                            // returns above happen before it is opened.
                            c.close();
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.v("w201", "exception");
            e.printStackTrace();
        }

    }

    /**
     * Asks the server whether the stored coupon_code2 is valid. When the reply has valid equal to
     * "1" and a t_image different from the stored coupon_code, the step downloads that image as
     * t_image + "-720.png" into the files directory. It then records both the image name and its
     * full path in preferences.
     */
    private void syncCoupon() {
        retrofit2.Call<CouponCodeCheckReply> call;
        call = App.getApi().getCoupon(prefs.getString("coupon_code2", ""));
        Response<CouponCodeCheckReply> reply;
        try {
            reply = call.execute();
            if (reply.isSuccessful() && reply.body() != null) {
                // coupon_code holds the t_image of the last image downloaded successfully, so an
                // unchanged t_image skips the download on every later pass.
                String oldV = prefs.getString("coupon_code", "");
                if (reply.body().valid != null && reply.body().valid.equals("1")) {
                    if (reply.body().t_image != null) {
                        if (!reply.body().t_image.equals(oldV)) {
                            File f = new File(app.getFilesDir() + "/" + reply.body().t_image + "-720.png");
                            // t_image comes from the server reply and is part of the file name. If
                            // the resolved path does not lie under the files directory, the step
                            // returns without opening a connection or writing anything.
                            if (!isInsideDir(app.getFilesDir(), f)) {
                                return;
                            }
                            // The same t_image plus the "-720.png" suffix names the remote image,
                            // so the local file and the download share one name.
                            URL url = new URL("https://launchpage-host.example/app/launchpage/" + reply.body().t_image + "-720.png");
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            BufferedInputStream bufferedInputStream = new BufferedInputStream(
                                    connection.getInputStream());
                            //noinspection ResultOfMethodCallIgnored
                            f.getParentFile().mkdirs();
                            try {
                                // The preferences are updated only after the copy returns. A
                                // failed copy leaves coupon_code at its old value, and the
                                // download is retried on the next pass.
                                WoodsUtils.copyStreamToFile(bufferedInputStream, f);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("coupon_code", reply.body().t_image);
                                // coupon_img stores the same path that was built for f above, so
                                // readers of the preference get the file just written.
                                editor.putString("coupon_img", app.getFilesDir() + "/" + reply.body().t_image + "-720.png");
                                editor.apply();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, which resolves any ".." segments and symbolic links, and adds a
     * trailing separator to the base before the prefix test. For example, with base /base a file
     * at /base2/x.png passes a plain startsWith("/base") but fails startsWith("/base/"), so only
     * real children of the directory are accepted.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Pulls account settings with sync step "4" and spreads them over preferences and several
     * tables. All table writes happen before editor.apply(), and the preference edits are saved
     * even if a JSONException stops the table writes partway, because apply() sits outside the
     * inner try.
     */
    private void syncSettings() {
        SyncSettingData ss = new SyncSettingData();
        ss.login = login;
        ss.pass = pass;
        ss.client_uuid = uuid;
        ss.syncStep = "4";
        retrofit2.Call<SyncSettingResponse> call;
        call = App.getApi().sync(ss);
        Response<SyncSettingResponse> reply;
        try {
            reply = call.execute();
            if (reply.isSuccessful()) {
                if (reply.body() != null) {
                    // Any result other than the literal "err", including null, is treated as
                    // usable settings.
                    if (!"err".equals(reply.body().result)) {
                        SyncSettingResponse ssr = reply.body();
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
                        SharedPreferences.Editor editor = preferences.edit();
                        try {
                            // metricIsChanged and log_scale_is_changed keep a choice already
                            // marked as changed on the device from being overwritten. Without
                            // them, every pass would reset the unit system and log scale to the
                            // server's values.
                            if (!preferences.getBoolean("metricIsChanged", false)) {
                                // Stored as the strings "true" or "false", not as a boolean: an
                                // isSi value of "SI" gives "true" and anything else "false".
                                editor.putString("metricPref", ssr.isSi.equals("SI") ? "true" : "false");
                            }
                            if (!preferences.getBoolean("log_scale_is_changed", false))
                                editor.putString("logScale", ssr.method);
                            editor.putString("currencyKey", ssr.s_currency_code);

                            try {
                                // Both t_program and the expiry are stored as hex of the
                                // AES-encrypted value. WoodsUtils.getDecryptedExpiry reads the
                                // stored expiry back for the comparison below.
                                AesCipher aesCipher = new AesCipher("YOUR_KEY_16_CHAR");
                                editor.putString("t_program", AesCipher.toHex(aesCipher.encrypt(ssr.t_program)));
                                String oldExp = WoodsUtils.getDecryptedExpiry(preferences);
                                // The two notification keys are removed only when the expiry
                                // actually changes, so a renewal clears them while an unchanged
                                // expiry leaves them as they are. An exception here skips the rest
                                // of this block but not the table writes that follow.
                                if (!oldExp.equals(ssr.d_program_end)) {
                                    editor.remove("other_7day_before_exp_paid_notification");
                                    editor.remove("other_0day_before_exp_paid_notification");
                                    editor.putString("exp_reg", AesCipher.toHex(aesCipher.encrypt(ssr.d_program_end)));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Calc 1 and calc 70 keep their rows side by side in the same tables,
                            // told apart by calcId. The last argument names the column that
                            // receives each head's col value: name in header_settings, col in
                            // calcs_fields.
                            saveHeaders(ssr.poleHeader, "header_settings", 1, "name");
                            saveHeaders(ssr.timberHeader, "header_settings", 70, "name");
                            saveHeaders(ssr.poleCalc, "calcs_fields", 1, "col");
                            saveHeaders(ssr.timberCalc, "calcs_fields", 70, "col");
                            // Each company list replaces its own table. A null or empty list
                            // leaves that table as it was.
                            saveCompanies(ssr.sellers, "sellers");
                            saveCompanies(ssr.buyers, "buyers");
                            saveCompanies(ssr.carriers, "carriers");
                            saveCompanies(ssr.operators, "operators");
                            saveCompanies(ssr.branches, "branches");
                            // Assortments are replaced per calcId, so refreshing calc 70 leaves
                            // the calc 1 rows untouched and the reverse.
                            saveAssortments(ssr.timber, 70);
                            saveAssortments(ssr.pole, 1);
                            saveFavSpecies(ssr.favSpecies);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        editor.apply();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces fav_species only when the list has entries; an empty list keeps the previous
     * favourites. The delete and inserts share one transaction, so the table never stays half
     * rebuilt.
     */
    private void saveFavSpecies(ArrayList<SyncSettingResponse.FavSpecies> favSpecies) {
        if (!favSpecies.isEmpty()) {
            app.getDatabase().beginTransaction();
            app.getDatabase().delete("fav_species", null, null);
            for (SyncSettingResponse.FavSpecies o : favSpecies) {
                ContentValues values = new ContentValues();
                // A null nickname or the value "-1" is stored as an empty string, so the column
                // always holds text.
                if (o.nickname != null&&!o.nickname.equals("-1")) {
                    values.put("nickname", o.nickname);
                } else {
                    values.put("nickname", "");
                }
                values.put("i_id_wood", o.i_id_wood);
                app.getDatabase().insert("fav_species", null, values);
            }

            if (app.getDatabase() != null) {
                app.getDatabase().setTransactionSuccessful();
                app.getDatabase().endTransaction();
            }
        }
    }

    /**
     * Replaces the rows of one calcId in table only when source has at least two entries. A list
     * with a single head is ignored just like null or empty, and the transaction then commits with
     * no changes. The same ContentValues object is cleared and refilled for each head to avoid one
     * allocation per row.
     */
    private void saveHeaders(ArrayList<SyncSettingResponse.Head> source, String table, int calcType, String field) {
        app.getDatabase().beginTransaction();
        if (source != null && source.size() > 1) {
            app.getDatabase().delete(table, "calcId=?", new String[]{calcType + ""});
            ContentValues contentValues = new ContentValues();
            for (SyncSettingResponse.Head head : source) {
                contentValues.clear();
                contentValues.put("calcId", calcType);
                // field is a column name chosen by the caller, and head.col is the value written
                // to it.
                contentValues.put(field, head.col);
                contentValues.put("ord", head.ord);
                app.getDatabase().insert(table, null, contentValues);
            }
        }
        app.getDatabase().setTransactionSuccessful();
        app.getDatabase().endTransaction();
    }


    /**
     * Clears the whole table, not one calc, and inserts each company under the server's id as _id.
     * A null or empty list keeps the old rows.
     */
    private void saveCompanies(ArrayList<SyncSettingResponse.Company> source, String tableName) {
        app.getDatabase().beginTransaction();
        if (source != null && !source.isEmpty()) {
            app.getDatabase().delete(tableName, null, new String[]{});
            ContentValues contentValues = new ContentValues();
            for (SyncSettingResponse.Company company : source) {
                contentValues.clear();
                // Null fields are left out of the insert, so those columns take their table
                // default instead of an explicit null.
                if (company.name != null) contentValues.put("name", company.name);
                if (company.address != null) contentValues.put("address", company.address);
                if (company.city != null) contentValues.put("city", company.city);
                if (company.country != null) contentValues.put("country", company.country);
                if (company.email != null) contentValues.put("email", company.email);
                if (company.phone != null) contentValues.put("phone", company.phone);
                contentValues.put("_id", company.id);
                app.getDatabase().insert(tableName, null, contentValues);
            }
        }
        app.getDatabase().setTransactionSuccessful();
        app.getDatabase().endTransaction();
    }

    /**
     * Replaces the assortment rows of one calcId with the server list. The prices, discount and
     * tax are put unconditionally, while quality and description are skipped when null.
     */
    private void saveAssortments(ArrayList<SyncSettingResponse.Ass> source, int calcId) throws JSONException {
        app.getDatabase().beginTransaction();
        if (source != null && source.size() > 0) {
            // The delete is scoped by calcId, so the two calls in syncSettings each rebuild only
            // their own half of the table.
            app.getDatabase().delete("assortment", "calcId=?", new String[]{calcId + ""});
            ContentValues contentValues = new ContentValues();
            for (SyncSettingResponse.Ass ass : source) {
                contentValues.clear();
                contentValues.put("calcId", calcId);
                if (ass.quality != null) contentValues.put("quality", ass.quality);
                if (ass.description != null) contentValues.put("description", ass.description);
                contentValues.put("price", ass.price);
                contentValues.put("price_purchase", ass.price_purchase);
                contentValues.put("discount", ass.discount);
                contentValues.put("tax", ass.tax);
                contentValues.put("_id", ass.id);
                app.getDatabase().insert("assortment", null, contentValues);
            }
        }
        app.getDatabase().setTransactionSuccessful();
        app.getDatabase().endTransaction();
    }

    /**
     * Two-step sync for calc 1 records. Step 1 sends every local tally_record of a calc 1 tally
     * whose action is not 4, as (_id, mtime) pairs. For each reply entry that carries data, the
     * local row is deleted (action 3) or replaced. Entries without data have their local rows
     * uploaded in step 2, and tallies emptied by the deletions are then removed.
     */
    private void syncTallies() {
        // Without a uuid, login and password, no request is built and the step does nothing.
        if (uuid.equals("") || login.equals("") || pass.equals("")) return;
        // Rows with action 4 are left out of the step 1 list entirely, so the server is not told
        // about them.
        Cursor c = app.getDatabase().rawQuery(
                "select a.* from tally_record a,tally b where a.tally_id=b._id and b.calc_id=1 and a.action<>4",
                new String[0]);
        SyncSettingData ss = new SyncSettingData();
        ss.login = login;
        ss.pass = pass;
        ss.client_uuid = uuid;
        ss.syncStep = "1";
        ss.calcType = 1;
        ss.records = new ArrayList<>();
        // A cursor failure partway through keeps the records collected so far, and step 1 is still
        // sent with that shorter list.
        if (c != null && c.moveToFirst()) {
            try {
                do {
                    SyncSettingData.RecordsSync record = new SyncSettingData.RecordsSync(
                            c.getInt(c.getColumnIndex("_id")), c.getLong(c.getColumnIndex("mtime")));
                    ss.records.add(record);
                }
                while (c.moveToNext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (c != null && !c.isClosed()) c.close();

        retrofit2.Call<SyncSettingResponse> call;
        call = App.getApi().sync(ss);

        Response<SyncSettingResponse> reply;
        try {
            // The whole reply handling sits in one try, so an exception outside the per-record
            // catch, such as a non-numeric record_id in Integer.parseInt, ends this step's
            // processing, including the upload and the empty-tally cleanup.
            reply = call.execute();
            if (reply.isSuccessful()) {
                if (reply.body() != null) {
                    ArrayList<Integer> uploadRecords = new ArrayList<>();
                    // The same request object is reused for step 2, keeping its credentials,
                    // calcType and records and adding data below.
                    ss.syncStep = "2";
                    // needToDeleteTModel and delTallies collect, across the loop, whether any
                    // record was deleted and which tallies held those records.
                    boolean needToDeleteTModel = false;
                    ArrayList<Integer> delTallies = new ArrayList<>();
                    if (reply.body().syncResult != null) {
                        for (SyncSettingResponse.SyncResultResponse r : reply.body().syncResult) {
                            if (r.data != null) {
                                // a failing record is reported and the remaining ones are still processed
                                try {
                                    if(r.data.action==3){
                                        // Deleting a record may leave its tally empty, which the
                                        // cleanup after the loop handles for the tallies noted here.
                                        Cursor tc = app.getDatabase().rawQuery("select tally_id from tally_record where _id=?", new String[]{r.record_id + ""});
                                        if (tc.moveToFirst()) delTallies.add(tc.getInt(0));
                                        WoodsUtils.closeCursor(tc);
                                        app.getDatabase().delete("tally_record", "_id=?", new String[]{r.record_id + ""});
                                        needToDeleteTModel = true;
                                    }else {
                                        // Any other action rebuilds the row from the server data.
                                        // Null fields are left out, and mtime and dt fall back to
                                        // the current time.
                                        ContentValues dataCV = new ContentValues();
                                        dataCV.put("tally_id", r.data.tally_id);
                                        dataCV.put("isSi", r.data.isSi);
                                        if (r.data.mTime != null) {
                                            dataCV.put("mtime", r.data.mTime);
                                        } else {
                                            dataCV.put("mtime", System.currentTimeMillis());
                                        }
                                        if (r.data.dt != null) {
                                            // A dt that does not match isoFormat throws a
                                            // ParseException before the transaction starts, so the
                                            // catch skips the record and the local row is left
                                            // unchanged.
                                            dataCV.put("dt", displayFormat.format(isoFormat.parse(r.data.dt)));
                                        } else {
                                            dataCV.put("dt", displayFormat.format(Calendar.getInstance().getTime()));
                                        }
                                        if (r.data.length != null) {
                                            try {
                                                // Only length tolerates a malformed number, by
                                                // leaving the column out. A malformed result or
                                                // diameter throws to the catch below and drops the
                                                // whole record.
                                                dataCV.put("length", Float.parseFloat(r.data.length));
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        if (r.data.result != null) {
                                            dataCV.put("result", Float.parseFloat(r.data.result));
                                        }
                                        if (r.data.d_small != null) {
                                            dataCV.put("d_small", Float.parseFloat(r.data.d_small));
                                        }
                                        if (r.data.d_mid != null) {
                                            dataCV.put("d_mid", Float.parseFloat(r.data.d_mid));
                                        }
                                        if (r.data.d_big != null) {
                                            dataCV.put("d_big", Float.parseFloat(r.data.d_big));
                                        }
                                        if (r.data.result_bark != null) {
                                            dataCV.put("result_bark", Float.parseFloat(r.data.result_bark));
                                        }
                                        dataCV.put("qty", r.data.qty);
                                        if (r.data.i_id_wood != null) {
                                            dataCV.put("i_id_wood", r.data.i_id_wood);
                                        }
                                        if (r.data.method != null) {
                                            dataCV.put("method", r.data.method);
                                        }
                                        // The server's record_id is kept as the local _id, so the
                                        // next step 1 reports the same id for this row.
                                        dataCV.put("_id", r.record_id);
                                        if (r.data.action != null) {
                                            dataCV.put("action", r.data.action);
                                        }
                                        if (r.data.notes != null) {
                                            dataCV.put("notes", r.data.notes);
                                        }
                                        if (r.data.quality_id != null) {
                                            dataCV.put("ass", r.data.quality_id);
                                        }
                                        if (r.data.quality != null) {
                                            dataCV.put("ass_text", r.data.quality);
                                        }
                                        if (r.data.barcode != null) {
                                            dataCV.put("barcode",  r.data.barcode);
                                        }


                                        // The delete and insert share a transaction, so the old
                                        // row with this _id is replaced by the new one or, on
                                        // failure, kept.
                                        app.getDatabase().beginTransaction();
                                        app.getDatabase().delete("tally_record", "_id=?", new String[]{r.record_id + ""});
                                        app.getDatabase().insert("tally_record", null, dataCV);
                                        app.getDatabase().setTransactionSuccessful();
                                        app.getDatabase().endTransaction();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // An entry without data means the server wants this record's local
                                // content, so its id is queued for the upload below.
                                uploadRecords.add(Integer.parseInt(r.record_id));
                            }
                        }
                    }
                    // records the server sent back without data are uploaded in step 2
                    if (uploadRecords.size() > 0) {
                        // Builds an IN list from the queued ids. For ids 5 and 9 the loop produces
                        // "a._id IN (5,9," and removing the last character before appending ")"
                        // gives "a._id IN (5,9)". The uploadRecords.size() > 0 check ensures there
                        // is a trailing comma to remove.
                        StringBuilder whereClause = new StringBuilder("where a.tally_id=b._id and b.calc_id=1 and a._id IN (");
                        for (int id : uploadRecords) {
                            whereClause.append(id + "").append(",");
                        }

                        whereClause.deleteCharAt(whereClause.length() - 1);
                        whereClause.append(")");
                        Cursor recordCursor = app.getDatabase().rawQuery(
                                "select a.* from tally_record a,tally b " + whereClause.toString(),
                                new String[0]);
                        // If none of the queued ids still exist as calc 1 records, the cursor is
                        // empty and no step 2 request is sent.
                        if (recordCursor.moveToFirst()) {
                            ss.data = new ArrayList<>();
                            do {
                                DataSync dataSync = new DataSync();
                                dataSync.record_id = recordCursor.getInt(recordCursor.getColumnIndex("_id"));
                                dataSync.tally_id = recordCursor.getInt(recordCursor.getColumnIndex("tally_id"));
                                String dt = recordCursor.getString(recordCursor.getColumnIndex("dt"));
                                // Each uploaded record carries its parent tally, built by
                                // WoodsUtils.buildTallyData from that tally's row.
                                Cursor tCursor = app.getDatabase().rawQuery("select * from tally where _id=" + recordCursor.getInt(recordCursor.getColumnIndex("tally_id")), new String[]{});
                                if (tCursor.moveToFirst()) {
                                    dataSync.tally = WoodsUtils.buildTallyData(tCursor, true);
                                }
                                WoodsUtils.closeCursor(tCursor);
                                // Reverses the download conversion: the stored dd-MM-yyyy HH:mm
                                // text becomes yyyy-MM-dd HH:mm. A stored dt that does not parse
                                // throws to the outer catch and stops the whole upload.
                                dataSync.dt = isoFormat.format(displayFormat.parse(dt));
                                dataSync.length = recordCursor.getFloat(recordCursor.getColumnIndex("length"));

                                dataSync.qty = recordCursor.getInt(recordCursor.getColumnIndex("qty"));
                                dataSync.d_small = recordCursor.getFloat(recordCursor.getColumnIndex("d_small"));
                                dataSync.d_mid = recordCursor.getFloat(recordCursor.getColumnIndex("d_mid"));
                                dataSync.d_big = recordCursor.getFloat(recordCursor.getColumnIndex("d_big"));
                                dataSync.result_bark = recordCursor.getFloat(recordCursor.getColumnIndex("result_bark"));
                                dataSync.isSi = recordCursor.getInt(recordCursor.getColumnIndex("isSi"));
                                dataSync.i_id_wood = recordCursor.getInt(recordCursor.getColumnIndex("i_id_wood"));
                                dataSync.mtime = recordCursor.getLong(recordCursor.getColumnIndex("mtime"));
                                dataSync.action = recordCursor.getInt(recordCursor.getColumnIndex("action"));
                                dataSync.result = recordCursor.getFloat(recordCursor.getColumnIndex("result"));
                                dataSync.method = recordCursor.getString(recordCursor.getColumnIndex("method"));
                                dataSync.ass = recordCursor.getInt(recordCursor.getColumnIndex("ass"));
                                dataSync.notes = recordCursor.getString(recordCursor.getColumnIndex("notes"));
                                dataSync.barcode = recordCursor.getString(recordCursor.getColumnIndex("barcode"));


                                ss.data.add(dataSync);
                            } while (recordCursor.moveToNext());


                            recordCursor.close();
                            retrofit2.Call<SyncSettingResponse> uploadCall;
                            uploadCall = App.getApi().sync(ss);
                            try {
                                // The step 2 reply is not read. An IOException here is printed,
                                // and the cleanup below still runs.
                                uploadCall.execute();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    WoodsUtils.closeCursor(c);
                    // remove the calc 1 tallies whose records were deleted here and that have no record left
                    if(needToDeleteTModel){
                        app.getDatabase().beginTransaction();
                        try {
                        // The transaction is marked successful only when at least one empty tally was
                        // found. With none found, it ends as an empty rollback.
                        Cursor del = app.getDatabase().rawQuery("select t._id from tally t where t.calc_id=1 and t._id not in (select distinct(tally_id) from tally_record)", new String []{});
                        if(del.moveToFirst()){
                            do{
                                // Only tallies that held a record deleted in this pass are
                                // removed. A calc 1 tally that was already empty before the sync
                                // stays.
                                if (delTallies.contains(del.getInt(del.getColumnIndex("_id"))))
                                app.getDatabase().delete("tally","_id=?",new String[]{del.getInt(del.getColumnIndex("_id"))+""});
                            }while (del.moveToNext());
                            app.getDatabase().setTransactionSuccessful();
                        }
                        WoodsUtils.closeCursor(del);
                        }catch (Exception e){
                            e.printStackTrace();
                        }finally {
                            app.getDatabase().endTransaction();
                        }
                    }
                }

            }

        } catch (Exception t) {
            t.printStackTrace();
        }

    }

    /**
     * Turns a server record for a calc 70 tally into tv_tally column values. It maps thickness and
     * width instead of the three diameters and leaves out method and barcode. The caller adds the
     * _id, since the record id is not part of data.
     */
    private ContentValues toContentValues(SyncSettingResponse.DataResultResponse data) {

        ContentValues dataCV = new ContentValues();
        dataCV.put("tally_id", data.tally_id);
        dataCV.put("isSi", data.isSi);
        // A missing mTime is replaced by the current time, so a stored row always has an mtime for
        // the next step 1 comparison.
        dataCV.put("mtime", data.mTime != null ? data.mTime : System.currentTimeMillis());
        if (data.dt != null) {
            try {
                dataCV.put("dt", displayFormat.format(isoFormat.parse(data.dt)));
            } catch (Exception e) {
                e.printStackTrace();
                dataCV.put("dt", displayFormat.format(Calendar.getInstance().getTime()));
            }
        } else {
            dataCV.put("dt", displayFormat.format(Calendar.getInstance().getTime()));
        }
        if (data.length != null) {
            try {
                dataCV.put("length", Float.parseFloat(data.length));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (data.result != null) {
            // These parses are not guarded. A malformed result, thickness or width throws
            // NumberFormatException to the caller.
            dataCV.put("result", Float.parseFloat(data.result));
        }
        if (data.thickness != null) {
            dataCV.put("thickness", Float.parseFloat(data.thickness));
        }
        if (data.width != null) {
            dataCV.put("width", Float.parseFloat(data.width));
        }
        dataCV.put("qty", data.qty);
        if (data.i_id_wood != null) {
            dataCV.put("i_id_wood", data.i_id_wood);
        }
        if (data.action != null) {
            dataCV.put("action", data.action);
        }
        if (data.notes != null) {
            dataCV.put("notes", data.notes);
        }
        if (data.quality_id != null) {
            dataCV.put("ass", data.quality_id);
        }
        if (data.quality != null) {
            dataCV.put("ass_text", data.quality);
        }

        return dataCV;
    }


    /**
     * Two-step sync for calc 70 records, with the same flow as syncTallies but over tv_tally and
     * through toContentValues. The per-record work has no inner try, so any exception in the loop
     * skips the remaining entries and the upload. The empty-tally cleanup sits outside the try and
     * still runs for deletions made before the failure.
     */
    private void syncTvTallies() {

        if (uuid.equals("") || login.equals("") || pass.equals("")) return;
        Cursor c = app.getDatabase().rawQuery(
                "select a.* from tv_tally a,tally b where a.tally_id=b._id and b.calc_id=70 and a.action<>4",
                new String[0]);
        SyncSettingData ss = new SyncSettingData();
        ss.login = login;
        ss.pass = pass;
        ss.client_uuid = uuid;
        ss.syncStep = "1";
        ss.calcType = 70;
        // ss.records is assigned only when at least one record exists, presized to the row count;
        // with no rows the request goes out without a list set here.
        if (c != null && c.moveToFirst()) {
            ss.records = new ArrayList<>(c.getCount());

            try
            {
                do {
                    SyncSettingData.RecordsSync record = new SyncSettingData.RecordsSync(
                                                                                                c.getInt(c.getColumnIndex("_id")),
                                                                                                c.getLong(c.getColumnIndex("mtime")));
                    ss.records.add(record);
                }
                while (c.moveToNext());
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // The cursor is closed here, so the closeCursor call after the try only acts on a cursor
        // that is already closed.
        if (c != null && !c.isClosed()) c.close();
        retrofit2.Call<SyncSettingResponse> call;

        call = App.getApi().sync(ss);

        ArrayList<Integer> uploadRecords = new ArrayList<>();
        boolean needToDeleteTModel = false;
        ArrayList<Integer> delTallies = new ArrayList<>();
        Response<SyncSettingResponse> reply;
        try {
            // uploadRecords, needToDeleteTModel and delTallies are declared before this try,
            // because the cleanup after the catch reads them even when the reply handling failed.
            reply = call.execute();

            if (reply.isSuccessful()) {
                if (reply.body() != null) {
                    if (reply.body().syncResult != null) {
                        // Step 2 gets a fresh request here, unlike syncTallies, so the step 1
                        // records list is not sent again. uploadRecords can only be non-empty when
                        // this branch ran, so the request used below is always this one.
                        ss = new SyncSettingData();
                        ss.login = login;
                        ss.pass = pass;
                        ss.client_uuid = uuid;
                        ss.calcType = 70;
                        ss.syncStep = "2";
                        for (SyncSettingResponse.SyncResultResponse r : reply.body().syncResult)
                        {
                            if (r.data != null) {
                                // A null action throws on this comparison and, with no inner
                                // catch, ends the loop for every later entry.
                                if (r.data.action == 3) {
                                    Cursor tc = app.getDatabase().rawQuery("select tally_id from tv_tally where _id=?", new String[]{r.record_id + ""});
                                    if (tc.moveToFirst()) delTallies.add(tc.getInt(0));
                                    WoodsUtils.closeCursor(tc);
                                    app.getDatabase().delete("tv_tally", "_id=?",
                                            new String[]{r.record_id + ""});
                                    needToDeleteTModel = true;
                                }
                                else {
                                    // toContentValues runs before beginTransaction, so a parse
                                    // failure there throws while no transaction is open.
                                    ContentValues dataCV = toContentValues(r.data);
                                    dataCV.put("_id", r.record_id);
                                    app.getDatabase().beginTransaction();
                                    app.getDatabase().delete("tv_tally", "_id=?",
                                            new String[]{r.record_id + ""});
                                    app.getDatabase().insert("tv_tally", null, dataCV);
                                    app.getDatabase().setTransactionSuccessful();
                                    app.getDatabase().endTransaction();
                                }
                            } else {

                                // A non-numeric record_id throws here and, like other loop
                                // failures, ends the step before any upload.
                                uploadRecords.add(Integer.parseInt(r.record_id));
                            }
                        }

                    }
                }
            }
            // records the server sent back without data are uploaded in step 2
            if (uploadRecords.size() > 0) {
                // Same IN list building as in syncTallies: ids 5 and 9 give "a._id IN (5,9)" once
                // the trailing comma is removed.
                StringBuilder whereClause = new StringBuilder("where a.tally_id=b._id and b.calc_id=70 and a._id IN (");
                for (int id : uploadRecords) {
                    whereClause.append(id + "").append(",");
                }

                whereClause.deleteCharAt(whereClause.length() - 1);
                whereClause.append(")");
                Cursor recordCursor = app.getDatabase().rawQuery(
                        "select a.* from tv_tally a,tally b " + whereClause.toString(),
                        new String[0]);
                if (recordCursor.moveToFirst()) {
                    ss.data = new ArrayList<>();
                    do {
                        DataSync dataSync = new DataSync();
                        dataSync.record_id = recordCursor.getInt(recordCursor.getColumnIndex("_id"));
                        dataSync.tally_id = recordCursor.getInt(recordCursor.getColumnIndex("tally_id"));
                        String dt = recordCursor.getString(recordCursor.getColumnIndex("dt"));
                        Cursor tCursor = app.getDatabase().rawQuery("select * from tally where _id="
                                                                  + recordCursor.getInt(recordCursor.getColumnIndex(
                                "tally_id")), new String[]{});
                        if (tCursor.moveToFirst()) {
                            dataSync.tally = WoodsUtils.buildTallyData(tCursor, true);
                        }
                        WoodsUtils.closeCursor(tCursor);
                        // Converts the stored dd-MM-yyyy HH:mm back to yyyy-MM-dd HH:mm for the
                        // server. A value that does not parse ends the upload through the outer
                        // catch.
                        dataSync.dt = isoFormat.format(displayFormat.parse(dt));
                        dataSync.length = recordCursor.getFloat(recordCursor.getColumnIndex("length"));
                        dataSync.qty = recordCursor.getInt(recordCursor.getColumnIndex("qty"));
                        dataSync.width = recordCursor.getFloat(recordCursor.getColumnIndex("width"));
                        dataSync.thickness = recordCursor.getFloat(recordCursor.getColumnIndex("thickness"));
                        dataSync.isSi = recordCursor.getInt(recordCursor.getColumnIndex("isSi"));
                        dataSync.i_id_wood = recordCursor.getInt(recordCursor.getColumnIndex("i_id_wood"));
                        dataSync.mtime = recordCursor.getLong(recordCursor.getColumnIndex("mtime"));
                        dataSync.action = recordCursor.getInt(recordCursor.getColumnIndex("action"));
                        dataSync.result = recordCursor.getFloat(recordCursor.getColumnIndex("result"));
                        dataSync.ass = recordCursor.getInt(recordCursor.getColumnIndex("ass"));
                        dataSync.notes = recordCursor.getString(recordCursor.getColumnIndex("notes"));
                        ss.data.add(dataSync);
                    } while (recordCursor.moveToNext());


                    recordCursor.close();
                    retrofit2.Call<SyncSettingResponse> uploadCall;
                    uploadCall = App.getApi().sync(ss);

                    // The reply is ignored; a network failure here is caught by the outer catch,
                    // after which the cleanup still runs.
                    uploadCall.execute();

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        WoodsUtils.closeCursor(c);
        // remove the calc 70 tallies whose records were deleted here and that have no record left
        if (needToDeleteTModel) {
            // The transaction is committed only when at least one calc 70 tally without records is
            // found; otherwise endTransaction rolls back an empty transaction.
            app.getDatabase().beginTransaction();
            try {
                Cursor del = app.getDatabase().rawQuery("select t._id from tally t where t.calc_id=70 and t._id not in (select distinct(tally_id) from tv_tally)", new String[]{});
                if (del.moveToFirst()) {
                    do{
                        // Only tallies noted while deleting records in this pass are removed, so
                        // calc 70 tallies that were empty before the sync stay.
                        if (delTallies.contains(del.getInt(del.getColumnIndex("_id"))))
                        app.getDatabase().delete("tally", "_id=?", new String[]{del.getInt(del.getColumnIndex("_id")) + ""});
                    }while (del.moveToNext());

                    app.getDatabase().setTransactionSuccessful();
                }
                WoodsUtils.closeCursor(del);
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                app.getDatabase().endTransaction();
            }
        }
    }
}
