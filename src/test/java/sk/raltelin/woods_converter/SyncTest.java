/*
 * Drives the app's background sync and its reminder service under Robolectric, against one StandIn
 * server shared by the whole class. Each test first clears the tally tables, points the app at the
 * server and loads one species. It then seeds the login's server-side JSON, creates local rows
 * through the recorder or by direct inserts, runs syncPass and checks both the server's stored
 * JSON and the local database. syncPass and reminderPass run real threads and treat a pass as
 * finished once the thread sits in sleep called straight from its run method. The reminder test
 * also moves the JVM default time zone and the package's install time, and restores the zone
 * afterwards.
 */
package sk.raltelin.woods_converter;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

import sk.raltelin.woods_converter.activity.AddBarcodeActivity_;
import sk.raltelin.woods_converter.activity.PrefActivity;
import sk.raltelin.woods_converter.activity.RecorderActivity;
import sk.raltelin.woods_converter.activity.tally.HeaderLogSetActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Background sync (WoodsSyncThread, one pass with the stored login against the server stand-in
 * stubs/server/server.py, begun behind the licence check as a test may) and the reminders
 * (NotificationService).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SyncTest {
    /**
     * The same value is written into the app's preferences by signIn and into every seeded server
     * record by seed, so the two sides always agree.
     */
    private static final String PASS = "70617373";
    /**
     * Started once for the class and shared by all tests; each test seeds its own login string, so
     * one test's server data never overlaps another's.
     */
    private static StandIn standIn;
    private App app;
    private SQLiteDatabase db;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = new StandIn("sync").start();
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        // Null when start() in startStandIn threw, because the field is only assigned after start
        // returns.
        if (standIn != null) standIn.stop();
    }

    @Before
    public void setUp() throws Exception {
        AppDriver.resetEventBus();
        app = AppDriver.app();
        db = app.getDatabase();
        // Emptied so the row counts asserted later see only rows the test made. fav_species is not
        // emptied, so the later check that it holds exactly one row relies on the sync pass
        // leaving only the server's list.
        for (String t : new String[]{"tally", "tally_record", "tv_tally", "calcs_fields", "assortment", "barcode_data"})
            db.delete(t, null, null);
        // Done before each test, ahead of loading the species, so every sync pass in the test
        // talks to this server.
        standIn.pointApp();
        AppDriver.loadOneSpecies();
    }

    @Test
    public void syncPassUploadsRecorderTalliesAndBringsBackTheServerState() throws Exception {
        // The stored preference login must be the same string that seed files on the server, or
        // the pass would look up a different record.
        signIn("6c6f67696e31");
        // Server settings for this login: three pole header columns, one branch (id 7), assortment
        // A1 (id 3), one favourite species and one barcode, 99, with length 4.5, note 'log' and
        // tally note 'tally'. The assertions further down read each of these back from the app.
        seed("6c6f67696e31", "{\"isSi\": \"US\", \"method\": \"smalian\", \"s_currency_code\": \"CHF\","
                + " \"poleHeader\": [{\"col\": \"record\", \"ord\": 0}, {\"col\": \"branch\", \"ord\": 1},"
                + " {\"col\": \"assortment\", \"ord\": 2}],"
                + " \"branches\": [{\"id\": 7, \"name\": \"North yard\", \"city\": \"Zvolen\"}],"
                + " \"pole\": [{\"id\": 3, \"quality\": \"A1\", \"price\": 80}], \"timber\": [{\"id\": 4, \"quality\": \"B2\"}],"
                + " \"favSpecies\": [{\"i_id_wood\": \"107901\", \"nickname\": \"Oak\"}]}",
                "[{\"barcode\": 99, \"mTime\": 5, \"length\": 4.5, \"d_mid\": 30, \"qty\": 1, \"result\": 0.32,"
                        + " \"s_unit\": 1, \"d_datetime\": \"01-05-2024 08:00\", \"quality\": \"A1\", \"quality_id\": 3,"
                        + " \"note\": \"log\", \"t_note\": \"tally\"}]");
        // a log and a timber entry, recorded and confirmed in the recorder
        long logTally = tally(1), timberTally = tally(70);
        // Each inner array lists digit indexes into DIGITS for one stage. {3, 0} types 30 for the
        // diameter, {4} types 4 for the length, and {} submits quantity as shown. For timber, {}
        // accepts the thickness of 50 passed as an extra, then 100, 4000 and 5 follow.
        record(1, logTally, new String[]{"diameter", "length", "quantity"}, new int[][]{{3, 0}, {4}, {}});
        record(70, timberTally, new String[]{"thickness", "width", "length", "quantity"},
                new int[][]{{}, {1, 0, 0}, {4, 0, 0, 0}, {5}});
        // A confirmed entry has action 1. Its _id becomes the key under records."1" (log) or
        // records."70" (timber) in the server JSON.
        long logRow = (long) column("select _id from tally_record where action=1");
        long timberRow = (long) column("select _id from tv_tally where action=1");

        syncPass();

        // Read after the pass: records are keyed by calc id and then by the local row id as a
        // string, and tallies are keyed by the local tally id.
        JSONObject held = held("6c6f67696e31");
        assertEquals(4.0, held.getJSONObject("records").getJSONObject("1").getJSONObject("" + logRow).getDouble("length"), 0.001);
        assertEquals(5, held.getJSONObject("records").getJSONObject("70").getJSONObject("" + timberRow).getInt("qty"));
        assertTrue(held.getJSONObject("tallies").has("" + logTally) && held.getJSONObject("tallies").has("" + timberTally));
        // the barcode keeps its tally note apart from its own note
        assertEquals(1, (int) column("select count(*) from barcode_data where note='log' and t_note='tally'"));

        // Settings shows the stand-in's units and log scale
        PrefActivity pref = Robolectric.buildActivity(PrefActivity.class).setup().get();
        // The checked positions depend on the order of each dialog's list. They show that the
        // downloaded isSi and method values were stored where Settings reads them.
        pref.findViewById(R.id.llUnits).performClick();
        assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
        pref.findViewById(R.id.llLogScale).performClick();
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
        assertEquals("CHF", PreferenceManager.getDefaultSharedPreferences(app).getString("currencyKey", ""));
        assertEquals(1, (int) column("select count(*) from fav_species where i_id_wood=107901 and nickname='Oak'"));
        assertEquals(1, (int) column("select count(*) from fav_species"));

        // the log header pages are the stand-in's fields, with its branch and its assortment
        HeaderLogSetActivity header = Robolectric.buildActivity(HeaderLogSetActivity.class,
                new Intent(app, HeaderLogSetActivity.class).putExtra("calcId", 1)).setup().get();
        idle();
        // The page count follows from the downloaded pole header, not from any local calcs_fields
        // rows; those were deleted in setUp.
        assertEquals(4, header.fragments.size());
        ((EditText) page(header).getView().findViewById(R.id.edNote)).setText("Tally B");
        // Each next() moves the pager one page; pick then waits for that page's list and taps its
        // first row, here the only branch and the only assortment.
        next(header);
        assertEquals("North yard", pick(header));
        next(header);
        assertEquals("A1", pick(header));

        // "add from barcode" finds the stand-in's barcode
        AppCompatActivity add = Robolectric.buildActivity(AddBarcodeActivity_.class,
                new Intent(app, AddBarcodeActivity_.class).putExtra("tallyId", (int) logTally)).setup().get();
        idle();
        // Two taps on 9 type 99, the seeded barcode; the confirm key then searches for it.
        click(add, "keyboard", R.id.btnDec9);
        click(add, "keyboard", R.id.btnDec9);
        click(add, "confirm", R.id.btnSubmit);
        Fragment input = add.getSupportFragmentManager().findFragmentByTag("addBarcode");
        // The results list belongs to a dialog fragment tagged "results", nested in the child
        // fragment manager of the "addBarcode" fragment.
        ListView list = ((DialogFragment) input.getChildFragmentManager().findFragmentByTag("results")).getView()
                .findViewById(R.id.lvResults);
        // Robolectric lays out no list rows by itself; without populateItems, getChildAt(0) would
        // return null.
        shadowOf(list).populateItems();
        assertEquals("4.5m", ((TextView) list.getChildAt(0).findViewById(R.id.tvLength)).getText().toString());

        // on the stand-in the log row is changed and the timber row deleted: the second pass
        // brings the change and removes that row only
        JSONObject log = held.getJSONObject("records").getJSONObject("1").getJSONObject("" + logRow);
        // The mtime is raised by 1000 so the server copy is later than the local row. The second
        // pass then has to take 5.5 over the local 4.0.
        log.put("length", 5.5).put("mtime", log.getLong("mtime") + 1000);
        JSONObject timber = held.getJSONObject("records").getJSONObject("70").getJSONObject("" + timberRow);
        // Action 3 on the server marks this timber row as deleted; it too gets a later mtime.
        timber.put("action", 3).put("mtime", timber.getLong("mtime") + 1000);
        // The edited JSON replaces the server's record for this login before the second pass.
        standIn.seedLogin("6c6f67696e31", held.toString());

        syncPass();

        assertEquals(5.5, column("select length from tally_record where _id=" + logRow), 0.001);
        // Only the row marked with action 3 disappears; the other rows of both tables and both
        // tallies remain, as the counts below show.
        assertEquals(0, (int) column("select count(*) from tv_tally where _id=" + timberRow));
        assertEquals(2, (int) column("select count(*) from tally_record"));
        assertEquals(1, (int) column("select count(*) from tv_tally"));
        assertEquals(2, (int) column("select count(*) from tally"));
    }

    @Test
    public void recordDeletedOnServerRemovesOnlyItsOwnEmptiedTally() throws Exception {
        signIn("6c6f67696e32");
        // Three tallies: one with log row 21, one with timber row 31, and one with no rows at all.
        long logTally = tally(1), timberTally = tally(70), newTally = tally(1);
        row("tally_record", 21, logTally);
        row("tv_tally", 31, timberTally);
        seed("6c6f67696e32", "{\"isSi\": \"SI\", \"favSpecies\": []}", "[]");
        JSONObject held = held("6c6f67696e32");
        // The server marks row 21 as deleted, with mtime 2000, later than the 1000 set by row().
        held.getJSONObject("records").put("1", new JSONObject("{\"21\": {\"record_id\": 21, \"tally_id\": "
                + logTally + ", \"mtime\": 2000, \"action\": 3, \"dt\": \"2026-01-05 10:00\"}}"));
        standIn.seedLogin("6c6f67696e32", held.toString());

        syncPass();

        assertEquals(0, (int) column("select count(*) from tally_record where _id=21"));
        // The log tally is removed because deleting row 21 left it empty. The timber tally keeps
        // row 31, and the never-filled new tally also stays, so emptiness alone does not remove a
        // tally.
        assertEquals(0, (int) column("select count(*) from tally where _id=" + logTally));
        assertEquals(1, (int) column("select count(*) from tally where _id=" + timberTally));
        assertEquals(1, (int) column("select count(*) from tally where _id=" + newTally));
    }

    @Test
    public void freeUserGetsTheThreeDayReminderOnceWithinItsHours() throws Exception {
        // The default zone is JVM-wide, so it is saved here and put back in finally; later tests
        // would otherwise run in the shifted zone.
        TimeZone zone = TimeZone.getDefault();
        // the service reminds from 09:00 to 14:59 local time: a zone where it is now about noon
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks an offset that makes local time about noon. At 20:00 UTC, 12 − 20 gives
        // "GMT-08:00"; at 03:00 UTC it gives "GMT+09:00". %+03d always adds a sign and two digits,
        // and the range −11 to +12 stays within valid GMT offsets.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
        try {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Milliseconds in one day.
            long day = 24 * 3600 * 1000L;
            // 2 days plus 1 hour is 49 hours since install, under the 72-hour mark, so nothing may
            // be posted.
            installedDaysAgo(2, day);
            reminderPass();
            assertEquals("none within 72 h of the install", 0, shadowOf(nm).size());

            // 3 days plus 1 hour is 73 hours, past the mark, so this pass must post exactly one
            // notification.
            installedDaysAgo(3, day);
            reminderPass();
            assertEquals(1, shadowOf(nm).size());
            // Read by the id it is posted under, 4.
            Notification n = shadowOf(nm).getNotification(4);
            assertEquals(app.getString(R.string.notification_3days_free_start_coupon_title),
                    shadowOf(n).getContentTitle().toString());

            // Clearing the shadow's list lets the third pass show whether the service posts again.
            // Zero means it kept track that this reminder was already given.
            nm.cancelAll();
            reminderPass();
            assertEquals("posted once", 0, shadowOf(nm).size());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // --- helpers

    private void installedDaysAgo(int days, long day) {
        // Writes the install time into Robolectric's package info. The extra hour keeps the age
        // clear of the exact day boundary.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - days * day - 3600 * 1000L;
    }

    /** Starts the service, waits for the first check of its loop, then stops it. */
    private static void reminderPass() throws Exception {
        // Only created, not started. The checking thread is read by reflection from the
        // notificationThread field once the service object exists.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
        Field f = NotificationService.class.getDeclaredField("notificationThread");
        f.setAccessible(true);
        Thread checker = (Thread) f.get(service.get());
        try {
            // Waits up to 10 s for the thread to reach its sleep between checks, which means its
            // first check has finished.
            assertTrue("reminder check done", AppDriver.waitFor(() -> sleeping(checker), 10000));
        } finally {
            service.destroy();
            // Destroying the service is followed by interrupt, to wake the thread from sleep, and
            // a join of up to 5 s, so it does not keep running into the next test.
            checker.interrupt();
            checker.join(5000);
        }
    }

    /** One pass of the app's sync thread: started, then ended once it waits for the next pass. */
    private static void syncPass() throws Exception {
        // A fresh thread for each pass, built on the shared App, so every pass starts from the
        // current preferences and database.
        WoodsSyncThread sync = new WoodsSyncThread(AppDriver.app());
        sync.start();
        try {
            assertTrue("sync pass finished", AppDriver.waitFor(() -> sleeping(sync), 30000));
        } finally {
            // Interrupt ends the sleep that marks the end of the pass; join waits up to 5 s for
            // the thread to exit.
            sync.interrupt();
            sync.join(5000);
        }
    }

    /** The thread sleeps in its own run(), i.e. between two passes. */
    private static boolean sleeping(Thread t) {
        // True only when some frame is sleep with a run frame directly below it; a sleep called
        // through a helper method does not count. A thread that has not started, or has ended,
        // returns an empty trace and so gives false.
        StackTraceElement[] s = t.getStackTrace();
        for (int i = 0; i + 1 < s.length; i++)
            if (s[i].getMethodName().equals("sleep") && s[i + 1].getMethodName().equals("run")) return true;
        return false;
    }

    /** A licensed user's stored log-in, as LicenseActivity keeps it (the values are opaque here). */
    private static void signIn(String login) {
        // commit() writes synchronously, so the values are on disk before a sync thread starts and
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit().putString("edLogin", login)
                .putString("edPass", PASS).putString("uuid", "u-1").commit();
    }

    private static void seed(String login, String settings, String barcodes) throws Exception {
        // settings and barcodes are pasted in as raw JSON text. The tallies start empty, and
        // records has an empty object for each of calc ids 1 and 70.
        standIn.seedLogin(login, "{\"login\": \"" + login + "\", \"pass\": \"" + PASS + "\", \"user_id\": 1,"
                + " \"tallies\": {}, \"records\": {\"1\": {}, \"70\": {}}, \"settings\": " + settings
                + ", \"barcodes\": " + barcodes + "}");
    }

    private static JSONObject held(String login) throws Exception {
        // Reads the server's file for this login as UTF-8, so the assertions see what the server
        // actually stored after the pass.
        return new JSONObject(new String(Files.readAllBytes(standIn.loginFile(login).toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Returns the new row id, which the recorder and the server JSON then use as the tally id;
     * SQLiteDatabase.insert returns -1 when the insert fails.
     */
    private long tally(int calcId) {
        ContentValues v = new ContentValues();
        v.put("calc_id", calcId);
        v.put("isActive", 1);
        v.put("action", 1);
        v.put("mtime", 1000);
        v.put("date_time", "05-01-2026 09:00");
        v.put("record", "T-" + calcId);
        v.put("instock", 1);
        return db.insert("tally", null, v);
    }

    private void row(String table, int id, long tallyId) {
        ContentValues v = new ContentValues();
        // The id is fixed so the server JSON in the second test can refer to row 21 by name.
        v.put("_id", id);
        v.put("tally_id", tallyId);
        v.put("dt", "05-01-2026 10:00");
        v.put("length", 4.0f);
        v.put("qty", 2);
        v.put("mtime", 1000);
        v.put("action", 1);
        db.insert(table, null, v);
    }

    /** Records one entry in the recorder, a value a field, and confirms it with "next entry". */
    private void record(int calcId, long tallyId, String[] fields, int[][] keys) {
        // One calcs_fields row per stage, with ord running from 1 upward in array order; this sets
        // the recorder's stage order.
        for (int i = 0; i < fields.length; i++) {
            ContentValues v = new ContentValues();
            v.put("calcId", calcId);
            v.put("ord", i + 1);
            v.put("col", fields[i]);
            db.insert("calcs_fields", null, v);
        }
        Intent start = new Intent(app, RecorderActivity.class).putExtra("calcId", calcId)
                .putExtra("tallyRecord", (int) tallyId).putExtra("recorderName", "Tester");
        // Only the timber calc (70) gets a preset thickness, which its empty first key list then
        // accepts.
        if (calcId == 70) start.putExtra("thickness", 50f);
        AppCompatActivity rec = Robolectric.buildActivity(RecorderActivity.class, start).setup().get();
        idle();
        for (int[] value : keys) {
            for (int k : value) click(rec, "keyboard", DIGITS[k]);
            click(rec, "keyboardConfirm", R.id.btnSubmit);
        }
        // After the last stage the recorder opens the summary for a result. Returning -1, the same
        // code the summary's "next entry" sends, confirms the entry.
        Intent summary = shadowOf(rec).getNextStartedActivityForResult().intent;
        shadowOf(rec).receiveResult(summary, -1, null);
        idle();
    }

    private static final int[] DIGITS = {R.id.btnDec0, R.id.btnDec1, R.id.btnDec2, R.id.btnDec3, R.id.btnDec4,
            R.id.btnDec5, R.id.btnDec6, R.id.btnDec7, R.id.btnDec8, R.id.btnDec9};

    /**
     * Returns column 0 of the first row as a double; callers cast it to long or int. It fails the
     * test, naming the SQL, when the query returns no row.
     */
    private double column(String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            assertTrue(sql, c.moveToFirst());
            return c.getDouble(0);
        }
    }

    /**
     * After the click, idle runs the main-looper work the click posted, so the caller sees its
     * effect.
     */
    private static void click(AppCompatActivity activity, String fragmentTag, int viewId) {
        activity.getSupportFragmentManager().findFragmentByTag(fragmentTag).getView().findViewById(viewId).performClick();
        idle();
    }

    private static Fragment page(HeaderLogSetActivity header) {
        // The fragment shown by the pager is the one at its current item index in
        // header.fragments.
        return header.fragments.get(((ViewPager) header.findViewById(R.id.pager)).getCurrentItem());
    }

    private static void next(HeaderLogSetActivity header) {
        header.findViewById(R.id.llNext).performClick();
        idle();
    }

    /** Taps the first row of the current selector page once its list has loaded; returns the value shown. */
    private static String pick(HeaderLogSetActivity header) throws Exception {
        final android.view.View view = page(header).getView();
        final ListView list = (ListView) view.findViewById(R.id.lvCarriers);
        // The selector list fills in asynchronously; the wait allows up to 5 s before the test
        // fails.
        assertTrue("list loaded", AppDriver.waitFor(() -> list.getAdapter().getCount() > 0, 5000));
        // The click passes the adapter's own view for row 0, as a real tap would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
        return ((TextView) view.findViewById(R.id.tvSelectedValue)).getText().toString();
    }

    private static void idle() {
        // Runs every task queued on the main looper, including ones posted by clicks and by
        // activity starts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
