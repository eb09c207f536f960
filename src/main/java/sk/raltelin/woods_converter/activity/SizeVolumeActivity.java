/*
 * Computes log volume from entered diameters, length and quantity using the log scale chosen in
 * preferences, and can record the result in the active tally. onResume looks up the active tally
 * id. If an "id" extra was passed, it also loads that tally_record row and shows only the diameter
 * rows the chosen scale uses. It then starts the species load, whose result arrives in
 * onMessageEvent and fills the spinner. calculate parses the inputs, runs the scale's formula in
 * metric or imperial units, multiplies by quantity and splits off a bark share read from the
 * species table. It shows both figures and then inserts or updates a tally_record row. recordId
 * ties these steps together: above zero it means an existing record is being edited, and a
 * successful update sets it back to -1.
 */
package sk.raltelin.woods_converter.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sk.raltelin.woods_converter.App;
import sk.raltelin.woods_converter.EventBus.WoodSpeciesList;
import sk.raltelin.woods_converter.ListItem;
import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.TimberCalculator;
import sk.raltelin.woods_converter.Utils;
import sk.raltelin.woods_converter.WoodsUtils;
import sk.raltelin.woods_converter.adapter.WoodSpeciesAdapter;
import sk.raltelin.woods_converter.task.WoodSpeciesLoadTask;

public class SizeVolumeActivity extends AppCompatActivity {
    /**
     * Id handed to WoodSpeciesLoadTask in onResume; onMessageEvent drops any WoodSpeciesList whose
     * id differs, so only lists carrying this id fill the spinner.
     */
    private int listRequestId = 8834;
    SQLiteDatabase database;
    /**
     * Set to true in onResume when an active tally with calc_id 1 and an action other than 3
     * exists; the shown code only ever sets it to true.
     */
    boolean tallyActive = false;
    /**
     * Pattern is widened in onCreate to two fraction digits, at least one integer digit and a '.'
     * separator, and is then used for metric volumes and for diameters put back into the fields.
     */
    DecimalFormat volumeFormat = new DecimalFormat("#.#");
    /**
     * Unit system used for hints, conversions and display: true means cm, m and m³. It comes from
     * the "metricPref" preference, but the edited record's own flag wins when recordId is above
     * zero.
     */
    private boolean isSi = true;
    // list of species from database
    private ArrayList<ListItem> treeSpeciesList = new ArrayList<ListItem>();

    /**
     * Groups the scales by which diameter fields they read: 1 is small and big end, 2 is small end
     * only, 3 is middle only, 5 is all three and 6 is the single gost2708 field. It is set in
     * onResume and decides which d_* columns calculate stores. It stays -1 until a scale name
     * matches.
     */
    int formulaType = -1;
    /**
     * tallyId is the _id of the active tally found in onResume, or -1 when there is none. recordId
     * is the tally_record being edited, or -1 for a new entry.
     */
    private int tallyId = -1, recordId = -1;
    /**
     * Holds the tally_record row loaded in onResume; its fields keep -1 until a row is read, and
     * the display code only uses values above zero.
     */
    TallyRecord tallyRecord = new TallyRecord();

    EditText edDUVal, edDSVal, edDVVal, edLengthVal, edQTY;
    /**
     * Position restored in onMessageEvent when not editing; only positions above zero are applied,
     * and choosing the preferences item sets it to -1.
     */
    int spinnerSelection = -1;
    /**
     * Scale key read from the "logScale" preference, defaulting to "huber"; calculate may switch
     * it to "huber" for one calculation.
     */
    private String logFormula;
    private Tracker tracker;

    /**
     * Sends a screen view to the tracker and registers for events on each start. Because onStop
     * unregisters, species lists are delivered only between these two calls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        tracker.setScreenName("logSizeVolume");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WoodSpeciesList msg) {
        // Lists requested with another id are ignored here.
        if (msg.id != listRequestId) {
            return;
        }
        // Replaces the species list and builds a fresh adapter from it, so each delivered list
        // fully resets the spinner contents.
        treeSpeciesList = msg.species;
        WoodSpeciesAdapter woodSpeciesAdapter = new WoodSpeciesAdapter(this, R.layout.simple_spinner_item, treeSpeciesList);
        Spinner spinner = (Spinner) findViewById(R.id.spinner);
        spinner.setAdapter(woodSpeciesAdapter);
        // When editing, the spinner is moved to the first entry whose groupId equals the stored
        // idWood. If no entry matches, position stays -1 and the adapter's default selection
        // remains.
        if (recordId>0){
            int position = -1;
            for (int i = 0; i<treeSpeciesList.size(); i++){
                if (treeSpeciesList.get(i).groupId == tallyRecord.idWood){
                    position = i;
                    break;
                }
            }
            if (position!=-1){
                spinner.setSelection(position);
                WoodsUtils.logPair("w201", "Set Selection");
            }
        } else
            if (spinnerSelection > 0) {
                spinner.setSelection(spinnerSelection);
            }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With these settings 0.28274 is shown as "0.28" and 5 as "5", and the decimal separator
        // is '.' whatever the device locale.
        volumeFormat.setMaximumFractionDigits(2);
        volumeFormat.setMinimumIntegerDigits(1);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        volumeFormat.setDecimalFormatSymbols(symbols);
        setContentView(R.layout.size_volume);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent myIntent = getIntent();
        if (myIntent != null) {
            // The "id" extra selects an existing tally_record to edit; without it recordId stays
            // -1 and the screen creates new records.
            recordId = myIntent.getIntExtra("id", -1);
        }
        // Both the database and the tracker come from the App instance; onStart uses the tracker,
        // so it must be set here before the first start.
        App app = ((App) getApplication());
        database = app.getDatabase();
        tracker = app.getTracker();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.size_volume_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        WoodsUtils.logPair("w201", "Active Result " + resultCode);
        // Only request code 1 is handled. RESULT_OK leaves edit mode, and any other result code is
        // stored as recordId, which onResume then treats as a record id when it is above zero.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                recordId = -1;
            } else
                recordId = resultCode;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Handles the up button, the history item, which starts whatever intent
        // WoodsUtils.getStartIntent returns, and the preferences item.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.history:
                intent = WoodsUtils.getStartIntent(this,((App) getApplication()));
                startActivity(intent);
                return true;
            case R.id.pref:
                intent = new Intent(this, PrefActivity.class);
                startActivity(intent);
                spinnerSelection = -1; // for don't set spinner position on resume on preference changed
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rebuilds the whole form on every resume because preferences, the active tally or the edited
     * record may have changed meanwhile. It reads the database first, then sets the radio buttons,
     * hints and visible rows for the scale. It then starts the species load and finally fills the
     * fields from the edited record.
     */
    @Override
    protected void onResume() {
        super.onResume();
        WoodsUtils.logPair("w201", "On Resume Start");
        if (database != null) {
            // Only a tally with calc_id 1 and isActive 1 is used. If none is found (e.g. it was
            // closed meanwhile), tallyId is -1 and nothing is saved.
            tallyId = -1;
            // Takes the first matching row only; if several tallies match, the cursor's first row
            // decides.
            Cursor myCursor = database.rawQuery("select _id from tally where calc_id=1 and isActive=1", new String[]{});
            if (myCursor.moveToFirst()) {
                tallyId = myCursor.getInt(myCursor.getColumnIndex("_id"));
            }
            myCursor.close();
            // Copies the edited row into tallyRecord; if the id has no row, tallyRecord keeps its
            // previous values.
            if(recordId>0){
                myCursor = database.rawQuery("select * from tally_record where _id=?", new String[]{""+recordId});
                if (myCursor!=null && myCursor.moveToFirst()){
                    tallyRecord.id = recordId;
                    tallyRecord.resultBark = myCursor.getFloat(myCursor.getColumnIndex("result_bark"));
                    tallyRecord.result = myCursor.getFloat(myCursor.getColumnIndex("result"));
                    tallyRecord.length = myCursor.getFloat(myCursor.getColumnIndex("length"));
                    tallyRecord.qty = myCursor.getInt(myCursor.getColumnIndex("qty"));
                    // Diameters are read as float and cast to int, so a stored 30.5 is loaded and
                    // later shown as 30.
                    tallyRecord.dSmall = (int) myCursor.getFloat(myCursor.getColumnIndex("d_small"));
                    tallyRecord.dMid = (int) myCursor.getFloat(myCursor.getColumnIndex("d_mid"));
                    tallyRecord.dBig = (int) myCursor.getFloat(myCursor.getColumnIndex("d_big"));
                    tallyRecord.idWood = myCursor.getInt(myCursor.getColumnIndex("i_id_wood"));
                    tallyRecord.isSi = myCursor.getInt(myCursor.getColumnIndex("isSi"))>0;
                }
                if (myCursor!=null) myCursor.close();
            }
            // Flags that an active tally exists whose action is not 3, then asks the menu to be
            // rebuilt.
            myCursor = database.rawQuery("select * from tally where calc_id=1 and isActive=1 and action<>3", new String[]{});
            if (myCursor != null && myCursor.moveToFirst()) {
                tallyActive = true;
            }
            if (myCursor != null && !myCursor.isClosed())
                myCursor.close();
            supportInvalidateOptionsMenu();
        }
        treeSpeciesList.clear();

        // The submit button reads as update while editing and as calculate otherwise.
        if (recordId>0){
            ((Button)findViewById(R.id.btnSubmit)).setText(R.string.btnUpdate);
            // A stored species id above zero means the record was taken with bark, so the
            // with-bark button is checked; a record stored bark-free has idWood -1.
            if (tallyRecord.idWood>0){
                ((RadioButton)findViewById(R.id.rbBarkFree)).setChecked(false);
                ((RadioButton)findViewById(R.id.rbWithBark)).setChecked(true);
            } else {
                ((RadioButton)findViewById(R.id.rbBarkFree)).setChecked(true);
                ((RadioButton)findViewById(R.id.rbWithBark)).setChecked(false);
            }
        } else
            ((Button)findViewById(R.id.btnSubmit)).setText(R.string.btnCalc);

        // The species spinner and the bark result are only needed for with-bark calculations, so
        // they follow the radio state; onClick keeps them in step later.
        if(((RadioButton)findViewById(R.id.rbBarkFree)).isChecked()){
            ((Spinner)findViewById(R.id.spinner)).setVisibility(View.GONE);
            ((EditText)findViewById(R.id.edResultBark)).setVisibility(View.GONE);
        } else {
            ((Spinner)findViewById(R.id.spinner)).setVisibility(View.VISIBLE);
            ((EditText)findViewById(R.id.edResultBark)).setVisibility(View.VISIBLE);
        }
        // load preferences
        SharedPreferences mySharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        // The metric preference is stored as the string "true" or something else, not as a
        // boolean.
        String sMetric = mySharedPreferences.getString("metricPref", "true");
        logFormula = mySharedPreferences.getString("logScale", "huber");
        edDUVal = ((EditText) findViewById(R.id.edDU));
        edDSVal = ((EditText) findViewById(R.id.edDS));
        edDVVal = ((EditText) findViewById(R.id.edDV));
        edLengthVal = ((EditText) findViewById(R.id.edLength));
        edQTY = ((EditText) findViewById(R.id.edQTY));
        // Hints are wrapped in nested small tags so Html.fromHtml renders them in reduced size.
        edQTY.setHint(Html.fromHtml("<small><small>"+ getString(R.string.lblQTYSi)+"</small></small>"));
        TableRow trDU = (TableRow) findViewById(R.id.trDU);
        TableRow trDS = (TableRow) findViewById(R.id.trDS);
        TableRow trDV = (TableRow) findViewById(R.id.trDV);

        isSi = sMetric.equals("true");
        // A record keeps the unit system it was taken in, so editing it shows and recalculates in
        // those units whatever the current preference is.
        if (recordId>0) isSi = tallyRecord.isSi; //metric or imperial system from tally?
        ((EditText) findViewById(R.id.edResult)).setHint(Html.fromHtml("<small><small><small>" + getString(isSi ? R.string.lblVolumeSi : R.string.lblVolumeIm)+"</small></small></small>"));
        ((EditText)findViewById(R.id.edResultBark)).setHint(Html.fromHtml("<small><small><small>"+getString(R.string.bark)+": "+(getString(isSi ? R.string.lblVolumeSi : R.string.lblVolumeIm))+"</small></small></small>"));
        edLengthVal.setHint(Html.fromHtml("<small><small>"+ getString(isSi ? R.string.lblLengthSi : R.string.lblLengthFt)+"</small></small>"));
        // Each branch shows the diameter rows its scale reads, hides the rest and focuses the
        // first visible field. A scale name matching no branch leaves formulaType and the row
        // visibility unchanged.
        if (logFormula.equals("huber") || logFormula.equals("hoppus")|| logFormula.equals("midgirth")|| logFormula.equals("stn")) {
            formulaType = 3;
            edDSVal.setHint(isSi ? getString(R.string.cm) : getString(R.string.inch));
            trDS.setVisibility(View.VISIBLE);
            edDSVal.requestFocus();
            trDU.setVisibility(View.GONE);
            trDV.setVisibility(View.GONE);
        } else if (logFormula.equals("smalian")||logFormula.equals("alberta")||logFormula.equals("brereton")||logFormula.equals("ontario-cubic")||logFormula.equals("bc-firmwood")) {
            // Small-end and big-end scales: the upper and lower rows are shown and the middle row
            // is hidden.
            formulaType = 1;
            edDUVal.setHint(isSi ? getString(R.string.cm) : getString(R.string.inch));
            trDU.setVisibility(View.VISIBLE);
            edDVVal.setHint(isSi ? getString(R.string.cm) : getString(R.string.inch));
            trDV.setVisibility(View.VISIBLE);
            trDS.setVisibility(View.GONE);
            edDUVal.requestFocus();
        } else if (logFormula.equals("newton")) {
            // newton is the only scale that uses all three diameters.
            formulaType = 5;
            edDUVal.setHint(isSi ? getString(R.string.cm) : getString(R.string.inch));
            trDU.setVisibility(View.VISIBLE);
            edDSVal.setHint(isSi ? getString(R.string.cm) : getString(R.string.inch));
            trDS.setVisibility(View.VISIBLE);
            edDVVal.setHint(isSi ? getString(R.string.cm) : getString(R.string.inch));
            trDV.setVisibility(View.VISIBLE);
            edDUVal.requestFocus();
        } else if (logFormula.equals("scribner") || logFormula.equals("doyle")
                || logFormula.equals("international") || logFormula.equals("vermont")
                || logFormula.equals("universal") || logFormula.equals("ontario")
                || logFormula.equals("roy") || logFormula.equals("jas")
                || logFormula.equals("sweden") || logFormula.equals("guo-biao")) {
            // Board-foot and single-diameter scales read only the small-end field.
            formulaType = 2;
            edDUVal.setHint(isSi ? getString(R.string.cm) : getString(R.string.inch));
            trDU.setVisibility(View.VISIBLE);
            trDS.setVisibility(View.GONE);
            trDV.setVisibility(View.GONE);
            edDUVal.requestFocus();
        } else if (logFormula.equals("gost2708")){
            // gost2708 also reads the small-end field, but calculate keeps its value in d2.
            formulaType = 6;
            edDUVal.setHint(isSi ? getString(R.string.cm) : getString(R.string.inch));
            trDU.setVisibility(View.VISIBLE);
            trDV.setVisibility(View.GONE);
            trDS.setVisibility(View.GONE);
            edDUVal.requestFocus();
        }
        // The task gets listRequestId so that onMessageEvent can recognise its result.
        new WoodSpeciesLoadTask((App) getApplication(), null, listRequestId).execute();
        // Only positive stored values are put back, so -1 placeholders leave fields empty. For
        // example, a huber record with d_mid 30 fills only the middle field.
        if (recordId>0){
            if (tallyRecord.resultBark>0) ((TextView)findViewById(R.id.edResultBark)).setText(""+volumeFormat.format(tallyRecord.resultBark)+" "+(getString(isSi?R.string.m3:R.string.feet3)));
            if (tallyRecord.result > 0) ((TextView) findViewById(R.id.edResult)).setText("" + volumeFormat.format(tallyRecord.result) + " " + (getString(isSi ? R.string.m3 : R.string.feet3)));
            if (tallyRecord.qty>0) edQTY.setText(""+tallyRecord.qty);
            if (tallyRecord.dBig >0) edDVVal.setText(volumeFormat.format(tallyRecord.dBig)+"");
            if (tallyRecord.dMid >0) edDSVal.setText(volumeFormat.format(tallyRecord.dMid)+"");
            if (tallyRecord.dSmall >0) edDUVal.setText(volumeFormat.format(tallyRecord.dSmall)+"");
            // Length is shown with plain float-to-string conversion, so 4 appears as "4.0".
            if (tallyRecord.length >0) edLengthVal.setText(""+tallyRecord.length);
        }
        WoodsUtils.logPair("w201", "On Resume End");
    }

    /**
     * Saves the spinner position so it can be reapplied after the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("spinner", ((Spinner)findViewById(R.id.spinner)).getSelectedItemPosition());
        WoodsUtils.logPair("w201", "on save");
    }

    /**
     * Reapplies the saved spinner position; the species list is loaded again afterwards by
     * onResume.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ((Spinner)findViewById(R.id.spinner)).setSelection(savedInstanceState.getInt("spinner"));
        WoodsUtils.logPair("w201", "on restore");
    }

    /**
     * Dispatches by view id: submit runs calculate, and the two bark radio buttons show or hide
     * the species spinner and the bark result.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSubmit:
                calculate();
                break;
            case R.id.rbBarkFree:
                ((Spinner)findViewById(R.id.spinner)).setVisibility(View.GONE);
                ((EditText)findViewById(R.id.edResultBark)).setVisibility(View.GONE);
                break;
            case R.id.rbWithBark:
                ((Spinner)findViewById(R.id.spinner)).setVisibility(View.VISIBLE);
                ((EditText)findViewById(R.id.edResultBark)).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Runs one calculation. It reads the scale again, parses length and quantity, and when bark is
     * included it fetches the species bark percentage. It then evaluates one log with the scale's
     * formula and multiplies by quantity. Next it splits the bark share, displays the figures,
     * plays sound and vibration, and writes the record when an active tally exists. Any unparsable
     * number aborts everything through the NumberFormatException catch at the end, before anything
     * is shown or saved.
     */
    private void calculate() {
        ListItem selectedWoodSpecies = new ListItem();
        // A stn fallback below switches logFormula to huber for one log; each calculation starts
        // again from the chosen scale.
        logFormula = PreferenceManager.getDefaultSharedPreferences(this).getString("logScale", "huber");
        try {
            // An empty or non-numeric length or quantity throws here and reaches the toast at the
            // end of the method.
            double length = Double.parseDouble(edLengthVal.getText().toString()); // log length as entered
            // Quantity must be an integer; "2.5" throws NumberFormatException.
            int qty = Integer.parseInt(edQTY.getText().toString());
            boolean isBarkFree = ((RadioButton)findViewById(R.id.rbBarkFree)).isChecked();
            double result = 0; // volume of a single log
            double barkPercent = 0;
            // diameters as entered: small end, middle, big end; -999 when the formula does not use them
            double d0 = -999, d1 = -999, d2 = -999;
            // Bark is only looked up with bark included; bark-free runs keep barkPercent at 0 and
            // leave the placeholder ListItem as the species.
            if (!isBarkFree) {
                selectedWoodSpecies = (ListItem) ((Spinner) findViewById(R.id.spinner)).getSelectedItem();
                // Entries with groupId -1 or -2 are rejected with a toast before any formula runs.
                if (selectedWoodSpecies.groupId == -1 || selectedWoodSpecies.groupId==-2) {
                    Toast.makeText(this, getString(R.string.errSelectSpecies), Toast.LENGTH_LONG).show();
                    return;
                }
                // The bark percentage comes from the separate database returned by
                // getWoodsDatabase.
                if(((App)getApplication()).getWoodsDatabase()==null){
                    // Without the species database the bark percentage cannot be read, so the
                    // screen shows an error, logs it and closes.
                    Toast.makeText(this, R.string.errSQL, Toast.LENGTH_LONG).show();
                    com.crashlytics.android.Crashlytics.log("Crypt DB can't open");
                    finish();
                    return;

                }
                // The value is read as a string and parsed, so a non-numeric entry becomes 0
                // through the catch below. A species with no row also leaves barkPercent at 0.
                Cursor myCursor = ((App)getApplication()).getWoodsDatabase().rawQuery("select t_bark_log_wood_volume from com_woods where i_id_wood =" + (selectedWoodSpecies.groupId), new String[]{});
                if (myCursor!= null) {
                    if (myCursor.moveToFirst()) {
                        try {
                            barkPercent = Float.parseFloat(myCursor.getString(myCursor.getColumnIndex("t_bark_log_wood_volume")));
                        } catch (NumberFormatException nfe) {
                            barkPercent = 0;
                        }
                    }
                    myCursor.close();
                }
            }
            // Each branch parses only the diameter fields its scale needs, converts units to what
            // its formula expects and converts the single-log result back. Example huber: d1 30
            // cm, length 4 m gives 900 × 7.853981633974483e-05 × 4 ≈ 0.2827 m³.
            if (logFormula.equals("huber")){
                d1 = Float.parseFloat(edDSVal.getText().toString());
                double dia = isSi ? d1 : TimberCalculator.inchToCm(d1);
                double len = isSi ? length : TimberCalculator.ftToM(length);
                result = Math.pow(dia, 2) * 7.853981633974483e-05 * len;
                result = isSi ? result : TimberCalculator.toFbm(result);
            } else if (logFormula.equals("doyle")) {
                d0 = Float.parseFloat(edDUVal.getText().toString());
                double dia = isSi ? TimberCalculator.cmToInch(d0) : d0;
                double len = isSi ? TimberCalculator.mToFt(length) : length;
                double boardFeet;
                boardFeet = (float) (Math.pow(dia - 4, 2) * len / 16);
                result = isSi ? TimberCalculator.fromFbm(boardFeet) : boardFeet;
            } else if (logFormula.equals("scribner")) {
                d0 = Float.parseFloat(edDUVal.getText().toString());
                double dia = isSi ? TimberCalculator.cmToInch(d0) : d0;
                double len = isSi ? TimberCalculator.mToFt(length) : length;
                result = TimberCalculator.taperFactor(len, dia);
                result = isSi ? TimberCalculator.fromFbm(result) : result;
            } else if (logFormula.equals("international")) {
                d0 = Float.parseFloat(edDUVal.getText().toString());
                double dia = isSi ? TimberCalculator.cmToInch(d0) : d0;
                double len = isSi ? TimberCalculator.mToFt(length) : length;
                double boardFeet;
                boardFeet =(float)(
                                0.04976191 * len * Math.pow(dia, 2) +
                                0.006220239 * len * len * dia -
                                0.1854762 * len * dia +
                                Math.pow(len, 3) * 0.0002591767 -
                                Math.pow(len, 2) * 0.01159266 +
                                len * 0.04222222);
                result = isSi ? TimberCalculator.fromFbm(boardFeet) : boardFeet;
            } else if (logFormula.equals("vermont")) {
                d0 = Float.parseFloat(edDUVal.getText().toString());
                double dia = isSi ? TimberCalculator.cmToInch(d0) : d0;
                double len = isSi ? TimberCalculator.mToFt(length) : length;
                result = (float) (Math.pow(dia, 2) * len / 287.0 * 12);
                result = isSi ? TimberCalculator.fromFbm(result) : result;
            } else if (logFormula.equals("universal")) {
                d0 = Float.parseFloat(edDUVal.getText().toString());
                double dia = isSi ? TimberCalculator.cmToInch(d0) : d0;
                double len = isSi ? TimberCalculator.mToFt(length) : length;
                result = (float) ((Math.pow(dia, 2) * 0.62832 - dia * 2) * len / 12);
                result = isSi ? TimberCalculator.fromFbm(result) : result;
            } else if (logFormula.equals("ontario")) {
                d0 = Float.parseFloat(edDUVal.getText().toString());
                double dia = isSi ? TimberCalculator.cmToInch(d0) : d0;
                double len = isSi ? TimberCalculator.mToFt(length) : length;
                double boardFeet;
                boardFeet = (float) ((0.55 * dia * dia - dia * 1.2) * len / 12);
                result = isSi ? TimberCalculator.fromFbm(boardFeet) : boardFeet;
            } else if (logFormula.equals("roy")) {
                d0 = Float.parseFloat(edDUVal.getText().toString());
                double dia = isSi ? TimberCalculator.cmToInch(d0) : d0;
                double len = isSi ? TimberCalculator.mToFt(length) : length;
                result = (float) (Math.pow(dia-1, 2)*len/20);
                result = isSi?TimberCalculator.fromFbm(result):result;
            } else if (logFormula.equals("hoppus")) {
                double cubicMetres;
                d1 = Float.parseFloat(edDSVal.getText().toString());
                double dia = isSi ? d1 : TimberCalculator.inchToCm(d1);
                double len = isSi ? length : TimberCalculator.ftToM(length);
                cubicMetres=Math.pow(dia * Math.PI / 4, 2) * len / 10000;
                result = isSi ? cubicMetres : TimberCalculator.toFbm(cubicMetres);
            } else if (logFormula.equals("smalian")) {
                d0 = Float.parseFloat(edDUVal.getText().toString());
                d2 = Float.parseFloat(edDVVal.getText().toString());
                double top = isSi ? TimberCalculator.cmToInch(d0) : d0;
                double bottom = isSi ? TimberCalculator.cmToInch(d2) : d2;
                double len = isSi ? TimberCalculator.mToFt(length) : length;
                result = (Math.pow(top, 2) + Math.pow(bottom, 2)) * 0.0027270450 * len * 12;
                result = isSi ? TimberCalculator.fromFbm(result) : result;
            } else if (logFormula.equals("newton")) {
                d0 = Float.parseFloat(edDUVal.getText().toString());
                d2 = Float.parseFloat(edDVVal.getText().toString());
                d1 = Float.parseFloat(edDSVal.getText().toString());
                double top = isSi ? TimberCalculator.cmToInch(d0) : d0;
                double mid = isSi ? TimberCalculator.cmToInch(d1) : d1;
                double bottom = isSi ? TimberCalculator.cmToInch(d2) : d2;
                double len = isSi ? TimberCalculator.mToFt(length) : length;
                result = (Math.pow(top, 2) + Math.pow(mid, 2) * 4 + Math.pow(bottom, 2)) * 0.0109083 * len;
                result = isSi ? TimberCalculator.fromFbm(result) : result;
            } else if (logFormula.equals("alberta")) {
                d0 = Float.parseFloat(edDUVal.getText().toString());
                d2 = Float.parseFloat(edDVVal.getText().toString());
                double top = isSi ? d0 : TimberCalculator.inchToCm(d0);
                double bottom = isSi ? d2 : TimberCalculator.inchToCm(d2);
                double len = isSi ? length : TimberCalculator.ftToM(length);
                result = (Math.pow(top, 2) + Math.pow(bottom, 2)) * len * 3.927e-05;
                result = isSi ? result : TimberCalculator.toFbm(result);
            } else if (logFormula.equals("bc-firmwood")) {

                // Halves each end diameter before squaring; for 30 and 36 cm and 4 m this gives
                // (225 + 324) × 4 × 0.00015708 ≈ 0.3449 m³, the same as the alberta example.
                d0 = Float.parseFloat(edDUVal.getText().toString());
                d2 = Float.parseFloat(edDVVal.getText().toString());
                double top = isSi ? d0 : TimberCalculator.inchToCm(d0);
                double bottom = isSi ? d2 : TimberCalculator.inchToCm(d2);
                double len = isSi ? length : TimberCalculator.ftToM(length);
                result = (Math.pow(top / 2, 2) + Math.pow(bottom / 2, 2)) * len * 0.00015708;
                result = isSi ? result : TimberCalculator.toFbm(result);
            } else if (logFormula.equals("jas")){
                d0 = Float.parseFloat(edDUVal.getText().toString());
                double dia = isSi ? d0 : TimberCalculator.inchToCm(d0);
                double len = isSi ? length : TimberCalculator.ftToM(length);
                double squared;
                // Below 6 m the plain diameter is used. Example: 30 cm and 5 m gives 900 × 5 /
                // 10000 = 0.45 m³.
                if (len < 6) {
                    squared = Math.pow(dia, 2) * len;
                } else {
                    // logs of 6 m and more get a diameter allowance depending on length
                    double allowance = ((int) len - 4) / 2.0f;
                    // The length is truncated to whole metres for the allowance. Example: 30 cm
                    // and 8.3 m gives (8 − 4) / 2 = 2, so 32² × 8.3 / 10000 ≈ 0.8499 m³.
                    squared = Math.pow(dia + allowance, 2) * len;
                }
                // The cast to float drops precision before the optional board-foot conversion.
                result = (float) (squared / 10000);
                result = isSi ? result : TimberCalculator.toFbm(result);
            } else if (logFormula.equals("brereton")) {
                d2 = Float.parseFloat(edDVVal.getText().toString());
                d0 = Float.parseFloat(edDUVal.getText().toString());
                double top = isSi ? d0 : TimberCalculator.inchToCm(d0);
                double bottom = isSi ? d2 : TimberCalculator.inchToCm(d2);
                double len = isSi ? length : TimberCalculator.ftToM(length);
                // A bark-inclusive species is not needed by this formula; only barkPercent depends
                // on it.
                result = Math.pow((top + bottom) / 2, 2) * 0.7853981 * len / 10000;
                result = isSi ? result : TimberCalculator.toFbm(result);
            } else if (logFormula.equals("midgirth")) {
                d1 = Float.parseFloat(edDSVal.getText().toString());
                double dia = isSi ? d1 : TimberCalculator.inchToCm(d1);
                double len = isSi ? length : TimberCalculator.ftToM(length);
                result = (float) (Math.pow(dia, 2) * len * 7.854e-05);
                result = isSi ? result : TimberCalculator.toFbm(result);
            } else if (logFormula.equals("sweden")) {
                d0 = Float.parseFloat(edDUVal.getText().toString());
                double dia = isSi ? d0 : TimberCalculator.inchToCm(d0);
                double len = isSi ? length : TimberCalculator.ftToM(length);
                result = Math.pow(dia + 0.5, 2) * (len + 0.05) * 7.854e-05;
                result = isSi ? result : TimberCalculator.toFbm(result);
            } else if (logFormula.equals("guo-biao")) {
                d0 = Float.parseFloat(edDUVal.getText().toString());
                double dia = isSi ? d0 : TimberCalculator.inchToCm(d0);
                double len = isSi ? length : TimberCalculator.ftToM(length);

                // Example: 13.7 cm floors to 13, which is odd and becomes 14; 12.9 floors to 12
                // and stays.
                double evenDia = Math.floor(dia);
                double result2;

                // odd diameters are rounded up to the next even one
                if ((evenDia % 2) == 1)
                    evenDia = evenDia + 1;

                // Example: 12 cm at 3 m takes the first branch, 14 cm at 4 m the second, and 16 cm
                // at 12 m or 13 cm at 11 m falls to the general formula.
                if (evenDia >= 4 && evenDia <= 12 && len < 10.2) {

                    // 4-12 cm, length under 10.2 m
                    result2 = 0.7853981 * len * Math.pow(evenDia + len * 0.45 + 0.2, 2) / 10000;

                } else if (evenDia >= 14 && (len >= 2 && len <= 10)) {

                    // 14 cm and more, length 2-10 m
                    result2 = 0.7853981 * len * Math.pow(evenDia + 0.5 * len + Math.pow(len, 2) * 0.005 + 0.000125 * len * Math.pow(14 - len, 2) * (evenDia - 10), 2) / 10000;

                } else {

                    // general formula
                    result2 = 0.8 * len * Math.pow(evenDia + len * 0.5, 2) / 10000;
                }

                // Only the chosen branch's value is converted, and only for imperial units.
                result = isSi ? result2 : TimberCalculator.toFbm(result2);

            } else if (logFormula.equals("ontario-cubic")) {

                // Reads both ends and uses their mean rounded to the nearest multiple of 4 cm.
                d0 = Float.parseFloat(edDUVal.getText().toString());
                d2 = Float.parseFloat(edDVVal.getText().toString());
                double top = isSi ? d0 : TimberCalculator.inchToCm(d0);
                double bottom = isSi ? d2 : TimberCalculator.inchToCm(d2);
                double len = isSi ? length : TimberCalculator.ftToM(length);

                // average diameter rounded to a multiple of 4
                result = Math.pow(Math.round((top + bottom) / 2. / 4.) * 4L, 2) * len * 7.854e-05;
                result = isSi ? result : TimberCalculator.toFbm(result);

            } else if (logFormula.equals("gost2708")){
                d2 = Float.parseFloat(edDUVal.getText().toString());
                double dia = isSi ? d2 : TimberCalculator.inchToCm(d2);
                double len = isSi ? length : TimberCalculator.ftToM(length);
                Cursor myCursor;
                // Parameters are strings built from the diameter rounded to a whole number and the
                // length as a double, for example "30" and "4.0".
                myCursor = ((App) getApplication()).getDatabase().rawQuery("select result from gost where diam=? and length=?", new String[]{""+Math.round(dia), ""+len});
                if (myCursor.moveToFirst()){
                    result = myCursor.getDouble(myCursor.getColumnIndex("result"));
                } else {
                    // approximation when the table has no matching row
                    result = (Math.pow(dia, 2) * 0.000370027 - dia * 0.000229861 + 0.00309778)
                            * (Math.pow(len, 2) * 0.00173626 + len * 0.0746176 + 0.00605275) / 0.33;
                }
                // The cursor is closed on both paths before the unit conversion.
                WoodsUtils.closeCursor(myCursor);
                result = isSi ? result : TimberCalculator.toFbm(result);
            } else if (logFormula.equals("stn")) {
                d1 = Float.parseFloat(edDSVal.getText().toString());
                // STN applies only with a species selected, length under 31 m and diameter strictly
                // between 9 and 150 cm. Imperial inches and feet are converted to cm and m first.
                double stnDia = isSi ? d1 : TimberCalculator.inchToCm(d1);
                double stnLen = isSi ? length : TimberCalculator.ftToM(length);
                // Outside the STN range, or when bark-free, the else branch computes huber
                // instead.
                if(!isBarkFree && stnLen < 31 && stnDia < 150 && stnDia > 9) {
                    // Coefficient maps are keyed by the species groupId as a string.
                    HashMap coeffA = TimberCalculator.coefficientsA();
                    HashMap coeffB = TimberCalculator.coefficientsB();
                    HashMap coeffC = TimberCalculator.coefficientsC();
                    // A tabulated value is tried first; a result of exactly 0 triggers the
                    // coefficient formula or, lacking coefficients for the species, huber.
                    result = TimberCalculator.lookupRawValue(this, selectedWoodSpecies.groupId, stnLen, stnDia);
                    result = isSi ? result : TimberCalculator.toFbm(result);
                    if (result==0) {
                        WoodsUtils.logPair("w201", "p0: " + coeffA.get("" + selectedWoodSpecies.groupId));
                        WoodsUtils.logPair("w201", "p0: " + coeffB.get("" + selectedWoodSpecies.groupId));
                        WoodsUtils.logPair("w201", "p0: " + coeffC.get("" + selectedWoodSpecies.groupId));
                        // Only the A map is checked for the key; B and C are then read for the
                        // same key and unboxed as Double.
                        if (coeffA.containsKey("" + selectedWoodSpecies.groupId)) {
                            // diameter deduction from the species coefficients
                            double deduction = (Double) coeffA.get("" + selectedWoodSpecies.groupId) + (Double) coeffB.get("" + selectedWoodSpecies.groupId) * Math.pow(stnDia, (Double) coeffC.get("" + selectedWoodSpecies.groupId));
                            // Reduces the diameter by a + b × d^c from the species coefficients,
                            // then uses the reduced diameter's circular area times length.
                            result = Math.pow(stnDia - deduction, 2) * 0.7853981633974483 * stnLen * 0.0001;
                            result = isSi ? result : TimberCalculator.toFbm(result);
                        } else {
                            // fall back to huber
                            double dia = isSi ? d1 : TimberCalculator.inchToCm(d1);
                            double len = isSi ? length : TimberCalculator.ftToM(length);
                            result = Math.pow(dia, 2) * 7.853981633974483e-05 * len;
                            result = isSi ? result : TimberCalculator.toFbm(result);
                            // Changing logFormula here also switches the bark split below and the
                            // stored "method" to huber for this calculation; the next one reads
                            // the preference again.
                            logFormula = "huber";
                        }
                    }
                } else {
                    // fall back to huber
                    double dia = isSi ? d1 : TimberCalculator.inchToCm(d1);
                    double len = isSi ? length : TimberCalculator.ftToM(length);
                    result = Math.pow(dia, 2) * 7.853981633974483e-05 * len;
                    result = isSi ? result : TimberCalculator.toFbm(result);
                    logFormula = "huber";
                }
            }
            // Every branch computes one log, so the volume is scaled here. Example: 0.2827 m³ ×
            // qty 2 ≈ 0.5655 m³.
            result *= qty;
            double resultBarkD;
            double resultObsah;
            // STN keeps the whole volume as its main result and reports the bark share beside it;
            // the other scales subtract the bark share from the main result. Example: 0.5 m³ and
            // 12 percent give 0.06 bark, with 0.5 shown for stn and 0.44 for the others.
            if (logFormula.equals("stn")) {
                resultBarkD = result - (result - barkPercent * result / 100);
                resultObsah = result;
            } else {
                resultObsah = result - barkPercent * result / 100;
                resultBarkD = result - resultObsah;
            }
            // Imperial results are shown as whole board feet, so 211.3 appears as "211"; metric
            // results use volumeFormat.
            DecimalFormat dFormat = new DecimalFormat("#");
            dFormat.setMaximumFractionDigits(0);
            dFormat.setMinimumIntegerDigits(1);
            ((TextView) findViewById(R.id.edResult)).setText("" + (isSi ? volumeFormat.format(resultObsah) : dFormat.format(resultObsah)) + " " + (getString(isSi ? R.string.m3 : R.string.boardFoot)));
            // The bark field is only filled when bark is included.
            if (!isBarkFree)
                ((TextView) findViewById(R.id.edResultBark)).setText("" + (isSi ? volumeFormat.format(resultBarkD) : dFormat.format(resultBarkD)) + " " + (getString(isSi ? R.string.m3 : R.string.boardFoot)));
            // Get instance of Vibrator from current Context
            try {
                // Sound plays only when App has a loaded soundId. Any exception from the sound or
                // vibration is logged and swallowed so the record is still saved.
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (((App) getApplication()).soundId !=-1)((App)getApplication()).soundPool.play(((App)getApplication()).soundId,1,1,0,0,1);
                if (v != null)
                    v.vibrate(400); // vibration for 400 millisecond
            } catch (Exception e) {
                WoodsUtils.logPair("w201", "vibration error");
            }
            // Results are only recorded when onResume found an active tally.
            if (tallyId != -1) {
                ContentValues cv = new ContentValues();

                if (database != null) {
                    // Bark-free records store -1 for both species and bark result; onResume relies
                    // on idWood above zero to check the with-bark button when editing.
                    if (!isBarkFree) {
                        cv.put("i_id_wood", selectedWoodSpecies.groupId);
                        cv.put("result_bark", Utils.roundTo(2,resultBarkD));
                    } else {
                        cv.put("i_id_wood", -1);
                        cv.put("result_bark", -1);
                    }
                    // The unit system is stored per record so editing later uses the same units.
                    cv.put("isSi", isSi);
                    cv.put("withBark", !isBarkFree);

                    // The readable timestamp uses a day-month-year pattern, and mtime below holds
                    // epoch milliseconds.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                    cv.put("dt", sdf.format(Calendar.getInstance().getTime()));
                    cv.put("length", length);
                    cv.put("qty", qty);
                    cv.put("result", Utils.roundTo(2,resultObsah));
                    // Diameters the formula does not use are stored as -1. Case 6 stores the
                    // single gost2708 diameter, kept in d2 and entered in the small-end field, as
                    // d_small, where the recorder and TimberCalculator read it.
                    switch (formulaType) {
                        // A formulaType of -1, left when no scale matched in onResume, stores no
                        // diameter columns at all.
                        case 1:
                            cv.put("d_big", d2);
                            cv.put("d_small", d0);
                            cv.put("d_mid", -1);
                            break;
                        case 2:
                            cv.put("d_big", -1);
                            cv.put("d_small", d0);
                            cv.put("d_mid", -1);
                            break;
                        case 3:
                            cv.put("d_big", -1);
                            cv.put("d_small", -1);
                            cv.put("d_mid", d1);
                            break;
                        case 5:
                            cv.put("d_big", d2);
                            cv.put("d_small", d0);
                            cv.put("d_mid", d1);
                            break;
                        case 6:
                            cv.put("d_big", -1);
                            cv.put("d_small", d2);

                            cv.put("d_mid", -1);
                            break;
                    }
                    // Links the record to the tally found in onResume.
                    cv.put("tally_id", tallyId);
                    cv.put("mtime", System.currentTimeMillis());
                    cv.put("method",logFormula);
                    // Action 1 marks an inserted record and action 2 an updated one.
                    if (recordId==-1) {
                        cv.put("action", 1);
                        database.insert("tally_record", null, cv);
                    }else {
                        cv.put("action", 2);
                        database.update("tally_record", cv, "_id=?", new String[]{""+recordId});
                        // After an update the screen returns to new-entry mode, so the next submit
                        // inserts a fresh record.
                        recordId = -1;
                        ((Button)findViewById(R.id.btnSubmit)).setText(R.string.btnCalc);
                    }
                } else
                    Toast.makeText(this, R.string.errSQL, Toast.LENGTH_LONG).show();

            }
        } catch (NumberFormatException e) {
            // Raised by any empty or non-numeric length, quantity or diameter field that the
            // current scale reads.
            Toast.makeText(this, R.string.errWrongNumberFormat, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copy of one tally_record row filled in onResume; -1 and true are the values before any row
     * is loaded, and onResume only displays fields above zero.
     */
    private class TallyRecord {
        public int id = -1, idWood = -1;
        public float length = -1, resultBark=-1, result = -1, dSmall = -1, dMid = -1, dBig=-1;
        public int qty = -1;
        public boolean isSi = true;
    }

}
