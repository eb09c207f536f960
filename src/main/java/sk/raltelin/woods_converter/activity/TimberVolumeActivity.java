/*
 * Computes timber volume from width, thickness, length and piece count, and shows it in cubic
 * metres or board feet as the metricPref preference selects. It can also record each calculation
 * into an active volume tally. onCreate takes the database and analytics tracker from the App and
 * an optional row id from the launching intent. onResume runs each time the screen returns: it
 * reapplies the unit hints, looks up the active tally and, when a row id is set, loads that
 * tv_tally row into the fields. calculateVolume computes and shows the result, and only when
 * onResume found an active tally does it insert a new row or update the loaded one.
 */
package sk.raltelin.woods_converter.activity;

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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import sk.raltelin.woods_converter.App;
import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.Utils;
import sk.raltelin.woods_converter.WoodsUtils;

public class TimberVolumeActivity extends AppCompatActivity {


    /**
     * Shared application database. When it is null, onResume skips the tally and record lookups,
     * so tallyId stays -1 and calculateVolume saves nothing.
     */
    private SQLiteDatabase database;
    private Tracker tracker;
    /**
     * Set from the metricPref string in every onResume. It picks the unit hints, the conversion in
     * calculateVolume and the isSi value written to the row.
     */
    private boolean isMetric = true;


    /**
     * Start activity for monitoring
     */
    @Override
    protected void onStart() {
        super.onStart();
        // tracker is assigned in onCreate, which the framework always runs before onStart.
        tracker.setScreenName("TimberVolume");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Row loaded by onResume for editing; it stays null until a row with recordId is found.
     */
    private VolumeRecord record;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timber_volume);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tracker = ((App) getApplication()).getTracker();
        database = ((App) getApplication()).getDatabase();

        Intent intent = getIntent();
        // The id extra selects a tv_tally row to edit. Without it recordId stays -1 and the screen
        // starts in new-entry mode.
        if (intent != null)
            recordId = intent.getIntExtra("id", -1);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.timber_size_volume_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.history:
                startActivity(WoodsUtils.getStartIntent(this, ((App) getApplication())));

                return true;
            case R.id.pref:
                startActivity(new Intent(TimberVolumeActivity.this, PrefActivity.class));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    boolean hasActiveTally = false;
    /**
     * _id of the active tally found in onResume, or -1 when there is none; calculateVolume saves
     * only when it is not -1.
     */
    private int tallyId = -1;
    /**
     * Row being edited, or -1. Any value above 0 makes onResume load that row and label the button
     * Update.
     */
    private int recordId = -1;

    @Override
    protected void onResume() {
        super.onResume();

        EditText edWidth;
        EditText edLength;
        EditText edThickness;
        String unitType;
        EditText edQty;


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference is stored as a string, not a boolean; any value other than "true" selects
        // imperial units.
        unitType = prefs.getString("metricPref", "true");
        edWidth = (EditText) findViewById(R.id.edWidth);
        edLength = (EditText) findViewById(R.id.edLength);
        edThickness = (EditText) findViewById(R.id.edThickness);
        edQty = (EditText) findViewById(R.id.edQTY);
        edWidth.requestFocus();
        if (unitType.equals("true")) {
            isMetric = true;

            ((EditText) findViewById(R.id.edResult)).setHint(Html.fromHtml("<small><small>" + getString(R.string.lblVolumeSi) + "</small></small>"));
            edWidth.setHint(Html.fromHtml("<small><small>" + getString(R.string.mm) + "</small></small>"));
            edLength.setHint(Html.fromHtml("<small><small>" + getString(R.string.mm) + "</small></small>"));
            edThickness.setHint(Html.fromHtml("<small><small>" + getString(R.string.mm) + "</small></small>"));
            edQty.setHint(Html.fromHtml("<small><small>" + getString(R.string.pcs) + "</small></small>"));
        } else {
            isMetric = false;
            ((EditText) findViewById(R.id.edResult)).setHint(Html.fromHtml("<small><small>" + getString(R.string.lblVolumeIm) + "</small></small>"));

            edWidth.setHint(Html.fromHtml("<small><small>" + getString(R.string.inch) + "</small></small>"));
            // Imperial length is entered in feet while width and thickness stay in inches, as the
            // board-foot formula below expects.
            edLength.setHint(Html.fromHtml("<small><small>" + getString(R.string.feet) + "</small></small>"));
            edThickness.setHint(Html.fromHtml("<small><small>" + getString(R.string.inch) + "</small></small>"));
            edQty.setHint(Html.fromHtml("<small><small>" + getString(R.string.pcs) + "</small></small>"));

        }

        //check active tally
        if (database != null) {
            // Only the first matching row is used. Rows whose action is 3 are never picked as the
            // active tally. A tally closed meanwhile leaves none, so nothing more is saved into it.
            tallyId = -1;
            hasActiveTally = false;
            Cursor cursor = database.rawQuery("select _id from tally where calc_id=70 and isActive=1 and action <> 3", new String[0]);
            if (cursor.moveToFirst()) {
                tallyId = cursor.getInt(cursor.getColumnIndex("_id"));
                hasActiveTally = true;
            }
            cursor.close();

            if (recordId > 0) {

                // select * reads every column and each one is then found by name, so column order
                // in tv_tally does not matter.
                cursor = database.rawQuery("select * from tv_tally where _id=?", new String[]{recordId + ""});

                if (cursor != null && cursor.moveToFirst()) {
                    record = new VolumeRecord();
                    record.rowId = recordId;
                    record.result = cursor.getFloat(cursor.getColumnIndex("result"));
                    record.length = cursor.getFloat(cursor.getColumnIndex("length"));
                    record.qty = cursor.getInt(cursor.getColumnIndex("qty"));
                    record.width = cursor.getFloat(cursor.getColumnIndex("width"));
                    record.thickness = cursor.getFloat(cursor.getColumnIndex("thickness"));
                    // isSi is stored as an integer, and any value of 0 or below reads as false.
                    record.isSi = cursor.getInt(cursor.getColumnIndex("isSi")) <= 0 ? false : true;

                }
                if (cursor != null)
                    cursor.close();


            }
            // Requests a rebuild of the options menu once the tally lookup has run.
            supportInvalidateOptionsMenu();
        }

        (( Button) findViewById(R.id.btnSubmit)).setText(recordId > 0 ? R.string.btnUpdate:R.string.btnCalc);

        // Fields are filled only with positive stored values, so the -1 defaults of VolumeRecord
        // leave a field empty. The unit label follows the current preference, not the stored isSi.
        // A row that could not be loaded leaves the fields empty.
        if(recordId > 0 && record != null){

            // volumeFormat uses the default locale's decimal separator, unlike the '.' forced in
            // calculateVolume, so a reloaded result may show a different separator.
            if(record.result > 0 )
                ((TextView) findViewById(R.id.edResult)).setText("" + volumeFormat.format(record.result) + " " + getString(isMetric ? R.string.m3 : R.string.boardFoot));

            if(record.qty > 0)
                edQty.setText(""+ record.qty);
            if(record.width > 0 )
                edWidth.setText(""+record.width);
            if(record.thickness > 0)
                edThickness.setText(""+ record.thickness);
            if(record.length > 0)
                edLength.setText(""+ record.length);
        }

    }





    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        WoodsUtils.logPair("w201", "Active Result " + resultCode);

        // For request code 1, RESULT_OK leaves edit mode and any other result code is taken as the
        // row id to edit. The framework calls this before onResume, which then loads that row.
        if( requestCode == 1 ){

            if(resultCode == RESULT_OK)
                recordId = -1;
            else
                recordId=resultCode;
        }
    }

    public void onClick(View v) {

        if (v.getId() == R.id.btnSubmit) {
            calculateVolume();
        }

    }

    /**
     * Formats reloaded results with up to two fractional digits and no grouping.
     */
    DecimalFormat volumeFormat = new DecimalFormat("##########.##");


    private void calculateVolume() {
        double width;
        double thickness;
        int qty;
        double length;
        TextView input = null;
        double volume;
        double b;
        try {

            input = (TextView) findViewById(R.id.edWidth);
            // input tracks the field being parsed. An empty or non-numeric field throws
            // NumberFormatException, which ends the calculation with a toast before anything is
            // shown or saved.
            width = Double.parseDouble(input.getText().toString());

            input = (TextView) findViewById(R.id.edThickness);
            thickness = Double.parseDouble(input.getText().toString());

            input = (TextView) findViewById(R.id.edLength);
            length = Double.parseDouble(input.getText().toString());

            input = (TextView) findViewById(R.id.edQTY);
            // qty must be a whole number: "2.5" fails Integer.parseInt and is rejected like any
            // other bad input.
            qty = Integer.parseInt(input.getText().toString());

        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.errWrongNumberFormat, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // The piece count multiplies the single-piece volume first, so the result is the total
            // for all pieces.
            volume = width * thickness * length * qty;
            /**
             *  Formula
             width (mm) * Thickness (mm) * length (mm) / 1000000000 = m3   SI System

             width (inch) * Thickness (inch) * length (feet) / 12 = board feet   USA System
             */

            if (isMetric) {
                // Dividing by 1000000, then 10, then 100 is one division by 10^9, from mm3 to m3.
                // For example, 100 mm × 50 mm × 2000 mm × 3 pcs = 30000000, which becomes 30, then
                // 3, then 0.03 m3.
                b = (volume / 1000000) / 10;
                volume = b / 100;
            } else {
                // Example: 6 in × 2 in × 10 ft × 1 pc = 120, and 120 / 12 gives 10 board feet.
                volume = volume / 12;
            }


            // The '.' separator is forced regardless of locale, with at least one integer digit
            // and at most two fractional digits, so 0.03 prints as "0.03" and 10 as "10".
            DecimalFormat df = new DecimalFormat("#.#");
            DecimalFormatSymbols symbol = new DecimalFormatSymbols();
            symbol.setDecimalSeparator('.');
            df.setDecimalFormatSymbols(symbol);
            df.setMinimumIntegerDigits(1);
            df.setMaximumFractionDigits(2);
            ((TextView) findViewById(R.id.edResult)).setText("" + df.format(volume) + " " + getString(isMetric ? R.string.m3 : R.string.boardFoot));


            try {
                // Sound plays only when the App holds a loaded sound id and a pool. Any exception
                // from sound or vibration is logged and does not stop the save below.
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (((App) getApplication()).soundId != -1 && ((App) getApplication()).soundPool != null)
                    ((App) getApplication()).soundPool.play(((App) getApplication()).soundId, 1, 1, 0, 0, 1);

                if (vibrator != null) {
                    vibrator.vibrate(400);
                }

            } catch (Exception e) {
                WoodsUtils.logPair("w201", "vibration error");
            }


            /**
             * Guard - active hasActiveTally
             * Save to DB
             */

            if (tallyId == -1)
                return;

            // Reached only with an active tally; otherwise the result stays on screen and nothing
            // is written.
            ContentValues values = new ContentValues();

            if (database != null) {


                // The boolean goes into the isSi column, which onResume reads back with 0 or below
                // as false.
                values.put("isSi", isMetric);

                // dt holds a formatted local time string, while mtime holds the epoch milliseconds
                // of the same save.
                SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                Date now = Calendar.getInstance().getTime();
                String strDate = sdfDate.format(now);

                values.put("dt", strDate);
                values.put("length", length);
                values.put("qty", qty);
                // Only the result is rounded to two decimals; the inputs are stored as entered.
                values.put("result", Utils.roundTo(2, volume));
                values.put("width", width);
                values.put("thickness", thickness);


                values.put("tally_id", tallyId);
                values.put("mtime",System.currentTimeMillis());
                // action 1 marks a newly inserted row and action 2 an edited one.
                if( recordId == -1) {
                    values.put("action", 1);
                    database.insert("tv_tally", null, values);
                }else{
                    values.put("action", 2);
                    database.update("tv_tally", values,"_id=?", new String[]{recordId+""});
                    // Clearing recordId after the update makes the next submit insert a new row
                    // instead of overwriting the same one again.
                    recordId=-1;
                    (( Button) findViewById(R.id.btnSubmit)).setText(R.string.btnCalc);
                }

            } else
                Toast.makeText(this, R.string.errSQL, Toast.LENGTH_LONG).show();
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.errWrongNumberFormat, Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Holds one tv_tally row loaded for editing; -1 marks a value not loaded.
     */
    private class VolumeRecord {

        public int rowId = -1;
        public float length = -1;
        public int qty = -1;
        public float result = -1;
        public float thickness = -1;
        public float width = -1;
        public boolean isSi = true;
    }
}
