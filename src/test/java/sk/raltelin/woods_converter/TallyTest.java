/*
 * UI tests for the tally screens under Robolectric, each starting with the tally tables cleared
 * and one species loaded. Helpers insert tallies and recorder field rows directly, start
 * activities, and press keys in the fragments tagged "keyboard" and "keyboardConfirm". Results are
 * checked through SQL on the app database and through the texts shown on screen. Two long tests go
 * from the main menu through the header pages, recorder, summary, active list, overview, finishing
 * and history. The rest start a single screen on seeded rows. Activity results are handed back by
 * hand with receiveResult: -1 after "next entry" and -2 after finishing from the summary.
 */
package sk.raltelin.woods_converter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import com.google.zxing.client.android.Intents;

import sk.raltelin.woods_converter.activity.AddBarcodeActivity_;
import sk.raltelin.woods_converter.activity.OverviewTallyActivity;
import sk.raltelin.woods_converter.activity.RecorderActivity;
import sk.raltelin.woods_converter.activity.RecorderSummaryActivity;
import sk.raltelin.woods_converter.activity.SelectTallyActivity;
import sk.raltelin.woods_converter.activity.TallyActivity;
import sk.raltelin.woods_converter.activity.tally.HeaderLogSetActivity;
import sk.raltelin.woods_converter.activity.tally.TimberVolumeHistory;
import sk.raltelin.woods_converter.adapter.RecorderCursorAdapter;
import sk.raltelin.woods_converter.fragment.header.DefSpeciesFragment;
import sk.raltelin.woods_converter.fragment.keyboard.BarcodeInputBinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tally recorder: choosing the work, recording and reviewing entries, the lists and the overview. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class TallyTest {
    private App app;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        AppDriver.resetEventBus();
        app = (App) RuntimeEnvironment.getApplication();
        db = app.getDatabase();
        // barcode_data is not emptied here; the barcode test inserts its own row with code 123.
        for (String t : new String[]{"tally", "tally_record", "tv_tally", "calcs_fields", "assortment"})
            db.delete(t, null, null);
        AppDriver.loadOneSpecies();
    }

    /**
     * Inserts a tally for the given calc with no entries; the active flag decides which card or
     * history list shows it.
     */
    private long tally(int calcId, boolean active) {
        ContentValues v = new ContentValues();
        v.put("calc_id", calcId);
        v.put("isActive", active ? 1 : 0);
        v.put("action", 1);
        v.put("date_time", "2024-05-06 10:20");
        v.put("record", "Tester");
        v.put("instock", -1);
        return db.insert("tally", null, v);
    }

    /**
     * One recorder stage: the column named by col, at position ord, for the calc.
     */
    private void field(int calcId, int ord, String col) {
        ContentValues v = new ContentValues();
        v.put("calcId", calcId);
        v.put("ord", ord);
        v.put("col", col);
        db.insert("calcs_fields", null, v);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    /**
     * Same contract as SyncTest's column: column 0 of the first row as a double, and the test
     * fails when no row is returned.
     */
    private double column(String sql) {
        Cursor c = db.rawQuery(sql, null);
        try {
            assertTrue(sql, c.moveToFirst());
            return c.getDouble(0);
        } finally {
            c.close();
        }
    }

    private static void click(Activity activity, String fragmentTag, int viewId) {
        Fragment f = ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag(fragmentTag);
        f.getView().findViewById(viewId).performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first EditText found. It is used on dialogs and header
     * pages whose input field has no known id.
     */
    private static EditText findEdit(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) view).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    /** Keypad digits (and ".") as typed on the recorder. */
    private static void type(Activity rec, String digits) {
        for (char ch : digits.toCharArray()) {
            // '.' maps to the decimal-point key and a digit to btnDec plus that digit. Any other
            // character gets id 0 from getIdentifier, findViewById returns null, and the click
            // throws.
            int key = ch == '.' ? R.id.btnDecPoint : rec.getResources().getIdentifier("btnDec" + ch, "id", rec.getPackageName());
            click(rec, "keyboard", key);
        }
    }

    /**
     * Depth-first, like findEdit, so it returns the first ListView under the keyboard fragment;
     * that is null on stages that show no list.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) view).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    /**
     * One entry on the recorder, a value per stage: digits are typed, "*" picks the first row of the
     * stage's list (species, assortment), "#code" scans a barcode, "" submits what is shown (once a
     * stage's list has loaded, as the recorder drops a submit before). Returns the summary it opens.
     */
    private static Intent enter(Activity rec, String... values) throws Exception {
        for (String value : values) {
            final ListView list = findList(((AppCompatActivity) rec).getSupportFragmentManager()
                    .findFragmentByTag("keyboard").getView());
            // The wait applies only when the stage shows a list and the value either picks from it
            // or submits.
            if (list != null && (value.equals("*") || value.isEmpty()))
                assertTrue("list loaded", AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 5000));
            if (value.equals("*")) {
                shadowOf(list).populateItems();
                shadowOf(list).performItemClick(0);
                idle();
            } else if (value.startsWith("#")) {   // the scan key, answered by the barcode scanner
                click(rec, "keyboard", R.id.btnBarcode);
                Intent scan = shadowOf(rec).getNextStartedActivityForResult().intent;
                // The scanner's answer comes back as RESULT_OK, with the code after "#" placed in
                // the Intents.Scan.RESULT extra.
                shadowOf(rec).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, value.substring(1)));
                idle();
            } else type(rec, value);
            // Every value, including a pick or a scan, ends with a submit, so each string in
            // values moves the recorder one stage on.
            click(rec, "keyboardConfirm", R.id.btnSubmit);
        }
        ShadowActivity.IntentForResult summary = shadowOf(rec).getNextStartedActivityForResult();
        // Null when the values did not complete an entry and the recorder opened no summary.
        return summary == null ? null : summary.intent;
    }

    /**
     * Main menu, tally tile, "new" on the given card, the header pages with a name (and a default
     * species, when given), then the recorder.
     */
    private Activity newTallyFromMainMenu(int container, String name, String defaultSpecies) throws Exception {
        WoodsUtils.insertFullDemoData(db, app);   // the settings a fresh install has
        app.db = null;   // MainActivity loads the species database as on a device
        Activity main = AppDriver.startToMainMenu();
        // Empties the queue of started activities, so the follow after the tally tile picks up the
        // select screen and nothing opened at launch.
        while (shadowOf(main).getNextStartedActivity() != null) { /* screens started at launch */ }
        main.findViewById(R.id.btnTally).performClick();
        Activity select = AppDriver.follow(main, 2000);
        assertTrue(select instanceof SelectTallyActivity);
        select.findViewById(container).findViewById(R.id.llNewRecord).performClick();
        HeaderLogSetActivity header = (HeaderLogSetActivity) AppDriver.follow(select, 2000);
        ViewPager pager = header.findViewById(R.id.pager);
        ((EditText) header.fragments.get(0).getView().findViewById(R.id.edNote)).setText(name);
        // At most 30 rounds, so a pager that never reaches its last page ends the loop instead of
        // hanging.
        for (int i = 0; i < 30 && pager.getCurrentItem() < header.fragments.size() - 1; i++) {
            int page = pager.getCurrentItem();
            View purchase = header.fragments.get(page).getView().findViewById(R.id.rbPurchase);
            if (purchase != null) purchase.performClick();   // a purchase: priced at the purchase price
            if (defaultSpecies != null && header.fragments.get(page) instanceof DefSpeciesFragment) {
                final ListView list = findList(header.fragments.get(page).getView());
                assertTrue(AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 5000));
                for (int row = 0; row < list.getAdapter().getCount(); row++)
                    if (defaultSpecies.equals(((ListItem) list.getAdapter().getItem(row)).name)) list.performItemClick(null, row, row);
                idle();
            }
            header.findViewById(R.id.llNext).performClick();
            idle();
            // When Next left the pager on the same page, 20 goes into that page's first field, and
            // the next round presses Next again.
            if (pager.getCurrentItem() == page)   // a page that needs a value (moisture): 20
                findEdit(header.fragments.get(page).getView()).setText("20");
        }
        // The last header page's button opens the recorder for the new tally.
        header.fragments.get(pager.getCurrentItem()).getView().findViewById(R.id.tallyNewLogRecord).performClick();
        Activity rec = AppDriver.follow(header, 2000);
        assertTrue(rec instanceof RecorderActivity);
        return rec;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void logTallyFromMainMenuThroughRecorderListsOverviewHistory() throws Exception {
        Activity rec = newTallyFromMainMenu(R.id.containerLog, "Log A", "Picea abies");
        // The name typed on the first header page is stored as the tally's record column, which is
        // how the test finds its id.
        long id = (long) column("select _id from tally where isActive=1 and calc_id=1 and record='Log A'");
        // demo fields: length, diameter, quantity, species, assortment, barcode, note
        enter(rec, "4", "30", "");
        // the header's default species, shown by its botanical name, is taken by OK as it is
        assertEquals("Picea abies", text(rec, R.id.tvRecorderResultEntry));
        // OK takes the default species, "*" picks the first assortment, the barcode 987654 is
        // scanned, and the note is left empty.
        Intent summary = enter(rec, "", "*", "#987654", "");
        assertEquals(1, column("select count(*) from tally_record where barcode='987654' and i_id_wood=110201 and tally_id=" + id), 0);
        Activity sum = AppDriver.start(summary);
        // π/4 × 0.30² × 4 = 0.2827 m³, shown as 0.28.
        assertEquals("0.28 m³", text(sum, R.id.summaryText3));
        assertEquals("Picea abies", text(sum, R.id.summarySpecies));
        sum.findViewById(R.id.tallyNewLogRecord).performClick();
        // -1 confirms the entry and starts the next one, which turns the first row to action 1.
        shadowOf(rec).receiveResult(summary, -1, null);
        idle();
        assertEquals(1, column("select count(*) from tally_record where action=1 and tally_id=" + id), 0);
        assertTrue(text(rec, R.id.recorderTotalVolume).contains("0.28"));
        // Length 5, diameter 40, quantity 2, then the first species, the first assortment, and
        // empty barcode and note stages. 2 × π/4 × 0.40² × 5 = 1.2566 m³, shown as 1.26.
        summary = enter(rec, "5", "40", "2", "*", "*", "", "");
        sum = AppDriver.start(summary);
        assertEquals("1.26 m³", text(sum, R.id.summaryText3));
        // While its summary is open the new row keeps action 4; it has not been confirmed yet.
        assertEquals(1, column("select count(*) from tally_record where i_id_wood>0 and ass_text='A1' and action=4"), 0);

        // corrected on the summary: 6 m instead of 5 m, 2 x pi/4 x 0.4^2 x 6 = 1.508 m3
        correctOnSummary(sum, R.id.llSummaryLength, "6");
        assertEquals("1.51 m³", text(sum, R.id.summaryText3));

        sum.findViewById(R.id.tallyActiveLogRecord).performClick();
        Activity active = AppDriver.start(shadowOf(sum).getNextStartedActivityForResult().intent);
        // 1 + 2 pieces, and 0.2827 + 1.508 = 1.7907 m³, shown as 1.79.
        assertEquals("3 pcs", text(active, R.id.tvQTY));
        assertEquals("1.79 m³", text(active, R.id.tvTotalVolume));
        deleteFirstEntry(active);
        // What remains, 2 pieces and 1.51 m³, shows the deleted entry was the one-piece 0.28 m³
        // log.
        assertEquals("2 pcs", text(active, R.id.tvQTY));
        assertEquals("1.51 m³", text(active, R.id.tvTotalVolume));

        active.findViewById(R.id.llTallyOverview).performClick();
        Activity overview = AppDriver.follow(active, 2000);
        assertEquals("2", text(overview, R.id.tvQTY));
        // The total counts only the corrected 1.508 m³ entry.
        assertEquals("1.51", text(overview, R.id.tvTotalVolumeValue));
        // purchase at 120 with 20 % VAT: 1.508 m3 -> 217.15, per assortment row and in total
        assertEquals("217.15", text(overview, R.id.tvTotalPriceVat).trim());
        TableLayout table = overview.findViewById(R.id.tblTallyActiveOverview);
        assertEquals("A1", ((TextView) table.findViewById(R.id.tvAssName)).getText().toString());
        assertEquals("217.15", ((TextView) table.findViewById(R.id.tvTotalPrice)).getText().toString());

        overview.findViewById(R.id.llFinishRecord).performClick();
        idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming Finish clears isActive and then opens the history list.
        assertEquals(0, column("select isActive from tally where _id=" + id), 0);
        Activity history = AppDriver.follow(overview, 2000);
        ListView saved = history.findViewById(R.id.lvTallyHistory);
        shadowOf(saved).populateItems();
        shadowOf(saved).performItemClick(0);
        idle();
        // The first option in the dialog for a saved tally makes it active again and moves on to
        // the select screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(1, column("select isActive from tally where _id=" + id), 0);
        assertEquals(SelectTallyActivity.class.getName(),
                shadowOf(history).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void timberTallyFromMainMenuThroughRecorderListsOverviewHistory() throws Exception {
        Activity rec = newTallyFromMainMenu(R.id.containerTimber, "Timber B", null);
        long id = (long) column("select _id from tally where isActive=1 and calc_id=70 and record='Timber B'");
        // demo fields: length, width, thickness (mm), quantity, species, assortment, note
        Intent summary = enter(rec, "4000", "100", "50", "5", "*", "*", "");
        Activity sum = AppDriver.start(summary);
        assertEquals("0.1 m³", text(sum, R.id.summaryText3));
        sum.findViewById(R.id.tallyNewLogRecord).performClick();
        shadowOf(rec).receiveResult(summary, -1, null);
        idle();
        summary = enter(rec, "5000", "200", "50", "4", "*", "*", "");
        sum = AppDriver.start(summary);
        // 5 × 0.2 × 0.05 × 4 = 0.2 m³, before the correction below.
        assertEquals("0.2 m³", text(sum, R.id.summaryText3));
        assertEquals(1, column("select count(*) from tv_tally where i_id_wood>0 and ass_text='A1' and action=4"), 0);

        // corrected on the summary: 6 pieces instead of 4, 0.05 x 0.2 x 5 x 6 = 0.3 m3
        correctOnSummary(sum, R.id.llSummaryQTY, "6");
        assertEquals("0.3 m³", text(sum, R.id.summaryText3));

        sum.findViewById(R.id.tallyActiveLogRecord).performClick();
        Activity active = AppDriver.start(shadowOf(sum).getNextStartedActivityForResult().intent);
        // 5 + 6 pieces and 0.1 + 0.3 = 0.4 m³.
        assertEquals("11 pcs", text(active, R.id.tvQTY));
        assertEquals("0.4 m³", text(active, R.id.tvTotalVolume));
        deleteFirstEntry(active);
        // Deleting a timber entry asks for confirmation; the log test above gets no such dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The 5-piece 0.1 m³ entry is the one that went.
        assertEquals("6 pcs", text(active, R.id.tvQTY));
        assertEquals("0.3 m³", text(active, R.id.tvTotalVolume));

        active.findViewById(R.id.llTallyOverview).performClick();
        Activity overview = AppDriver.follow(active, 2000);
        assertEquals("6", text(overview, R.id.tvQTY));
        assertEquals("0.3", text(overview, R.id.tvTotalVolumeValue));
        // 0.3 m3 at the purchase price 120 with 20 % VAT
        assertEquals("43.2", text(overview, R.id.tvTotalPriceVat).trim());

        // finished from the summary: the recorder closes the tally and opens the timber history
        sum.findViewById(R.id.tallyFinishLogRecord).performClick();
        idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Finishing from the summary ends it with result -2, which is then handed back to the
        // recorder.
        assertEquals(-2, shadowOf(sum).getResultCode());
        shadowOf(rec).receiveResult(summary, -2, null);
        idle();
        assertEquals(0, column("select isActive from tally where _id=" + id), 0);
        // The recorder closes the tally and leaves no timber row at action 4 behind.
        assertEquals(0, column("select count(*) from tv_tally where action=4"), 0);
        Activity history = AppDriver.follow(rec, 2000);
        assertTrue(history instanceof TimberVolumeHistory);
        ListView saved = history.findViewById(R.id.lvTallyHistory);
        shadowOf(saved).populateItems();
        shadowOf(saved).performItemClick(0);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(1, column("select isActive from tally where _id=" + id), 0);
        assertEquals(SelectTallyActivity.class.getName(),
                shadowOf(history).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void selectShowsActiveLogAndInactiveTimberCards() {
        long id = tally(1, true);
        Activity select = start(SelectTallyActivity.class, intent(SelectTallyActivity.class));
        assertNotNull(select.findViewById(R.id.llAddBarcode));
        assertNotNull(select.findViewById(R.id.containerTimber).findViewById(R.id.llNewRecord));
        // The inactive timber card only offers "new", while the active log card also offers "add".
        assertNull(select.findViewById(R.id.containerTimber).findViewById(R.id.llAdd));

        // "add" on the active log card opens the recorder for that tally
        select.findViewById(R.id.llAdd).performClick();
        Intent next = shadowOf(select).getNextStartedActivity();
        assertEquals(RecorderActivity.class.getName(), next.getComponent().getClassName());
        // The tally id travels as an int extra named tallyRecord.
        assertEquals(id, next.getIntExtra("tallyRecord", -1));
        assertEquals(1, next.getIntExtra("calcId", -1));
    }

    @Test
    public void recorderEntersSawnTimberInMillimetres() {
        field(70, 1, "thickness");
        field(70, 2, "width");
        field(70, 3, "length");
        field(70, 4, "quantity");
        long id = tally(70, true);
        Activity rec = start(RecorderActivity.class, intent(RecorderActivity.class).putExtra("calcId", 70)
                .putExtra("tallyRecord", (int) id).putExtra("thickness", 50f));
        // The preset thickness of 50 from the intent extra is shown before any key is pressed, and
        // the first submit accepts it.
        assertEquals("50", ((TextView) rec.findViewById(R.id.tvRecorderResultEntry)).getText().toString());
        click(rec, "keyboardConfirm", R.id.btnSubmit);
        for (int key : new int[]{R.id.btnDec1, R.id.btnDec0, R.id.btnDec0}) click(rec, "keyboard", key);
        click(rec, "keyboardConfirm", R.id.btnSubmit);
        for (int key : new int[]{R.id.btnDec4, R.id.btnDec0, R.id.btnDec0, R.id.btnDec0}) click(rec, "keyboard", key);
        click(rec, "keyboardConfirm", R.id.btnSubmit);
        click(rec, "keyboard", R.id.btnDec5);
        click(rec, "keyboardConfirm", R.id.btnSubmit);
        // 50 x 100 x 4000 mm x 5 = 0.1 m3
        assertEquals(0.1, column("select result from tv_tally where tally_id=" + id), 0.0001);
        assertEquals(5, column("select qty from tv_tally where tally_id=" + id), 0);
    }

    /** The recorder's row adapter on a screen other than the recorder: rows bind, none is current. */
    @Test
    public void recorderRowsBindOnAnotherScreen() {
        ContentValues v = new ContentValues();
        v.put("tally_id", tally(70, true));
        v.put("length", 4000);
        v.put("qty", 5);
        v.put("isSi", 1);
        db.insert("tv_tally", null, v);
        Activity other = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecorderCursorAdapter rows = new RecorderCursorAdapter(other, db.rawQuery("select * from tv_tally", null), false,
                new ArrayList<>(Arrays.asList(RecorderActivity.Stage.LENGTH, RecorderActivity.Stage.QTY)), false);
        View row = rows.getView(0, null, new ListView(other));
        assertEquals("4000", ((TextView) row.findViewById(R.id.rLength)).getText().toString());
        assertEquals("5", ((TextView) row.findViewById(R.id.rQTY)).getText().toString());
    }

    @Test
    public void recorderRotationKeepsEntryAndTallyActive() {
        field(70, 1, "thickness");
        field(70, 2, "width");
        long id = tally(70, true);
        ActivityController<RecorderActivity> c = Robolectric.buildActivity(RecorderActivity.class, intent(RecorderActivity.class)
                .putExtra("calcId", 70).putExtra("tallyRecord", (int) id)).setup();
        idle();
        type(c.get(), "50");
        click(c.get(), "keyboardConfirm", R.id.btnSubmit);
        // The id of the row being entered, read before recreate so it can be compared afterwards.
        long rowId = c.get().getRecordId();
        c.recreate();
        idle();
        // After the activity is recreated it works on the same row, and the value 50 is already
        // stored; the tally is not closed by the restart.
        assertEquals(rowId, c.get().getRecordId());
        assertEquals(50, column("select thickness from tv_tally where _id=" + rowId), 0);
        assertEquals(1, column("select isActive from tally where _id=" + id), 0);
    }

    @Test
    @Config(shadows = {WoodTest.RealTabHost.class, WoodTest.RealTabSpec.class})
    public void rotatedScreensKeepOneBarcodeInputAndBackLeavesTally() {
        ActivityController<AddBarcodeActivity_> c = Robolectric.buildActivity(AddBarcodeActivity_.class,
                intent(AddBarcodeActivity_.class).putExtra("tallyId", (int) tally(1, true))).setup();
        c.recreate();
        idle();
        // Exactly one BarcodeInputBinder fragment after recreate, so the restored fragment is not
        // joined by a second one.
        assertEquals(1, c.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof BarcodeInputBinder).count());

        Activity tally = start(TallyActivity.class, intent(TallyActivity.class));
        tally.onBackPressed();
        // Back on the tally screen finishes that activity.
        assertTrue(tally.isFinishing());
    }

    @Test
    public void summaryCorrectionRecomputesImperialVolumeAndBarkShare() {
        long id = tally(1, true);
        ContentValues v = new ContentValues();
        v.put("tally_id", id);
        v.put("action", 4);
        v.put("dt", "06-05-2024 10:30");
        v.put("d_mid", 12);
        v.put("length", 10);
        v.put("qty", 1);
        v.put("isSi", 0);
        v.put("method", "huber");
        v.put("withBark", 1);
        v.put("i_id_wood", 110201);
        // Inserted as action 4, so it counts as an entry still under way that the summary may
        // edit; isSi 0 selects imperial units.
        long rowId = db.insert("tally_record", null, v);
        ArrayList<RecorderActivity.Stage> stages = new ArrayList<>(Arrays.asList(
                RecorderActivity.Stage.D_MIDDLE, RecorderActivity.Stage.LENGTH, RecorderActivity.Stage.RESULT));
        Intent start = intent(RecorderSummaryActivity.class).putExtra("id", rowId).putExtra("calcId", 1)
                .putExtra("stages", stages).putExtra("withBark", true).putExtra("recorderName", "Tester");
        Activity summary = start(RecorderSummaryActivity.class, start);

        correctOnSummary(summary, R.id.llSummaryLength, "20");
        // the diameter dialog shows "12.0"; a changed digit is taken
        correctOnSummary(summary, R.id.llSummaryDMid, "14.0");
        // The diameter dialog's text is replaced as a whole, and the stored value follows it.
        assertEquals(14, column("select d_mid from tally_record where _id=" + rowId), 0);

        double result = column("select result from tally_record where _id=" + rowId);
        double bark = column("select result_bark from tally_record where _id=" + rowId);
        assertEquals(20, column("select length from tally_record where _id=" + rowId), 0);
        // whole board feet; the bark share is a tenth of the log, never the net volume
        assertTrue("result " + result, result > 0);
        assertTrue("bark " + bark, bark > 0 && bark < result);
        // Within one whole board foot. For example, with result 90 and bark 10, (90 + 10) / 10 =
        // 10 equals the bark.
        assertEquals((result + bark) / 10, bark, 1);

        summary.findViewById(R.id.tallyNewLogRecord).performClick();
        // "Next entry" ends the summary with -1, the code the recorder treats as confirmed.
        assertEquals(-1, shadowOf(summary).getResultCode());
        assertTrue(summary.isFinishing());
    }

    @Test
    public void timberHistoryReactivationLeavesOnlyTheChosenTallyActive() {
        long old = tally(70, false);
        long current = tally(70, true);
        Activity history = start(TimberVolumeHistory.class, intent(TimberVolumeHistory.class));
        ListView list = history.findViewById(R.id.lvTallyHistory);
        shadowOf(list).populateItems();
        // newest first: the second row is the older tally
        shadowOf(list).performItemClick(1);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        // Reactivating the older tally clears isActive on the one that was active, so only one
        // timber tally stays active.
        assertEquals(1, column("select isActive from tally where _id=" + old), 0);
        assertEquals(0, column("select isActive from tally where _id=" + current), 0);
        assertEquals(SelectTallyActivity.class.getName(),
                shadowOf(history).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void overviewTotalsAndFinishOfTimberTally() {
        long id = tally(70, true);
        ContentValues a = new ContentValues();
        a.put("_id", 7);
        a.put("calcId", 70);
        a.put("quality", "A1");
        // Sale price 100, purchase price 120, tax 20; this overview is expected to use the 100.
        a.put("price", 100);
        a.put("price_purchase", 120);
        a.put("tax", 20);
        db.insert("assortment", null, a);
        ContentValues v = new ContentValues();
        v.put("tally_id", id);
        v.put("action", 1);
        v.put("dt", "06-05-2024 10:30");
        v.put("length", 4000);
        v.put("width", 100);
        v.put("thickness", 50);
        v.put("qty", 5);
        v.put("result", 0.1);
        v.put("isSi", 1);
        v.put("i_id_wood", 110201);
        v.put("ass", 7);
        v.put("ass_text", "A1");
        db.insert("tv_tally", null, v);
        v.put("action", 4);   // an entry still being entered: not in the totals, as not in the rows
        // The same values again with action 4. The totals must stay at 5 pieces and 0.1 m³, which
        // shows this copy is left out.
        db.insert("tv_tally", null, v);

        Intent start = intent(OverviewTallyActivity.class).putExtra("tallyId", (int) id).putExtra("calcid", 70);
        Activity overview = start(OverviewTallyActivity.class, start);
        assertEquals("5", ((TextView) overview.findViewById(R.id.tvQTY)).getText().toString());
        assertEquals("0.1", ((TextView) overview.findViewById(R.id.tvTotalVolumeValue)).getText().toString());
        // 0.1 m3 at 100 with 20 % tax
        TextView subtotal = overview.findViewById(R.id.tblTallyActiveOverview).findViewById(R.id.tvTotalPriceVat);
        // 0.1 × 100 × 1.2 = 12.
        assertEquals("12", subtotal.getText().toString());

        overview.findViewById(R.id.llFinishRecord).performClick();
        idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, column("select isActive from tally where _id=" + id), 0);
        // Finishing a timber tally from its overview opens the timber history screen.
        assertEquals(TimberVolumeHistory.class.getName(),
                shadowOf(overview).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void barcodeEntryCopiesStoredLogIntoTallyAndOpensSummary() throws Exception {
        field(1, 1, "diameter");
        long id = tally(1, true);
        ContentValues b = new ContentValues();
        b.put("barcode", "123");
        b.put("d_datetime", "01-05-2024 08:00");
        b.put("s_unit", 1);
        b.put("length", 4.5);
        b.put("d_mid", 30);
        b.put("qty", 1);
        b.put("result", 0.32);
        b.put("method", "huber");
        b.put("quality", "A1");
        b.put("quality_id", 7);
        b.put("s_bark", 0);
        db.insert("barcode_data", null, b);
        AppCompatActivity add = (AppCompatActivity) start(AddBarcodeActivity_.class,
                intent(AddBarcodeActivity_.class).putExtra("tallyId", (int) id));
        click(add, "keyboard", R.id.btnDec1);
        click(add, "keyboard", R.id.btnDec2);
        click(add, "keyboard", R.id.btnDec3);
        // Digits 1, 2, 3 give the code 123 stored above; the key on the "confirm" fragment runs
        // the search.
        click(add, "confirm", R.id.btnSubmit);

        Fragment input = add.getSupportFragmentManager().findFragmentByTag("addBarcode");
        DialogFragment results = (DialogFragment) input.getChildFragmentManager().findFragmentByTag("results");
        ListView list = results.getView().findViewById(R.id.lvResults);
        shadowOf(list).populateItems();
        assertEquals("4.5m", ((TextView) list.getChildAt(0).findViewById(R.id.tvLength)).getText().toString());
        shadowOf(list).performItemClick(0);
        // Tapping the stored log opens a confirmation dialog; its positive button copies the log
        // into the tally.
        idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The copy arrives as action 4 with the stored length of 4.5, until its summary confirms
        // it.
        assertEquals(4.5, column("select length from tally_record where action=4 and barcode='123' and tally_id=" + id), 0.001);
        Intent summary = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(RecorderSummaryActivity.class.getName(), summary.getComponent().getClassName());

        // "next entry" on its summary reopens the recorder; the added entry outlives finishing the tally
        AppDriver.start(summary).findViewById(R.id.tallyNewLogRecord).performClick();
        shadowOf(add).receiveResult(summary, -1, null);
        idle();
        // Returning -1 to the barcode screen opens the recorder for the same tally.
        Activity rec = AppDriver.follow(add, 1000);
        assertTrue(rec instanceof RecorderActivity);
        rec.findViewById(R.id.btnClose).performClick();
        idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, column("select isActive from tally where _id=" + id), 0);
        // The added entry stays as a confirmed row, and no action-4 row is left over.
        assertEquals(1, column("select count(*) from tally_record where action=1 and barcode='123' and tally_id=" + id), 0);
        assertEquals(0, column("select count(*) from tally_record where action=4"), 0);
    }

    @Test
    public void timberReportListsItemsAndTotals() {
        long id = tally(70, true);
        ContentValues v = new ContentValues();
        v.put("tally_id", id);
        v.put("action", 1);
        v.put("dt", "06-05-2024 10:30");
        v.put("length", 4000);
        v.put("width", 100);
        v.put("thickness", 50);
        v.put("qty", 5);
        v.put("result", 0.1);
        v.put("isSi", 1);
        v.put("ass_text", "A1");
        db.insert("tv_tally", null, v);
        // Builds the report for the tally and checks it for the recorder name, a 5-piece cell and
        // the volume 0.1 m³.
        String html = TallyPrinter.buildTimberTallyReportHtml(app, (int) id);
        assertTrue(html, html.contains("Tester") && html.contains("<td>5 pcs</td>") && html.contains("0.1 m³"));
    }

    /** Taps a summary row, types the new value into its dialog and confirms it. */
    private void correctOnSummary(Activity sum, int rowId, String value) {
        sum.findViewById(rowId).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's field has no id known to this code, so it is found by searching the
        // dialog's decor view.
        findEdit(dialog.getWindow().getDecorView()).setText(value);
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Chooses "Delete entry" for the first entry of an active list (the list shows the newest first). */
    private void deleteFirstEntry(Activity active) {
        ListView list = active.findViewById(R.id.lvTallyActive);
        shadowOf(list).populateItems();
        // The row is tapped by position, then an option is chosen from the list dialog the tap
        // opens.
        shadowOf(list).performItemClick(1);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
    }
}
