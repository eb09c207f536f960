/*
 * Builds the summary screen for one tally chosen by the launching intent. onCreate reads tallyId
 * and calcId from the extras, wires five buttons, then calls updateOverview. updateOverview reads
 * the tally row for the date and total price, sums quantity and volume over the tally's records,
 * and loads assortment prices and tax into lookup maps. It then appends, for each species, a
 * header, one row per assortment and a subtotal to the table. The same calcId picks the record
 * table in every query and the target screens in onClick, where the buttons print, email, finish
 * the tally, or open the log or recorder.
 */
package sk.raltelin.woods_converter.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import sk.raltelin.woods_converter.App;
import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.TallyPrinter;
import sk.raltelin.woods_converter.WoodsUtils;
import sk.raltelin.woods_converter.activity.tally.TallyLogActive;
import sk.raltelin.woods_converter.activity.tally.TallyLogHistory;
import sk.raltelin.woods_converter.activity.tally.TimberVolumeActive;
import sk.raltelin.woods_converter.activity.tally.TimberVolumeHistory;

/**
 * Shows the tally summary: totals first, then a table grouped by species and assortment. Records
 * with action 3, and entries still being entered (action 4), never count. calcId 1 reads
 * tally_record; any other value reads tv_tally.
 */
public class OverviewTallyActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Analytics tracker taken from the application in onCreate; onStart relies on it already being
     * set.
     */
    private Tracker tracker;

    /**
     * Selects the record table and the related screens. It stays 1 when the intent has no extras
     * or no calcid key, and onClick also checks it against 70 for the recorder's thickness.
     */
    private int calcId = 1;

    /**
     * Tally whose data is shown; read from the tallyId extra with -1 as default, but left at 0
     * when the intent carries no extras at all.
     */
    int tallyId;

    App app;

    @Override
    protected void onStart() {
        // Sends a screen view each time the activity becomes visible, so returning from another
        // screen counts again.
        super.onStart();
        tracker.setScreenName("Overview Screen");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow simply closes this screen rather than navigating to a declared
        // parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplication();
        tracker = app.getTracker();
        // The extras keys differ in case: tallyId for the tally, calcid for the calculation.
        if(getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if(bundle != null) {
                tallyId = bundle.getInt("tallyId", -1);
                calcId = bundle.getInt("calcid", 1);
            }
        }
        // The layout must be set before the listeners are attached, since findViewById searches
        // it.
        setContentView(R.layout.activity_tally_active_overview);
        findViewById(R.id.tallyPrint).setOnClickListener(this);
        findViewById(R.id.tallyEmail).setOnClickListener(this);
        findViewById(R.id.llFinishRecord).setOnClickListener(this);
        findViewById(R.id.tallyActiveLogRecord).setOnClickListener(this);
        findViewById(R.id.tallyNewLogRecord).setOnClickListener(this);

        final ActionBar actionBar = getSupportActionBar();
        // The support action bar is null when the theme provides none, hence the check.
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.tabActive);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        updateOverview();
    }

    /**
     * Appends to the table without clearing it, so each call adds another full set of species
     * blocks. Every cursor is closed through WoodsUtils.closeCursor before c is reused for the
     * next query.
     */
    public void updateOverview() {
        // The stored date_time is parsed with the fixed pattern below and shown again in the
        // device's locale date format.
        DateFormat format = android.text.format.DateFormat.getDateFormat(app);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm");
        // Shows at most two decimals and at least one integer digit, e.g. 0.456 prints as 0.46 and
        // 3.0 prints as 3.
        DecimalFormat df = new DecimalFormat("#.#");
        df.setMinimumIntegerDigits(1);
        df.setMaximumFractionDigits(2);
        // Stock direction from the tally row; it stays 0 if that row is missing, which leaves
        // every assortment price at 0 below.
        int inStock = 0;
        // finish() does not return from this method, so the queries below still run with tallyId
        // -1.
        if (tallyId == -1) {
            Toast.makeText(this, R.string.errWrongParam, Toast.LENGTH_LONG).show();
            finish();
        }
        // Tally header row for date, currency and total price; the price uses calc_id from this
        // row, not the calcId field.
        Cursor c = app.getDatabase().rawQuery("select * from tally where _id=" + tallyId, new String[0]);
        if(c.moveToFirst()) {
            ((TextView) findViewById(R.id.tvTallyNumber)).setText("#" + tallyId);
            try {
                // A date_time not matching yyyy-MM-dd hh:mm throws ParseException, which is
                // printed and leaves tvDate unchanged.
                String pdate = c.getString(c.getColumnIndex("date_time"));
                Date date = sdf.parse(pdate);
                String sdate = format.format(date);
                ((TextView) findViewById(R.id.tvDate)).setText(sdate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The currency label falls back to EUR when no currencyKey preference is stored.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            ((TextView) findViewById(R.id.tvTotalVolumCurrency)).setText(preferences.getString("currencyKey", "EUR"));
            inStock = c.getInt(c.getColumnIndex("instock"));
            ((TextView) findViewById(R.id.tvTotalPriceVat)).setText(WoodsUtils.buildTotalPrice(app, tallyId, inStock,
                    true, false, c.getInt(c.getColumnIndex("calc_id"))));
        }
        WoodsUtils.closeCursor(c);

        // isSi is not aggregated, so SQLite takes its value from one of the summed rows; that
        // single flag sets the unit for the totals and, through isSi, for every assortment row
        // below.
        c = app.getDatabase().rawQuery("select sum(qty) qtys, sum(result) results, isSi " +
                "from " + (calcId == 1 ? "tally_record" : "tv_tally") +
                " where action<>" + 3 + " and action<>" + 4 + " and tally_id=" + tallyId, new String[0]);
        boolean isSi = true;
        int si;
        if(c.moveToFirst()) {
            si = c.getInt(c.getColumnIndex("isSi"));
            isSi = si > 0;
            // Non-SI results are divided by 1000 and labelled MBF, e.g. a result sum of 2500 shows
            // as 2.5.
            float res = c.getFloat(c.getColumnIndex("results"));
            ((TextView) findViewById(R.id.tvTotalVolumeValue)).setText(df.format(isSi ? res : res / 1000));
            ((TextView) findViewById(R.id.tvQTY)).setText(c.getInt(c.getColumnIndex("qtys")) + "");
            ((TextView) findViewById(R.id.tvTotalVolumeUnit)).setText(getString(isSi ? R.string.m3 : R.string.lblMBF));
        }
        WoodsUtils.closeCursor(c);

        final TableLayout tableLayout = findViewById(R.id.tblTallyActiveOverview);
        //prepare purchase price and tax
        SparseArray<Float> sparsePricePurchase = new SparseArray<>();
        // Maps are filled once, so the assortment rows below need no further queries. An
        // assortment absent from them gets price 0 and tax 0.
        SparseArray<Float> sparsePrice = new SparseArray<>();
        SparseArray<Integer> sparseTax = new SparseArray<>();
        Cursor assCursor = app.getDatabase().rawQuery("select * from assortment where calcId=" + calcId, new String[0]);
        if(assCursor.moveToFirst()) {
            do {
                int id = assCursor.getInt(assCursor.getColumnIndex("_id"));
                float purchasePrice = assCursor.getFloat(assCursor.getColumnIndex("price_purchase"));
                float price = assCursor.getFloat(assCursor.getColumnIndex("price"));
                int tax = assCursor.getInt(assCursor.getColumnIndex("tax"));
                sparsePricePurchase.append(id, purchasePrice);
                sparsePrice.append(id, price);
                sparseTax.append(id, tax);
            } while (assCursor.moveToNext());
        }
        WoodsUtils.closeCursor(assCursor);

        // Species are listed from the same records as the totals and the rows, excluding action 3
        // and entries still being entered (action 4).
        c = app.getDatabase().rawQuery("select distinct i_id_wood from " + (calcId == 1 ? "tally_record" : "tv_tally") +
                " where tally_id="+ tallyId + " and action!=" + 3 + " and action!=" + 4, new String[0]);
        if(c.moveToFirst()) {
            // Each distinct species yields one block: header, divider, assortment rows, divider,
            // subtotal.
            do {
                //species header
                View view = getLayoutInflater().inflate(R.layout.tally_overview_species_header, null, false);
                int speciesId = c.getInt(c.getColumnIndex("i_id_wood"));
                ((TextView) view.findViewById(R.id.textView1)).setText(WoodsUtils.getSpeciesName(app, speciesId, null));
                tableLayout.addView(view);

                view = getLayoutInflater().inflate(R.layout.tally_overview_div, null, false);
                tableLayout.addView(view);
                // Per-species accumulators, reset for every species block.
                int subPcs=0;
                float subVolume=0;
                float subPrice=0;
                //ass rows
                Cursor cTmp = app.getDatabase().rawQuery("select sum(qty) as q, isSi, ass, ass_text, sum(result) as res from " +
                        (calcId == 1 ? "tally_record" : "tv_tally") +
                        " where i_id_wood=" + speciesId +
                        " and action!=" + 3 +
                        " and action!=" + 4 +
                        " and tally_id=" + tallyId +
                        " GROUP BY ass order by ass_text", new String[0]);
                if(cTmp.moveToFirst()) {
                    do {
                        view = getLayoutInflater().inflate(R.layout.tally_overview_ass_row, null, false);
                        String ass_text = cTmp.getString(cTmp.getColumnIndex("ass_text"));
                        ((TextView) view.findViewById(R.id.tvAssName)).setText(ass_text == null || ass_text.isEmpty() ? "-" : ass_text);
                        int assId = cTmp.getInt(cTmp.getColumnIndex("ass"));
                        // Uses isSi from the totals query, not this row's column, so all species
                        // share one unit.
                        float volume = cTmp.getFloat(cTmp.getColumnIndex("res")) / (isSi ? 1 : 1000);
                        float assPrice = 0;
                        // inStock -1 takes the sale price and 1 the purchase price; any other
                        // value leaves the price at 0.
                        if (inStock == -1) {
                            assPrice = sparsePrice.get(assId, 0F);
                        } else if (inStock == 1){
                            assPrice = sparsePricePurchase.get(assId, 0F);
                        }
                        subVolume += volume;
                        ((TextView) view.findViewById(R.id.tvTotalVolumePCS)).setText(cTmp.getInt(cTmp.getColumnIndex("q")) + "");
                        ((TextView) view.findViewById(R.id.tvTotalVolume)).setText(df.format(volume));
                        subPcs += cTmp.getInt(cTmp.getColumnIndex("q"));
                        ((TextView) view.findViewById(R.id.tvTotalPrice)).setText(""+ df.format(volume * assPrice));
                        // Price with tax is volume × price × (1 + tax/100), e.g. 2 m3 at 50 with
                        // tax 20 gives 2 × 50 × 1.2 = 120.
                        float priceDph = volume * assPrice * (sparseTax.get(assId, 0) / 100F + 1F);
                        subPrice += priceDph;
                        ((TextView) view.findViewById(R.id.tvTotalPrice)).setText(""+ df.format(priceDph));
                        tableLayout.addView(view);
                    } while (cTmp.moveToNext());
                }
                WoodsUtils.closeCursor(cTmp);
                //subtotal
                view = getLayoutInflater().inflate(R.layout.tally_overview_div, null, false);
                tableLayout.addView(view);
                view = getLayoutInflater().inflate(R.layout.tally_overview_subtotal, null, false);
                ((TextView) view.findViewById(R.id.tvTotalVolumePCS)).setText(""+ subPcs);
                ((TextView) view.findViewById(R.id.tvTotalVolume)).setText("" + df.format(subVolume));
                ((TextView) view.findViewById(R.id.tvTotalPriceVat)).setText(df.format(subPrice));
                tableLayout.addView(view);
            } while (c.moveToNext());
        }
        WoodsUtils.closeCursor(c);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tallyPrint:
                // Calculation 1 prints a summary and any other prints a delivery note. Each looks
                // up the active tally of calculation 1 or 70 again instead of using tallyId.
                if (calcId == 1) {
                    TallyPrinter.showSummaryPrintDialog(this, WoodsUtils.getActiveTallyId(1, app.getDatabase()));
                } else {
                    TallyPrinter.showDeliveryPrintDialog(this, WoodsUtils.getActiveTallyId(70, app.getDatabase()));
                }
                break;

            case R.id.tallyEmail:
                WoodsUtils.showEmailOrLicenceDialog(this, tallyId, calcId);
                break;

            case R.id.llFinishRecord:
                // Finishing asks for confirmation first. Only Yes deactivates the active tally for
                // calcId, opens the matching history screen and closes this one; No only dismisses
                // the dialog.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.finish);
                builder.setMessage(R.string.finish_record);
                builder.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WoodsUtils.deactivateTally(app.getDatabase(), calcId);
                        Intent intent = new Intent(OverviewTallyActivity.this, calcId == 1 ? TallyLogHistory.class : TimberVolumeHistory.class);
                        startActivity(intent);
                        OverviewTallyActivity.this.finish();
                    }
                });
                builder.setNegativeButton(R.string.btnNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.create().show();
                break;

            case R.id.tallyActiveLogRecord:
                Intent intent = new Intent(this, calcId == 1 ? TallyLogActive.class : TimberVolumeActive.class);
                // CLEAR_TOP reuses an existing log screen in the task and removes the screens
                // above it; this screen then finishes itself.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;

            case R.id.tallyNewLogRecord:
                // The recorder opens only when an active tally exists for calcId; otherwise the
                // button does nothing beyond closing the cursor.
                Cursor c = app.getDatabase().rawQuery("select * from tally where calc_id=" + calcId + " and isActive=1", new String[0]);
                if(c.moveToFirst()) {
                    intent = new Intent(this, RecorderActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The active tally's settings are copied into the recorder. Thickness is
                    // passed only for calcId 70, and the integer withBark column becomes a
                    // boolean.
                    if (calcId == 70) {
                        intent.putExtra("thickness", c.getFloat(c.getColumnIndex("thickness")));
                    }
                    intent.putExtra("calcId", calcId);
                    intent.putExtra("selectedSpecies", c.getInt(c.getColumnIndex("selectedSpecies")));
                    intent.putExtra("ass", c.getInt(c.getColumnIndex("ass")));
                    intent.putExtra("selectedSpeciesDesc", c.getString(c.getColumnIndex("selectedSpeciesDesc")));
                    intent.putExtra("recorderName", c.getString(c.getColumnIndex("record")));
                    intent.putExtra("tallyRecord", c.getInt(c.getColumnIndex("_id")));
                    intent.putExtra("withBark", c.getInt(c.getColumnIndex("withBark")) > 0 ? true : false);
                    startActivity(intent);
                }
                WoodsUtils.closeCursor(c);
                break;
        }
    }
}
