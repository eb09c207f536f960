/*
 * Robolectric tests that drive the tally header pages, the stock overview, detail and search
 * screens, the assortment price list, user database upgrades and two WoodsUtils helpers. One
 * static StandIn server is seeded and started once for the whole class, while setUp re-points the
 * app at it, reloads a one-row species database, adds a favourite species and stores login and
 * currency preferences before each test. The header tests step through pager pages by clicking
 * Next and running the main looper, fill or pick values on the current page, then check the saved
 * tally rows and the intent that follows. The stock tests wait until the download has filled
 * daystat, then compare screen texts with totals derived from the seeded records. The assertions
 * read SQLite through the column and string helpers.
 */
package sk.raltelin.woods_converter;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;

import sk.raltelin.woods_converter.activity.AssortmentActivity;
import sk.raltelin.woods_converter.activity.RecorderActivity;
import sk.raltelin.woods_converter.activity.SelectTallyActivity;
import sk.raltelin.woods_converter.activity.StockActivity_;
import sk.raltelin.woods_converter.activity.tally.HeaderLogSetActivity;
import sk.raltelin.woods_converter.d.DatabaseHelper2;
import sk.raltelin.woods_converter.fragment.header.PhotoFragment;
import sk.raltelin.woods_converter.fragment.stock.OverviewFragment;
import sk.raltelin.woods_converter.fragment.stock.StockPageFragment;
import sk.raltelin.woods_converter.fragment.stock.StockTotalPageFragment;
import sk.raltelin.woods_converter.network.POJO.EmailSendData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tally header pages, the stock screens (against the server stand-in), the assortment price list,
 * the user database and WoodsUtils' tally data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StockTest {
    /**
     * The same login and password are seeded into StandIn and written to the default preferences
     * in setUp, so the app signs in with the pair StandIn was given.
     */
    private static final String LOGIN = "stock@example.org", PASS = "70617373";
    /**
     * Shared by every test: started once before the class and stopped after it, while setUp points
     * the app at it again for each test.
     */
    private static StandIn standIn;
    /**
     * Refreshed in setUp for each test; db is the app's user database handle, which the upgrade
     * tests close before deleting and rebuilding user_db.
     */
    private App app;
    private SQLiteDatabase db;

    // ---- the server stand-in, on a free port, seeded with two log records and one timber record

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = new StandIn("stock");
        // Yesterday's date (now minus 86400000 ms, one day) at 10:00 for every seeded record; the
        // day-record test inserts an earlier row at 09:00 on the same day, which all three records
        // follow.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
        // Records are keyed by the calculator ids 1 and 70 that the log and timber tests use. The
        // log records are 1 piece of 0.5 m3 and 2 pieces of 0.7, giving 3 pieces and 1.2 m3, and
        // the timber record is 5 pieces of 0.3, the figures the overview test expects. Tally 10 is
        // "Forest A" and tally 11 is "Sawmill B", names the search tests look for.
        standIn.seedLogin(LOGIN, "{\"login\": \"" + LOGIN + "\", \"pass\": \"" + PASS + "\", \"user_id\": 1, \"barcodes\": [],"
                + " \"settings\": {}, \"tallies\": {\"10\": {\"record\": \"Forest A\", \"instock\": 1},"
                + " \"11\": {\"record\": \"Sawmill B\", \"instock\": 1}}, \"records\": {"
                + "\"1\": {\"1\": " + rec(10, day, 110201, 1, 0.5, 1, "123456", "\"d_mid\": 30, \"length\": 4")
                + ", \"2\": " + rec(10, day, 107901, 2, 0.7, 2, "654321", "\"d_mid\": 35, \"length\": 4") + "},"
                + " \"70\": {\"3\": " + rec(11, day, 110201, 4, 0.3, 5, null, "\"width\": 100, \"thickness\": 50, \"length\": 4000")
                + "}}}");
        // Started only after seeding, so the data is in place before any test sends a request.
        standIn.start();
    }

    /**
     * Builds one record's JSON by concatenation; a null barcode leaves the key out, as for the
     * timber record, and size is pasted in as raw JSON members with no leading comma.
     */
    private static String rec(int tally, String day, int wood, int ass, double result, int qty, String barcode, String size) {
        return "{\"tally_id\": " + tally + ", \"dt\": \"" + day + " 10:00\", \"i_id_wood\": " + wood + ", \"ass\": " + ass
                + ", \"result\": " + result + ", \"qty\": " + qty + (barcode == null ? "" : ", \"barcode\": \"" + barcode + "\"")
                + ", \"isSi\": 1, \"action\": 1, \"mtime\": 1, " + size + "}";
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        // The null check covers a startStandIn that threw before the field was assigned.
        if (standIn != null) standIn.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        db = app.getDatabase();
        // the same API as App's, at the stand-in's port, answering on the main thread as on a device
        standIn.pointApp();
        // the species database as MainActivity leaves it loaded
        File woods = app.getDatabasePath("woods");
        // The table is emptied and refilled each time, so 110201 is the only species whatever an
        // earlier test left behind.
        SQLiteDatabase w = SQLiteDatabase.openOrCreateDatabase(woods, null);
        w.execSQL("create table if not exists com_woods (i_id_wood integer, t_botanical text)");
        w.execSQL("delete from com_woods");
        w.execSQL("insert into com_woods values (110201, 'Picea abies')");
        w.close();
        // Opened after w.close(), so this SQLCipher handle reads the committed row.
        app.db = net.sqlcipher.database.SQLiteDatabase.openDatabase(woods.getPath(), "", null, 0);
        // 107901 gets the nickname Oak, which the stock and search tests expect to see; 110201 is
        // given Spruce only in the detail test.
        ContentValues fav = new ContentValues();
        fav.put("i_id_wood", 107901);
        fav.put("nickname", "Oak");
        db.insert("fav_species", null, fav);
        // commit rather than apply, so the values are on disk before any activity in the test
        // reads them; EUR appears in price texts such as "84 EUR".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("edLogin", LOGIN)
                .putString("edPass", PASS).putString("currencyKey", "EUR").commit();
    }

    // ---- tally header pages

    @Test
    public void logHeaderPagesSaveTheActiveTallyAndOpenTheRecorder() throws Exception {
        // An already active tally for calculator 1; after saving, the query below finds exactly
        // one active tally and it is not this one.
        long old = tally(1, "Earlier", 1);
        HeaderLogSetActivity header = header(1, -1);
        // The first page refuses to advance with an empty name: a toast appears and the page index
        // stays 0.
        next(header);   // the tally name is empty: the page may not be left
        assertEquals(app.getString(R.string.errWrongParam), ShadowToast.getTextOfLatestToast());
        assertEquals("Record", 0, header.fragments.indexOf(page(header)));
        ((EditText) page(header).getView().findViewById(R.id.edNote)).setText("Tally A");
        next(header);
        page(header).getView().findViewById(R.id.rbPurchase).performClick();
        next(header);
        next(header);
        ((EditText) page(header).getView().findViewById(R.id.edNote)).setText("Front yard");
        next(header);
        // Row 2 of the seller list, whose sort order makes it the third name, "Two".
        String seller = pick(header, 2);   // sellers by name: One, Three, Two
        assertEquals("Sample Seller Two", seller);
        while (header.fragments.indexOf(page(header)) < header.fragments.size() - 1) next(header);

        // The last page's summary is checked as one string built by texts(), so all four entered
        // values must be shown somewhere on it.
        String summary = texts(page(header).getView());
        assertTrue(summary, summary.contains("Tally A") && summary.contains("Sample Seller Two")
                && summary.contains("Purchase") && summary.contains("Front yard"));
        page(header).getView().findViewById(R.id.tallyNewLogRecord).performClick();

        // Only one tally of calculator 1 is active after saving, and the test checks it holds the
        // name, note, seller and the instock value 1 chosen by the purchase button.
        Cursor c = db.rawQuery("select * from tally where calc_id=1 and isActive=1", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Tally A", c.getString(c.getColumnIndex("record")));
        assertEquals("Front yard", c.getString(c.getColumnIndex("note")));
        assertEquals(1, c.getInt(c.getColumnIndex("instock")));
        assertEquals(id("sellers", "name", seller), c.getInt(c.getColumnIndex("seller_id")));
        // Unlike the earlier tally's id, this one is read from the database; the inequality shows
        // a new row was made rather than the old one reused.
        long saved = c.getLong(c.getColumnIndex("_id"));
        c.close();
        assertTrue(saved != old);
        Intent recorder = shadowOf(header).getNextStartedActivity();
        assertEquals(RecorderActivity.class.getName(), recorder.getComponent().getClassName());
        // getIntExtra widens to long here, so the extra must hold the saved row id exactly.
        assertEquals(saved, recorder.getIntExtra("tallyRecord", -1));
        assertEquals(1, recorder.getIntExtra("calcId", -1));
    }

    @Test
    public void timberHeaderChecksMoistureAndHandsAssortmentAndThicknessToTheRecorder() throws Exception {
        // A new tally (no tallyId) for the timber calculator 70; the loops below press Next until
        // the wanted page class is current.
        HeaderLogSetActivity header = header(70, -1);
        ((EditText) page(header).getView().findViewById(R.id.edNote)).setText("Boards");
        while (!(page(header) instanceof sk.raltelin.woods_converter.fragment.header.ThicknessFragment)) next(header);
        ((EditText) page(header).getView().findViewById(R.id.edThickness)).setText("25");
        while (!(page(header) instanceof sk.raltelin.woods_converter.fragment.header.AssortmentFragment)) next(header);
        // Row 1 of the assortment list for calculator 70 is B2.
        assertEquals("B2", pick(header, 1));
        next(header);
        EditText moisture = (EditText) page(header).getView().findViewById(R.id.edMoisture);
        // Moisture 150 is refused: Next leaves the same page current. 35 is then accepted.
        moisture.setText("150");
        Fragment moisturePage = page(header);
        next(header);
        assertEquals("over 100 % is refused", moisturePage, page(header));
        moisture.setText("35");
        next(header);
        page(header).getView().findViewById(R.id.rbEdged).performClick();
        next(header);

        // The summary must show the moisture, assortment, thickness and edged label together.
        String summary = texts(page(header).getView());
        assertTrue(summary, summary.contains("35") && summary.contains("B2") && summary.contains("25")
                && summary.contains(app.getString(R.string.lblEdged)));
        page(header).getView().findViewById(R.id.tallyNewLogRecord).performClick();
        // The recorder receives the assortment's row id, not its quality text; column returns -1
        // when no B2 row exists.
        int b2 = (int) column("select _id from assortment where calcId=70 and quality='B2'");
        Intent recorder = shadowOf(header).getNextStartedActivity();
        assertEquals(b2, recorder.getIntExtra("ass", -1));
        // The thickness is passed as a float, so it is compared with a tolerance.
        assertEquals(25f, recorder.getFloatExtra("thickness", 0f), 0.001f);
        assertEquals(70, recorder.getIntExtra("calcId", -1));
        // The assortment and moisture are also stored on the active timber tally itself.
        assertEquals(b2, (int) column("select ass from tally where isActive=1 and calc_id=70"));
        assertEquals(35, (int) column("select moisture from tally where isActive=1 and calc_id=70"));
    }

    @Test
    public void editedHeaderIsSavedWithOk() throws Exception {
        long tally = tally(1, "Old name", 1);
        // A record of the tally with mtime 0, so the test can see saving the header raise it.
        ContentValues r = new ContentValues();
        r.put("tally_id", tally);
        r.put("mtime", 0);
        db.insert("tally_record", null, r);
        // A positive tallyId opens the header in edit mode, filled from the stored row.
        HeaderLogSetActivity header = header(1, tally);
        EditText name = (EditText) page(header).getView().findViewById(R.id.edNote);
        assertEquals("Old name", name.getText().toString());
        name.setText("New name");
        while (header.fragments.indexOf(page(header)) < header.fragments.size() - 1) next(header);
        // On the last page of an edited header, llOK saves, where a new tally uses
        // tallyNewLogRecord.
        page(header).getView().findViewById(R.id.llOK).performClick();

        assertEquals("New name", string("select record from tally where _id=" + tally));
        // Saving the header gives the tally's records a nonzero mtime.
        assertTrue(column("select mtime from tally_record where tally_id=" + tally) > 0);
        Intent back = shadowOf(header).getNextStartedActivity();
        // After an edit the app goes back to the tally list with fromLog set.
        assertEquals(SelectTallyActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("fromLog", false));
    }

    @Test
    public void assortmentPageOfTheLogHeaderListsQualities() throws Exception {
        // Calculator 1 gets a single header page, the assortment selector at ord 0, so the header
        // opens on it.
        db.delete("header_settings", "calcId=1", null);
        ContentValues v = new ContentValues();
        v.put("calcId", 1);
        v.put("ord", 0);
        v.put("name", "assortment");
        db.insert("header_settings", null, v);
        HeaderLogSetActivity header = header(1, -1);
        // The third quality row is C3, which the next page then shows.
        assertEquals("C3", pick(header, 2));
        next(header);
        assertTrue(texts(page(header).getView()).contains("C3"));
    }

    @Test
    public void photoTakenWhileTheHeaderWasRecreatedReachesTheTally() throws Exception {
        // Only the photo page is shown; camera and storage permissions are granted so the camera
        // button starts an intent.
        onlyHeaderPage("photo");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Media store calls in this test reach MediaScan, whose call() hands back one fixed
        // content address.
        Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
        ActivityController<HeaderLogSetActivity> controller = Robolectric.buildActivity(HeaderLogSetActivity.class,
                new Intent(app, HeaderLogSetActivity.class).putExtra("calcId", 1)).setup();
        page(controller.get()).getView().findViewById(R.id.btnFromCamera).performClick();
        // The click must start the system image-capture action before the activity is recreated.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(controller.get()).getNextStartedActivity().getAction());
        // the camera app is in front while the header screen is rebuilt from its saved state
        controller.recreate();
        // Runs the looper so the recreated activity's fragments are attached before the result
        // arrives.
        idle();
        final HeaderLogSetActivity header = controller.get();
        // The result goes to the PhotoFragment of the recreated activity, not the one that started
        // the camera, with no data intent.
        for (Fragment f : header.getSupportFragmentManager().getFragments())
            if (f instanceof PhotoFragment) f.onActivityResult(2, Activity.RESULT_OK, null);
        // Polls for up to 5 s until the header's photo path is a digits-named .jpg under
        // App.imageDir/img; Pattern.quote keeps any special characters in imageDir literal.
        assertTrue(AppDriver.waitFor(() -> header.tallyHeader.photo.matches(Pattern.quote(App.imageDir) + "/img/\\d+\\.jpg"), 5000));
    }

    @Test
    public void defaultLengthPageShowsAndKeepsAStoredFraction() throws Exception {
        long tally = tally(1, "Half metres", 1);
        // A fractional default length, to see it survive display and saving unrounded.
        db.execSQL("update tally set length=4.5 where _id=" + tally);
        onlyHeaderPage("def_length");
        HeaderLogSetActivity header = header(1, tally);
        // Shown as "4.5", not rounded or padded.
        assertEquals("4.5", ((EditText) page(header).getView().findViewById(R.id.edLength)).getText().toString());
        next(header);
        page(header).getView().findViewById(R.id.llOK).performClick();
        // Saved back with no change, within 1e-6.
        assertEquals(4.5, column("select length from tally where _id=" + tally), 1e-6);
    }

    /**
     * Replaces all of calculator 1's header_settings rows with the single page name at ord 0, so
     * the header shows only that page.
     */
    private void onlyHeaderPage(String name) {
        db.delete("header_settings", "calcId=1", null);
        ContentValues v = new ContentValues();
        v.put("calcId", 1);
        v.put("ord", 0);
        v.put("name", name);
        db.insert("header_settings", null, v);
    }

    /** The media store, which turns the camera's output file into a content address; it has no rows. */
    public static class MediaScan extends ContentProvider {
        /**
         * Returns the same address whatever method or argument is asked; the tests check only the
         * resulting photo path.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        /**
         * A null cursor means the provider has no rows; insert, delete and update change nothing.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    // ---- stock screens

    @Test
    public void stockOverviewDownloadsAndShowsTheLatestTotals() throws Exception {
        // stock() returns only once the download has filled daystat and the timber totals.
        final AppCompatActivity stock = stock();
        // 3 pieces = 1 + 2, and 1.2 m3 = 0.5 + 0.7, from the two log records.
        assertEquals("3", text(stock, R.id.tvLogQTY));
        assertEquals("1.2", text(stock, R.id.tvLogVolume));
        // The single timber record: 5 pieces, 0.3 m3.
        assertEquals("5", text(stock, R.id.tvTimberQTY));
        assertEquals("0.3", text(stock, R.id.tvTimberVolume));
        // One daystat row per seeded record.
        assertEquals(3, (int) column("select count(*) from daystat"));
        // The 654321 row's default wood is 107901, the i_id_wood of the second log record.
        assertEquals(107901, (int) column("select i_id_defwood from daystat where barcode='654321'"));
    }

    @Test
    public void stockDetailShowsTotalsAndStockValue() throws Exception {
        // A nickname for 110201 too, so both species appear by nickname in the detail.
        ContentValues fav = new ContentValues();
        fav.put("i_id_wood", 110201);
        fav.put("nickname", "Spruce");
        db.insert("fav_species", null, fav);
        final AppCompatActivity stock = stock();
        // Opens the log detail pager from the overview; idle lets its fragments attach.
        stock.findViewById(R.id.llLogOverview).performClick();
        idle();
        ViewPager pager = (ViewPager) stock.findViewById(R.id.pager);
        // Three pages in the log detail pager; only the Total and Stock pages are read.
        assertEquals(3, pager.getAdapter().getCount());
        View[] pages = detailPages(stock);
        String all = texts(pages[0]) + texts(pages[1]);
        // The Total page repeats the overview totals: 3 pieces and 1.2 m3.
        assertEquals("3", ((TextView) pages[0].findViewById(R.id.tvQTY)).getText().toString());
        assertEquals("1.2", ((TextView) pages[0].findViewById(R.id.tvVolume)).getText().toString());
        String m3 = " " + app.getString(R.string.m3);
        assertTrue(all, all.contains("Oak") && all.contains("Spruce") && all.contains("A1") && all.contains("B2"));
        // per species: the totals (Oak 0.7 m3, Spruce 0.5 m3) and their purchase value
        assertTrue(all, all.contains("0.7" + m3) && all.contains("0.5" + m3) && all.contains("84 EUR") && all.contains("60 EUR"));
        // purchase stock at the assortments' purchase price: 1.2 m3 at 120
        assertEquals("144", ((TextView) pages[1].findViewById(R.id.tvOnStockAmount)).getText().toString());

        // back to the overview, then the timber detail: 5 pieces, 0.3 m3 of Spruce A1 (assortment 4) at 120
        stock.onBackPressed();
        // Back to the overview before opening the timber detail, so detailPages reads that pager's
        // pages.
        idle();
        stock.findViewById(R.id.llTimberOverview).performClick();
        idle();
        pages = detailPages(stock);
        all = texts(pages[0]) + texts(pages[1]);
        // Timber detail: 5 pieces and 0.3 m3 of Spruce A1 only, valued 0.3 × 120 = 36.
        assertEquals("5", ((TextView) pages[0].findViewById(R.id.tvQTY)).getText().toString());
        assertEquals("0.3", ((TextView) pages[0].findViewById(R.id.tvVolume)).getText().toString());
        assertTrue(all, all.contains("Spruce") && all.contains("A1") && all.contains("0.3" + m3) && all.contains("36 EUR")
                && !all.contains("Oak") && !all.contains("B2"));
        assertEquals("36", ((TextView) pages[1].findViewById(R.id.tvOnStockAmount)).getText().toString());
    }

    @Test
    public void stockOverviewDownloadsDayRecordsNewerThanTheLatestStoredOnce() throws Exception {
        // A daystat row holding only dt, 09:00 yesterday, one hour before the seeded records.
        ContentValues earlier = new ContentValues();
        earlier.put("dt", new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L)) + " 09:00:00");
        db.insert("daystat", null, earlier);
        // Built directly, since stock() waits for exactly 3 rows and this test ends with 4.
        AppCompatActivity stock = Robolectric.buildActivity(StockActivity_.class).setup().get();
        // 1 stored row plus the 3 seeded records, all later than 09:00.
        assertTrue("the three records after 09:00", AppDriver.waitFor(() -> column("select count(*) from daystat") == 4, 10000));
        // a second sync asks from after the newest stored record
        ((OverviewFragment) stock.getSupportFragmentManager().findFragmentByTag("Overview")).fetchSyncData();
        // A second sync reports 0 inserted rows, and the count stays at 4.
        assertTrue(AppDriver.waitFor(() -> ShadowToast.showedToast("Total day 0 records inserted"), 10000));
        assertEquals(4, (int) column("select count(*) from daystat"));
    }

    /** The Total and Stock pages' views of the detail pager the overview opened last. */
    private static View[] detailPages(AppCompatActivity stock) {
        View[] pages = new View[2];
        // A later fragment of the same class overwrites an earlier one, so each slot holds the
        // last match; a kind not found stays null.
        for (Fragment f : stock.getSupportFragmentManager().findFragmentByTag("Overview").getChildFragmentManager().getFragments()) {
            if (f instanceof StockTotalPageFragment) pages[0] = f.getView();
            if (f instanceof StockPageFragment) pages[1] = f.getView();
        }
        return pages;
    }

    @Test
    public void stockSearchFindsDeliveredRecords() throws Exception {
        AppCompatActivity stock = stock();
        // Opens the log search; idle lets the search fragment attach.
        stock.findViewById(R.id.llLogSearch).performClick();
        idle();
        ((EditText) stock.findViewById(R.id.edBarcode)).setText("5432");
        // "5432" occurs inside 654321 but not inside 123456, so exactly one row matches.
        stock.findViewById(R.id.btnSearch).performClick();
        ListView list = (ListView) stock.findViewById(R.id.lvSearch);
        assertEquals(1, list.getAdapter().getCount());
        String row = texts(list.getAdapter().getView(0, null, list));
        // The row shows the barcode, the tally name and the species nickname.
        assertTrue(row, row.contains("654321") && row.contains("Forest A") && row.contains("Oak"));

        // the scan button opens the barcode scanner; its result is searched for
        Fragment search = stock.getSupportFragmentManager().findFragmentByTag("Search");
        // The menu item is passed straight to the fragment, which starts the ZXing
        // CaptureActivity.
        search.onOptionsItemSelected(new RoboMenuItem(R.id.action_stock_search));
        assertEquals(CaptureActivity.class.getName(), shadowOf(stock).getNextStartedActivity().getComponent().getClassName());
        // A scan result under IntentIntegrator.REQUEST_CODE is searched as a barcode; the list is
        // read again afterwards.
        search.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "123456"));
        row = texts(list.getAdapter().getView(0, null, list));
        assertTrue(row, list.getAdapter().getCount() == 1 && row.contains("123456"));
    }

    @Test
    public void timberSearchShowsWidthAndThickness() throws Exception {
        AppCompatActivity stock = stock();
        stock.findViewById(R.id.llTimberSearch).performClick();
        idle();
        // Timber has no barcode field, so the search is by tally name.
        assertEquals(View.GONE, stock.findViewById(R.id.edBarcode).getVisibility());
        ((EditText) stock.findViewById(R.id.edTally)).setText("sawmill");
        // Lower-case "sawmill" matches the tally "Sawmill B".
        stock.findViewById(R.id.btnSearch).performClick();
        ListView list = (ListView) stock.findViewById(R.id.lvSearch);
        assertEquals(1, list.getAdapter().getCount());
        // The trailing spaces in the expected texts come from texts(), which puts a space after
        // every TextView.
        String row = texts(list.getAdapter().getView(0, null, list));
        // sawn timber is stored in millimetres
        assertTrue(row, row.contains(app.getString(R.string.lblWidth) + " 100 mm ")
                && row.contains(app.getString(R.string.lblThickness) + " 50 mm ")
                && row.contains(app.getString(R.string.lblLength) + " 4000 mm "));
    }

    // ---- assortment price list

    @Test
    public void assortmentPriceListShowsBothCalculatorsWithPrices() throws Exception {
        AssortmentActivity list = Robolectric.buildActivity(AssortmentActivity.class).setup().get();
        ViewPager pager = (ViewPager) list.findViewById(R.id.pager);
        // Waits up to 5 s for both list pages and the log list's 3 rows.
        assertTrue(AppDriver.waitFor(() -> pager.getChildCount() == 2
                && ((ListView) pager.getChildAt(0)).getAdapter().getCount() == 3, 5000));
        // Page 0 is the log calculator and page 1 the timber calculator.
        assertEquals(app.getString(R.string.lblLog2), pager.getAdapter().getPageTitle(0));
        assertEquals(app.getString(R.string.lblTimber), pager.getAdapter().getPageTitle(1));
        // The timber list also fills to 3 rows.
        assertTrue(AppDriver.waitFor(() -> ((ListView) pager.getChildAt(1)).getAdapter().getCount() == 3, 5000));
        ListView logs = (ListView) pager.getChildAt(0);
        View row = logs.getAdapter().getView(0, null, logs);
        // Tapping the first log row makes its llFull part visible.
        logs.performItemClick(row, 0, logs.getItemIdAtPosition(0));
        assertEquals(View.VISIBLE, row.findViewById(R.id.llFull).getVisibility());
        String shown = texts(row);
        // The expanded row shows quality A1 with purchase and sale price, tax and discount in EUR.
        assertTrue(shown, shown.contains("A1") && shown.contains("Purchase price 120 EUR")
                && shown.contains("Sale price 100 EUR") && shown.contains("Tax 20 %") && shown.contains("Discount 0 %"));
    }

    // ---- user database and WoodsUtils

    @Test
    public void gostTableGivesStandardVolumes() {
        // The gost rows looked up by diameter and length give these results, within 1e-6.
        assertEquals(0.23, column("select result from gost where diam=20 and length=6.0"), 1e-6);
        assertEquals(0.037, column("select result from gost where diam=10 and length=4.0"), 1e-6);
    }

    @Test
    public void upgradeFromVersionOneKeepsTheDatabaseUsable() {
        // The app's handle is closed before its file is deleted and replaced.
        db.close();
        app.deleteDatabase("user_db");
        // A version 1 file with only fav_species.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("user_db"), null);
        v1.execSQL("create table fav_species (id integer primary key autoincrement, i_id_wood integer)");
        v1.setVersion(1);
        v1.close();
        // DatabaseHelper2 must bring it to version 7; the insert into tally fails the test if that
        // table or one of those columns is missing.
        SQLiteDatabase upgraded = new DatabaseHelper2(app).getWritableDatabase();
        assertEquals(7, upgraded.getVersion());
        upgraded.execSQL("insert into tally (record, ass, qty, length, thickness) values ('x', 1, 1, 4, 25)");
        upgraded.close();
    }

    /** Versions 2 to 4 (the tables each upgrade alters) end with the tally and tv_tally columns of version 7. */
    @Test
    public void upgradeFromVersionsTwoToFourGivesTallyItsNewerColumns() {
        db.close();
        // Each pass deletes user_db and builds the tables its version has before the upgrade.
        for (int version = 2; version <= 4; version++) {
            app.deleteDatabase("user_db");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("user_db"), null);
            // Every version has tally; fav_species exists only at 2, tally_record below 4 and
            // tv_tally from 3.
            old.execSQL("create table tally (_id integer primary key autoincrement, isActive integer, calc_id integer)");
            if (version == 2) old.execSQL("create table fav_species (id integer primary key autoincrement, i_id_wood integer)");
            if (version < 4) old.execSQL("create table tally_record (_id integer primary key autoincrement, tally_id integer)");
            if (version > 2) old.execSQL("create table tv_tally (_id integer primary key autoincrement, tally_id integer)");
            old.setVersion(version);
            old.close();
            SQLiteDatabase upgraded = new DatabaseHelper2(app).getWritableDatabase();
            assertEquals(7, upgraded.getVersion());
            // Both inserts use columns of version 7, so a missing column or table fails the pass.
            upgraded.execSQL("insert into tally (ass, qty, length, thickness) values (1, 1, 4, 25)");
            upgraded.execSQL("insert into tv_tally (i_id_wood, ass, ass_text, notes) values (110201, 1, 'A', 'n')");
            upgraded.close();
        }
    }

    /** A file that is no picture gives no rotated bitmap. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void rotatedBitmapOfAFileThatIsNoPictureIsNull() throws Exception {
        // A file with a picture name but text content.
        File notAPicture = new File(app.getFilesDir(), "note.jpg");
        java.nio.file.Files.write(notAPicture.toPath(), "not a picture".getBytes());
        // loadRotatedBitmap returns null for it.
        assertEquals(null, WoodsUtils.loadRotatedBitmap(notAPicture.getPath(), 0));
    }

    @Test
    public void emailDataOfATallyWithoutPhotoKeepsTheTally() throws Exception {
        long tally = tally(1, "No photo", 1);
        // A uuid is stored before the build; only the tally part of the result is checked.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("uuid", "u-1").commit();
        // The row id is cast to int, the type buildEmailData takes.
        EmailSendData data = WoodsUtils.buildEmailData(app, "to@example.org", (int) tally, 1);
        assertNotNull(data.tally);
        assertEquals("No photo", data.tally.record);
    }

    // ---- helpers

    private AppCompatActivity stock() throws Exception {
        // Waits up to 10 s for 3 daystat rows and for timber quantity 5 on screen, so callers
        // start from a finished download.
        final AppCompatActivity stock = Robolectric.buildActivity(StockActivity_.class).setup().get();
        assertTrue("stock and day rows downloaded", AppDriver.waitFor(() ->
                column("select count(*) from daystat") == 3 && "5".equals(text(stock, R.id.tvTimberQTY)), 10000));
        return stock;
    }

    /**
     * A tallyId of 0 or less adds no extra and opens a new tally; a positive one opens that tally
     * for editing, narrowed to int.
     */
    private HeaderLogSetActivity header(int calcId, long tallyId) {
        Intent intent = new Intent(app, HeaderLogSetActivity.class).putExtra("calcId", calcId);
        if (tallyId > 0) intent.putExtra("tallyId", (int) tallyId);
        HeaderLogSetActivity header = Robolectric.buildActivity(HeaderLogSetActivity.class, intent).setup().get();
        // Runs the looper so the first page's fragment is attached before the caller reads its
        // view.
        idle();
        return header;
    }

    /** The header page the pager shows. */
    private static Fragment page(HeaderLogSetActivity header) {
        // Assumes header.fragments is in the same order as the pager's pages.
        return header.fragments.get(((ViewPager) header.findViewById(R.id.pager)).getCurrentItem());
    }

    private static void next(HeaderLogSetActivity header) {
        header.findViewById(R.id.llNext).performClick();
        // Runs the looper so the page change and any toast have happened before the caller checks.
        idle();
    }

    /** Taps row n of the current selector page once its list has loaded; returns the chosen value shown. */
    private static String pick(HeaderLogSetActivity header, int n) throws Exception {
        final View view = page(header).getView();
        final ListView list = (ListView) view.findViewById(R.id.lvCarriers);
        // Waits up to 5 s until row n exists, since count must be greater than n.
        assertTrue("list loaded", AppDriver.waitFor(() -> list.getAdapter().getCount() > n, 5000));
        list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getItemIdAtPosition(n));
        // The page shows the chosen value in tvSelectedValue once the tap is handled.
        return ((TextView) view.findViewById(R.id.tvSelectedValue)).getText().toString();
    }

    /**
     * Inserts a tally row with instock -1, so a later value of 1 shows the purchase choice was
     * saved; returns the new row id.
     */
    private long tally(int calcId, String record, int active) {
        ContentValues v = new ContentValues();
        v.put("calc_id", calcId);
        v.put("isActive", active);
        v.put("action", 1);
        v.put("date_time", "2026-05-06 10:20");
        v.put("record", record);
        v.put("instock", -1);
        return db.insert("tally", null, v);
    }

    private int id(String table, String column, String value) {
        // Looks up a row id by an exact text match; the value is quoted inside the SQL.
        return (int) column("select _id from " + table + " where " + column + "='" + value + "'");
    }

    /**
     * Reads the first column of the first row as a double and returns -1 when there is no row; it
     * asks app.getDatabase() on each call.
     */
    private double column(String sql) {
        Cursor c = app.getDatabase().rawQuery(sql, null);
        double v = c.moveToFirst() ? c.getDouble(0) : -1;
        c.close();
        return v;
    }

    private String string(String sql) {
        Cursor c = db.rawQuery(sql, null);
        // null when the query returns no row.
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** All texts under a view, in order. */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Depth first: a TextView's text and a space, then each child of a ViewGroup in order.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append(' ');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    private static void idle() {
        // Runs every task now queued on the main looper, so posted UI work is done before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
