/*
 * Shows one saved tally record and lets the user edit its fields, move on to a new record, or open
 * the related tally screens. onCreate takes the record id, calcId, stage list and recorder name
 * from the intent extras. It loads the row from tv_tally when calcId is 70 and from tally_record
 * otherwise, into the in-memory TallyRecord. Each numeric edit changes that TallyRecord and calls
 * recalculate, which recomputes the volume, writes the row through saveRecord and redraws through
 * refreshSummary. The navigation buttons first mark the record active and then start another
 * screen, or they finish with a result code for the calling screen to read.
 */
package sk.raltelin.woods_converter.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DecimalFormat;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import sk.raltelin.woods_converter.App;
import sk.raltelin.woods_converter.ListItem;
import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.TallyPrinter;
import sk.raltelin.woods_converter.TimberCalculator;
import sk.raltelin.woods_converter.WoodsUtils;
import sk.raltelin.woods_converter.activity.tally.TallyLogActive;
import sk.raltelin.woods_converter.activity.tally.TimberVolumeActive;
import sk.raltelin.woods_converter.adapter.AssortmentAdapter;
import sk.raltelin.woods_converter.fragment.WoodSpeciesDialogFragment;
import sk.raltelin.woods_converter.model.TallyRecord;

public class RecorderSummaryActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * In-memory copy of the loaded row. Edit dialogs change it directly, and only recalculate
     * (through saveRecord) writes the changed values back.
     */
    TallyRecord record = new TallyRecord();
    /**
     * The pattern allows one decimal, but onCreate raises the maximum to two fraction digits and
     * the minimum integer digits to one. So 0.456 shows as "0.46" and .5 shows as "0.5".
     */
    DecimalFormat oneDecimalFormat = new DecimalFormat("#.#");
    /**
     * Prints no fraction digits and uses DecimalFormat's default half-even rounding, so 12.5 shows
     * as "12" and 13.5 shows as "14".
     */
    DecimalFormat integerFormat = new DecimalFormat("#");
    // data
    private long recordId;
    /**
     * Chooses the table, the extra columns and the volume calculator. Value 70 means tv_tally with
     * width and thickness; value 1 means tally_record with diameters, bark and barcode.
     */
    private int calcId;
    /**
     * Holds the stages whose summary rows refreshSummary makes visible. It comes only from the
     * extras, and refreshSummary loops over it.
     */
    private ArrayList<RecorderActivity.Stage> stages;
    private SQLiteDatabase database;
    private Tracker tracker;
    /**
     * Passed to startActivityForResult for the active-tally screen and compared again in
     * onActivityResult.
     */
    private int requestCode = 1;
    /**
     * Raw isSi value of the row. Every value above zero selects metric units and labels in
     * refreshSummary and recalculate.
     */
    int metric;
    /**
     * Value of the row's "ass" column. The assortment dialog replaces it, and refreshSummary looks
     * it up in the assortment table.
     */
    int assortmentId;
    /**
     * Stays -1 unless a row was found. It is passed to the overview screen and to the email
     * dialog.
     */
    private int tallyId = -1;
    /**
     * Read from the row only when calcId is 1, and written back by saveRecord and the barcode
     * dialog.
     */
    String barcode;
    int action;
    App app ;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the active-tally screen started from this one returns -3, the same code is passed
        // on and this screen closes too. The caller therefore sees -3 one level up.
        if (requestCode == this.requestCode && resultCode == -3)
        {
            setResult(-3);
            finish();

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A screen view is sent on every start, so returning from another screen counts again.
        tracker.setScreenName("RecorderSummary");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recorder_calculation_summary);
        app = (App) getApplication();
        // Obtain the shared Tracker instance.
        tracker = app.getTracker();

        // These settings override the "#.#" pattern, so volumes can show two decimals, for example
        // 2.45.
        oneDecimalFormat.setMinimumIntegerDigits(1);
        oneDecimalFormat.setMaximumFractionDigits(2);
        // getSupportActionBar can return null when the theme has no bar; the resulting exception
        // is only logged.
        try {
            getSupportActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (getIntent() != null) {
            Bundle b = getIntent().getExtras();
            if (b != null) {
                // Missing keys fall back to the Bundle defaults: 0 for the id and calcId, and null
                // for stages.
                recordId = b.getLong("id");
                calcId = b.getInt("calcId");
                stages = (ArrayList<RecorderActivity.Stage>) b.getSerializable("stages");
                // This is only the starting value. For calcId 1 the row's withBark column replaces
                // it further down.
                record.withBark = b.getBoolean("withBark", false);
                TextView header = findViewById(R.id.recorderHeaderHeader);
                header.setText(b.getString("recorderName"));
            }
        } else findViewById(R.id.recorderHeaderHeader).setVisibility(View.GONE);

        // Two databases are used: getWoodsDatabase holds the com_woods species table, and
        // getDatabase holds the tally rows and assortments. If either is missing, the screen shows
        // errSQL and closes before any query runs.
        database = app.getWoodsDatabase();
        if (app.getDatabase() == null || database == null) {
            Toast.makeText(this, R.string.errSQL, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // nacitat zaznam
        Cursor tally_record = app.getDatabase().rawQuery("select * from " +(calcId == 70 ? "tv_tally" :"tally_record") +  " where _id=?", new String[]{"" + recordId});
        // Only the first matching row is read. If no row matches, record keeps its default fields
        // and the header id is not set.
        if (tally_record.moveToFirst()) {
            record.length = tally_record.getFloat(tally_record.getColumnIndex("length"));
            record.quantity = tally_record.getInt(tally_record.getColumnIndex("qty"));
            record.result = tally_record.getFloat(tally_record.getColumnIndex("result"));
            tallyId = tally_record.getInt(tally_record.getColumnIndex("tally_id"));
            assortmentId = tally_record.getInt(tally_record.getColumnIndex("ass"));

            // Round-log columns exist only for calcId 1. Their withBark flag takes the place of
            // the value from the extras.
            if (calcId == 1) {
                record.smallDiameter = tally_record.getFloat(tally_record.getColumnIndex("d_small"));
                record.midDiameter = tally_record.getFloat(tally_record.getColumnIndex("d_mid"));
                record.bigDiameter = tally_record.getFloat(tally_record.getColumnIndex("d_big"));
                record.resultBark = tally_record.getFloat(tally_record.getColumnIndex("result_bark"));
                record.method = tally_record.getString(tally_record.getColumnIndex("method"));
                record.withBark = tally_record.getInt(tally_record.getColumnIndex("withBark")) > 0;
                barcode = tally_record.getString(tally_record.getColumnIndex("barcode"));
            }

            // Sawn-timber dimensions are read only for calcId 70.
            if (calcId == 70){
                record.width = tally_record.getFloat(tally_record.getColumnIndex("width"));
                record.thickness = tally_record.getFloat(tally_record.getColumnIndex("thickness"));
            }

            record.woodId = tally_record.getInt(tally_record.getColumnIndex("i_id_wood"));
            action = tally_record.getInt(tally_record.getColumnIndex("action"));
            // isSi is kept twice: as a boolean on record for the calculator, and as the raw number
            // in metric for formatting.
            record.metric = tally_record.getInt(tally_record.getColumnIndex("isSi")) > 0;
            metric = tally_record.getInt(tally_record.getColumnIndex("isSi"));
            ((TextView) findViewById(R.id.recorder_btnHeaderID)).setText("#" + tally_record.getInt(tally_record.getColumnIndex("_id")));
        }
        WoodsUtils.closeCursor(tally_record);
        // ak je vybraty drevodruh tak previest

        if (record.woodId > 0 && calcId == 1) {
            // The bark share is looked up only for calcId 1 with a chosen species. Without a
            // com_woods row, barkPercent keeps its default.
            Cursor wood = database.rawQuery("select * from com_woods where i_id_wood=?", new String[]{"" + record.woodId});
            if (wood.moveToFirst()) {
                record.barkPercent = wood.getFloat(wood.getColumnIndex("t_bark_log_wood_volume"));
            }
            wood.close();
        }
        // event ownerov
        findViewById(R.id.llSummaryAss).setOnClickListener(this);
        // Every row and button listed here goes to the single onClick switch, which tells them
        // apart by view id.
        findViewById(R.id.llSummaryBarCode).setOnClickListener(this);
        findViewById(R.id.llSummaryDBig).setOnClickListener(this);
        findViewById(R.id.llSummaryDMid).setOnClickListener(this);
        findViewById(R.id.llSummaryDSmall).setOnClickListener(this);
        findViewById(R.id.llSummaryLength).setOnClickListener(this);
        findViewById(R.id.llSummaryWidth).setOnClickListener(this);
        findViewById(R.id.llSummaryThickness).setOnClickListener(this);
        findViewById(R.id.llSummaryNote).setOnClickListener(this);
        findViewById(R.id.llSummaryQTY).setOnClickListener(this);
        findViewById(R.id.llSummarySpecies).setOnClickListener(this);
        findViewById(R.id.tallyNewLogRecord).setOnClickListener(this);
        findViewById(R.id.tallyFinishLogRecord).setOnClickListener(this);
        findViewById(R.id.tallyActiveLogRecord).setOnClickListener(this);
        findViewById(R.id.llTallyActiveLogOverview).setOnClickListener(this);
        findViewById(R.id.llTallyActiveLogEmail).setOnClickListener(this);
        findViewById(R.id.tallyActiveLogPrint).setOnClickListener(this);
        findViewById(R.id.llTallyNewBarCodeRecord).setOnClickListener(this);
        // Draws the loaded values once; later redraws follow each edit.
        refreshSummary();
    }

    /**
     * Uses computeSawnVolume for calcId 70 and computeVolume for every other calcId.
     */
    private void recalculate() {
        TallyRecord calcRec = null;

        if(calcId == 70){
            calcRec =  TimberCalculator.computeSawnVolume(record);
        }
        else calcRec = TimberCalculator.computeVolume((App) getApplication(), record);

        // When the calculator returns null, nothing is saved or redrawn. The edited value then
        // lives only in record until the next successful recalculation.
        if (calcRec != null) {
            //nastavit pre controll
            record.result = metric > 0 ? calcRec.volume : Math.round(calcRec.volume); // ak neni metricky tak tento wtf round zaokruhli na cela cisla
            record.resultBark = metric > 0 ? calcRec.barkVolume : Math.round(calcRec.barkVolume); // ak neni metricky tak tento wtf round zaokruhli na cela cisla
            // Saving before redrawing keeps the database and the screen the same after each edit.
            saveRecord();
            refreshSummary();
        }
    }

    /**
     * Writes only the columns this screen can change, using the same table choice as onCreate. The
     * bark result and barcode are written only for calcId 1.
     */
    private void saveRecord() {
        ContentValues values = new ContentValues();
        values.put("result", record.result);
        values.put("length", record.length);
        values.put("qty", record.quantity);
        if (calcId == 1) {
            values.put("d_small", record.smallDiameter);
            values.put("d_mid", record.midDiameter);
            values.put("d_big", record.bigDiameter);
            values.put("result_bark", record.resultBark);
            values.put("barcode", barcode);
        }

        if (calcId == 70) {
            values.put("thickness", record.thickness);
            values.put("width", record.width);
        }

        // With no species chosen (woodId 0), the stored i_id_wood column is left unchanged.
        if (record.woodId > 0) values.put("i_id_wood", record.woodId);

        app.getDatabase().update( (calcId == 70 ? "tv_tally" : "tally_record") , values, "_id = ?", new String[]{"" + recordId});
    }

    private void refreshSummary() {

        // Metric volumes show in m3. Others are divided by 1000 and shown in MBF, so a result of
        // 2450 shows as "2.45 MBF".
        if (metric > 0) {
            ((TextView) findViewById(R.id.summaryText3)).setText(oneDecimalFormat.format(record.result) + " " + getString(R.string.m3));
        } else {
            ((TextView) findViewById(R.id.summaryText3)).setText(oneDecimalFormat.format(record.result / 1000.0) + " " + getString(R.string.lblMBF));
        }

        // Length is shown in m for calcId 1 and in mm for calcId 70 when metric, and in feet
        // otherwise. For any other calcId the text is left as it is.
        if (calcId == 1) {
            ((TextView) findViewById(R.id.summaryLength)).setText(oneDecimalFormat.format(record.length) + " " + getString(metric > 0 ? R.string.m : R.string.feet));
        } else if (calcId == 70) {
            ((TextView) findViewById(R.id.summaryLength)).setText(oneDecimalFormat.format(record.length) + " " + (metric > 0 ?  getString(R.string.mm) : getString(R.string.feet)));
        }

        ((TextView) findViewById(R.id.summaryQTY)).setText(oneDecimalFormat.format(record.quantity) + " " + getString(R.string.pcs));

        // nastavit visibility
        for (RecorderActivity.Stage s : stages) {
            // Only the stages in the list are filled and set VISIBLE; nothing is hidden here, so
            // the layout decides the other rows.
            switch (s) {
                // Metric thickness shows as whole millimetres; other thickness shows in inches
                // with up to two decimals.
                case THICKNESS:
                    ((TextView) findViewById(R.id.summaryThickness)).setText(metric > 0 ? (integerFormat.format(record.thickness) + " " + getString(R.string.mm)) : (oneDecimalFormat.format(record.thickness) + " " + getString(R.string.inch)));
                    findViewById(R.id.llSummaryThickness).setVisibility(View.VISIBLE);
                    break;
                case WIDTH:
                    ((TextView) findViewById(R.id.summaryWidth)).setText(metric > 0 ? (integerFormat.format(record.width) + " " + getString(R.string.mm)) : (oneDecimalFormat.format(record.width) + " " + getString(R.string.inch)));
                    findViewById(R.id.llSummaryWidth).setVisibility(View.VISIBLE);
                    break;
                case SPECIES:
                    // The species as WoodsUtils.getSpeciesName gives it: a nickname from
                    // fav_species, else the local name, else the botanical name. With no species
                    // chosen, "-" is shown.
                    if (record.woodId > 0) {
                        ((TextView) findViewById(R.id.summarySpecies)).setText(WoodsUtils.getSpeciesName(app, record.woodId, null));
                    } else ((TextView) findViewById(R.id.summarySpecies)).setText("-");
                    findViewById(R.id.llSummarySpecies).setVisibility(View.VISIBLE);
                    break;
                // Diameters are rounded to whole numbers, so 20.6 shows as "21", in cm when metric
                // and in inches otherwise.
                case D_SMALL:
                    ((TextView) findViewById(R.id.summaryDSmall)).setText(integerFormat.format(record.smallDiameter) + " " + (metric > 0 ? (getString(R.string.cm)) : (getString(R.string.inch))));
                    findViewById(R.id.llSummaryDSmall).setVisibility(View.VISIBLE);
                    break;
                case D_MIDDLE:
                    ((TextView) findViewById(R.id.summaryDMid)).setText(integerFormat.format(record.midDiameter) + " " + (metric > 0 ? (getString(R.string.cm)) : (getString(R.string.inch))));
                    findViewById(R.id.llSummaryDMid).setVisibility(View.VISIBLE);
                    break;
                case D_BIG:
                    ((TextView) findViewById(R.id.summaryDBig)).setText(integerFormat.format(record.bigDiameter) + " " + (metric > 0 ? (getString(R.string.cm)) : (getString(R.string.inch))));
                    findViewById(R.id.llSummaryDBig).setVisibility(View.VISIBLE);
                    break;
                case BARCODE:
                    ((TextView) findViewById(R.id.summaryBarcode)).setText(barcode);
                    findViewById(R.id.llSummaryBarCode).setVisibility(View.VISIBLE);
                    break;
                case ASSORTMENT:
                    // The assortment is queried again on every redraw. "-" shows when no row
                    // matches, for example when assortmentId is 0.
                    Cursor assortment = app.getDatabase().rawQuery("select * from assortment where _id=" + assortmentId, new String[0]);
                    if (assortment.moveToFirst()) {
                        ((TextView) findViewById(R.id.summaryAss)).setText(assortment.getString(assortment.getColumnIndex("quality")));
                    } else
                        ((TextView) findViewById(R.id.summaryAss)).setText("-");
                    findViewById(R.id.llSummaryAss).setVisibility(View.VISIBLE);
                    WoodsUtils.closeCursor(assortment);
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //dialog for editing a single value
    public void showEditDialog(int type, Object valueToShow, int titleRes, final ValueCallback callback) {
        // valueToShow is turned into text by string joining, so a float 12 shows as "12.0". OK
        // passes the raw text to the callback, which does the parsing, and closing the dialog any
        // other way changes nothing.
        android.support.v7.app.AlertDialog.Builder editTB = new android.support.v7.app.AlertDialog.Builder(RecorderSummaryActivity.this);//create alert dialog
        editTB.setTitle(titleRes);

        final EditText input = new EditText(RecorderSummaryActivity.this);
        input.setText(valueToShow + "");// set curent value
        input.setInputType(type);//input type
        editTB.setView(input, 10, 10, 10, 10);
        editTB.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() { //ok button listener

            public void onClick(DialogInterface dialog, int whichButton) {
                //recalculate after changed value
                callback.onValue(input.getText().toString());

            }
        });

        final android.support.v7.app.AlertDialog dialog = editTB.create();//we need a reference to the alertdialog when we want to show it
        //show the soft keyboard when the input gets focus
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.show();
    }

    /*interface*/
    interface ValueCallback {
        /**
         * Receives the text unparsed. Every caller in onClick parses it itself and ignores text
         * that fails to parse.
         */
        void onValue(String newValue);
    }

    /**
     * Sets action to 1 and mTime to the current time on this record. It runs before the
     * active-tally, overview, print and email actions.
     */
    private void markActive(){

        ContentValues values = new ContentValues(3);
        values.put("action", 1);
        values.put("mTime", System.currentTimeMillis());
        app.getDatabase().update(RecorderActivity.tableForCalc(calcId), values, "_id=?", new String[]
                { "" + recordId });
    }

    @Override
    public void onClick(View v) {
        // Numeric edits use showEditDialog and recalculate. Species and assortment open their own
        // pickers, and the remaining ids start other screens or finish.
        switch (v.getId()) {
            case R.id.llSummaryQTY:
                // Without the decimal flag the keyboard offers whole numbers. Text such as "12.5"
                // fails Integer.parseInt and leaves the quantity unchanged.
                showEditDialog(InputType.TYPE_CLASS_NUMBER, record.quantity, R.string.lblQTY, new ValueCallback() {
                    @Override
                    public void onValue(String newValue) {
                        try {
                            record.quantity = Integer.parseInt(newValue);
                            recalculate();
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                    }
                });
                break;
            case R.id.llSummaryThickness:
                showEditDialog(InputType.TYPE_CLASS_NUMBER, record.thickness, R.string.lblThickness, new ValueCallback() {
                    @Override
                    public void onValue(String newValue) {
                        try {
                            record.thickness = Float.parseFloat(newValue);
                            recalculate();
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                    }
                });
                break;
            case R.id.llSummaryWidth:
                showEditDialog(InputType.TYPE_CLASS_NUMBER, record.width, R.string.lblWidth, new ValueCallback() {
                    @Override
                    public void onValue(String newValue) {
                        try {
                            record.width = Float.parseFloat(newValue);
                            recalculate();
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                    }
                });
                break;
            case R.id.llSummaryLength:
                // Length is the only field whose input type adds the decimal flag, so "4.5" can be
                // typed directly.
                showEditDialog(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, record.length, R.string.lblLength, new ValueCallback() {
                    @Override
                    public void onValue(String newValue) {
                        try {
                            record.length = Float.parseFloat(newValue);
                            recalculate();
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                    }
                });
                break;
            case R.id.llSummarySpecies:
                // vyber druhu
                WoodSpeciesDialogFragment speciesDialog = new WoodSpeciesDialogFragment();
                // Asks the species picker for single selection. calcId is passed only when the
                // record is measured with bark.
                Bundle b = new Bundle();
                b.putInt("layout", R.layout.species_keyboard_listview_template);
                b.putBoolean("single", true);

                if (record.withBark)
                    b.putInt("calcId", calcId);

                speciesDialog.setArguments(b);
                speciesDialog.setHandler(
                        new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                ArrayList<ListItem> items = (ArrayList<ListItem>) msg.obj;
                                // Only the first returned item is used, and only when its groupId
                                // is positive. Otherwise the species stays as it was and nothing
                                // is recalculated.
                                if (items != null && items.size() > 0 && items.get(0).groupId > 0) {
                                    record.woodId = items.get(0).groupId;
                                    ((TextView) findViewById(R.id.summarySpecies)).setText(items.get(0).displayName);
                                    // AKTUALIZOVAT model ak je to kubatura druhu kornej kury
                                    Cursor wood = database.rawQuery("select * from com_woods where i_id_wood=?", new String[]{"" + record.woodId});
                                    if (wood.moveToFirst()) {
                                        record.barkPercent = wood.getFloat(wood.getColumnIndex("t_bark_log_wood_volume"));
                                    }
                                    WoodsUtils.closeCursor(wood);
                                    // Recalculates after barkPercent is reloaded, so the volume
                                    // uses the new species' bark share rather than the old one.
                                    recalculate();
                                }
                                return true;
                            }
                        })
                );
                speciesDialog.show(getSupportFragmentManager(), "species");
                break;
            case R.id.llSummaryAss:
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.lblAssortment);
                // This cursor stays open while the dialog is shown, and is closed on a pick, on
                // cancel, or when the dialog is dismissed with Back or a tap outside it.
                final Cursor assortments = app.getDatabase().rawQuery("select * from assortment where calcId=" + calcId + " order by quality", new String[0]);
                // The adapter gets true only when isSi is exactly 1, while the rest of this screen
                // treats any positive value as metric.
                final AssortmentAdapter assortmentAdapter = new AssortmentAdapter(this, assortments, metric == 1);
                builder.setAdapter(assortmentAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The picked item is used as a cursor at the chosen row, and its _id
                        // becomes the new assortment.
                        Cursor c = (Cursor) assortmentAdapter.getItem(which);
                        ContentValues values = new ContentValues(1);
                        // Changing the assortment updates only the "ass" column. It does not
                        // recalculate the volume, and refreshSummary redraws the quality name.
                        assortmentId = c.getInt(c.getColumnIndex("_id"));
                        values.put("ass", assortmentId);
                        app.getDatabase().update(RecorderActivity.tableForCalc(calcId), values, "_id=?", new String[]
                                { "" + recordId });
                        WoodsUtils.closeCursor(c);
                        WoodsUtils.closeCursor(assortments);
                        refreshSummary();
                    }
                });
                builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WoodsUtils.closeCursor(assortments);
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        WoodsUtils.closeCursor(assortments);
                    }
                });
                builder.create().show();
                break;
            case R.id.llSummaryDSmall:
                showEditDialog(InputType.TYPE_CLASS_NUMBER, record.smallDiameter, R.string.lblDiamSmall, new ValueCallback() {
                    @Override
                    public void onValue(String newValue) {
                        try {
                            record.smallDiameter = Float.parseFloat(newValue);
                            recalculate();
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                    }
                });
                break;
            case R.id.llSummaryDMid:
                showEditDialog(InputType.TYPE_CLASS_NUMBER, record.midDiameter, R.string.lblDiamMid, new ValueCallback() {
                    @Override
                    public void onValue(String newValue) {
                        try {
                            record.midDiameter = Float.parseFloat(newValue);
                            recalculate();
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                    }
                });
                break;
            case R.id.llSummaryDBig:
                showEditDialog(InputType.TYPE_CLASS_NUMBER, record.bigDiameter, R.string.lblDiamBig, new ValueCallback() {
                    @Override
                    public void onValue(String newValue) {
                        try {
                            record.bigDiameter = Float.parseFloat(newValue);
                            recalculate();
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                    }
                });
                break;
            case R.id.llSummaryBarCode:
                android.support.v7.app.AlertDialog.Builder editTB = new android.support.v7.app.AlertDialog.Builder(this);//create alert dialog
                editTB.setTitle(R.string.lblBarcode);

                final EditText input = new EditText(this);
                input.setText(barcode + "");// set curent value
                // The barcode is typed as digits but stored as the text entered, including empty
                // text.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);//input type
                editTB.setView(input, 10, 10, 10, 10);
                editTB.setPositiveButton("OK", new DialogInterface.OnClickListener() {   //ok button listener
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            barcode = input.getText().toString();
                            // ulozit
                            ContentValues values = new ContentValues(1);
                            values.put("barcode", barcode);
                            // The barcode is written without a recalculate.
                            app.getDatabase().update(RecorderActivity.tableForCalc(calcId), values, "_id=?", new String[]
                                    { "" + recordId });
                            refreshSummary();
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                    }
                });
                editTB.create().show();
                break;
            // Returns RESULT_OK so the caller can start the next record.
            case R.id.tallyNewLogRecord:                //new Tally record
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.tallyFinishLogRecord:
                android.support.v7.app.AlertDialog.Builder finishPrompt = new android.support.v7.app.AlertDialog.Builder(this);
                finishPrompt.setTitle(R.string.finish);
                // Only Yes finishes, with result -2; No just closes the prompt.
                finishPrompt.setMessage(R.string.finish_record).setPositiveButton(R.string.btnYes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(-2);
                                finish();
                            }
                        }
                ).setNegativeButton(R.string.btnNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
                break;
            case R.id.tallyActiveLogRecord:
                markActive();
                // TimberVolumeActive opens for calcId 70 and TallyLogActive otherwise. Its -3
                // result is handled in onActivityResult through the shared requestCode.
                Intent i = new Intent(this, calcId == 70 ? TimberVolumeActive.class : TallyLogActive.class);
                i.putExtra("fromSummery", true);
                startActivityForResult(i, requestCode);
                break;
            case R.id.llTallyActiveLogOverview:
                markActive();
                Intent recordsOverview = new Intent(this, OverviewTallyActivity.class);
                // Note the lower-case key "calcid" for the calculation id, unlike the "calcId" key
                // read in onCreate.
                recordsOverview.putExtra("tallyId", tallyId);
                recordsOverview.putExtra("calcid", calcId);
                startActivity(recordsOverview);
                break;
            case R.id.tallyActiveLogPrint:
                markActive();
                // Printing uses the tally that WoodsUtils reports as active, not this record's
                // tallyId. It asks for calc 1 for round logs and calc 70 for every other calcId.
                if (calcId == 1)
                    TallyPrinter.showSummaryPrintDialog(RecorderSummaryActivity.this, WoodsUtils.getActiveTallyId(1, app.getDatabase()));
                else
                    TallyPrinter.showDeliveryPrintDialog(RecorderSummaryActivity.this, WoodsUtils.getActiveTallyId(70, app.getDatabase()));
                break;
            case R.id.llTallyActiveLogEmail:
                markActive();
                // rozhodnutie akcie
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                // Email goes ahead only when the licence state is 1 and isCoupon is false. In
                // every other case a toast is shown and nothing is sent.
                boolean emailActivated = WoodsUtils.getLicenceState(sp) == 1;
                boolean hasEmail = sp.getBoolean("isCoupon", false);
                if (!(emailActivated && !hasEmail)) {
                    Toast.makeText(this, R.string.lblHaveFullVer, Toast.LENGTH_LONG).show();
                    break;
                }
                WoodsUtils.showEmailOrLicenceDialog(this, tallyId, calcId);
                break;
            case R.id.llTallyNewBarCodeRecord:

                // Result 1 is returned when the user asks for a new record by barcode.
                setResult(1);
                finish();
                break;
            default:
                break;
        }
    }
}
