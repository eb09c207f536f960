/*
 * Builds a header page that lists the values the other header pages stored in
 * headerActivity.tallyHeader, with buttons that save the header as a tally row and move on.
 * refreshSummary walks headerActivity.fragments except the last one. It picks each row's text by
 * the page's class, looks up names and assortment quality in the database by id, and adds rows
 * only for the page types it knows. Tapping a row opens that page through showPage. The three
 * buttons save through buildTallyValues and either saveTally or a direct update, then start
 * another activity and finish headerActivity.
 */
package sk.raltelin.woods_converter.fragment.header;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import sk.raltelin.woods_converter.App;
import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.WoodsUtils;
import sk.raltelin.woods_converter.activity.AddBarcodeActivity_;
import sk.raltelin.woods_converter.activity.RecorderActivity;
import sk.raltelin.woods_converter.activity.SelectTallyActivity;
import sk.raltelin.woods_converter.fragment.tally.TallyLogFragment;

public class SummaryFragment extends TallyLogFragment implements View.OnClickListener {

    /**
     * Field initializers run before this body, so fractionFormat already exists here. Afterwards
     * it prints up to two decimals and at least one integer digit: 0.5 shows as "0.5", 2.25 as
     * "2.25" and 3 as "3".
     */
    public SummaryFragment() {
        fractionFormat.setMaximumFractionDigits(2);
        fractionFormat.setMinimumIntegerDigits(1);
    }

    DecimalFormat fractionFormat = new DecimalFormat("#.#");
    DecimalFormat wholeFormat = new DecimalFormat("#");



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recorder_header_summary, container, false);
        view.findViewById(R.id.tallyNewLogRecord).setOnClickListener(this);
        view.findViewById(R.id.llOK).setOnClickListener(this);
        view.findViewById(R.id.llAddBarcode).setOnClickListener(this);
        // The OK button only appears for a tally that already has a row id (tallyId above 0),
        // because its handler updates that row and never inserts.
        view.findViewById(R.id.llOK).setVisibility(headerActivity.tallyHeader.tallyId>0?View.VISIBLE:View.GONE);
        return view;
    }

    public void refreshSummary() {
        View view;
        // Does nothing until the view exists. Each call clears and rebuilds the whole list.
        if ((view = getView()) == null) {
            return;
        }
        LinearLayout linearLayout = view.findViewById(R.id.llSummery);
        linearLayout.removeAllViews();

        LayoutInflater inflater = headerActivity.getLayoutInflater();
        View row;  // summery_listview

        if (headerActivity.tallyHeader.gpsLat != 0 || headerActivity.tallyHeader.gpsLon != 0) {
            DecimalFormat decimalFormat = new DecimalFormat("#.#");
            decimalFormat.setMaximumFractionDigits(4);
            decimalFormat.setMinimumIntegerDigits(1);
        }

        // Skips the last entry of fragments. The index i goes into the row's tag so onClick's
        // default branch can open that page.
        for (int i = 0; i < headerActivity.fragments.size() - 1; i++) {
            Fragment fragment = headerActivity.fragments.get(i);
            row = inflater.inflate(R.layout.summery_listview, null, false);
            row.setTag(i);
            row.setOnClickListener(this);
            ((TextView) row.findViewById(R.id.tvSectionName)).setText(((TallyLogFragment)fragment).getTitle());


            // Rows for page classes not matched below are inflated but never added.
            boolean visible = true;

            if (fragment instanceof BranchesFragment) {
                // The same lookup serves all five id-based pages; only the table name and the
                // tallyHeader id differ.
                bindNamedValue(row, "branches", headerActivity.tallyHeader.branchId, fragment);

            } else if (fragment instanceof BuyerFragment) {
                bindNamedValue(row, "buyers", headerActivity.tallyHeader.buyerId, fragment);

            } else if (fragment instanceof CarrierFragment) {
                bindNamedValue(row, "carriers", headerActivity.tallyHeader.carrierId, fragment);

            } else if (fragment instanceof OperatorsFragment) {
                bindNamedValue(row, "operators", headerActivity.tallyHeader.operatorId, fragment);

            } else if (fragment instanceof SellerFragment) {
                bindNamedValue(row, "sellers", headerActivity.tallyHeader.sellerId, fragment);


            } else if (fragment instanceof NotesFragment) {
                // A null or empty note shows as "-"; the record name below follows the same rule.
                if (headerActivity.tallyHeader.note != null && !headerActivity.tallyHeader.note.isEmpty()) {
                    ((TextView) row.findViewById(R.id.tvValue)).setText(headerActivity.tallyHeader.note);
                } else {
                    ((TextView) row.findViewById(R.id.tvValue)).setText("-");
                }

            } else if (fragment instanceof RecordFragment) {
                if (headerActivity.tallyHeader.recorderName != null && !headerActivity.tallyHeader.recorderName.isEmpty()) {
                    ((TextView) row.findViewById(R.id.tvValue)).setText(headerActivity.tallyHeader.recorderName);
                } else {
                    ((TextView) row.findViewById(R.id.tvValue)).setText("-");
                }

            } else if (fragment instanceof MoistureFragment) {

                ((TextView) row.findViewById(R.id.tvValue)).setText(String.format(Locale.getDefault(), "%d", headerActivity.tallyHeader.moisture));

            } else if (fragment instanceof AssortmentFragment) {
                SQLiteDatabase database = ((App) headerActivity.getApplication()).getDatabase();
                // Looks the assortment up by id and shows its quality column, or "-" when no row
                // has that id.
                Cursor cursor = database.rawQuery("select * from assortment where _id = ?", new String[]{"" + headerActivity.tallyHeader.assortmentId});
                if (cursor.moveToFirst()) {
                    ((TextView) row.findViewById(R.id.tvValue)).setText(cursor.getString(cursor.getColumnIndex("quality")));

                } else {
                    ((TextView) row.findViewById(R.id.tvValue)).setText("-");
                }
                // Closed here because the cursor is local to this row.
                WoodsUtils.closeCursor(cursor);

            } else if (fragment instanceof ThicknessFragment) {
                ((TextView) row.findViewById(R.id.tvValue)).setText(fractionFormat.format(headerActivity.tallyHeader.thickness));
            } else if (fragment instanceof LengthFragment) {
                ((TextView) row.findViewById(R.id.tvValue)).setText(fractionFormat.format(headerActivity.tallyHeader.length));

            } else if (fragment instanceof QuantityFragment) {
                // A quantity of 0 or less hides the value container instead of printing a number.
                if (headerActivity.tallyHeader.quantity > 0) {
                    ((TextView) row.findViewById(R.id.tvValue)).setText(String.valueOf(headerActivity.tallyHeader.quantity));
                    row.findViewById(R.id.linearLayout6).setVisibility(View.VISIBLE);
                } else {
                    row.findViewById(R.id.linearLayout6).setVisibility(View.GONE);
                }


            } else if (fragment instanceof TimberTypeFragment) {
                ((TextView) row.findViewById(R.id.tvValue)).setText(headerActivity.tallyHeader.edged ? R.string.lblEdged : R.string.lblUnEdged);


            } else if (fragment instanceof PhotoFragment) {
                if (headerActivity.tallyHeader.photo == null || headerActivity.tallyHeader.photo.isEmpty()) {
                    ((TextView) row.findViewById(R.id.tvValue)).setText("-");
                } else {
                    ((TextView) row.findViewById(R.id.tvValue)).setText(headerActivity.tallyHeader.photo);
                }

            } else if (fragment instanceof StockFragment) {
                // Maps inStock -1, 0 and 1 to three labels. Any other value leaves tvValue as
                // inflated.
                switch (headerActivity.tallyHeader.inStock){
                    case -1:{
                        ((TextView)row.findViewById(R.id.tvValue)).setText( R.string.SELL_INVENTORY);
                        break;
                    }
                    case 0:{
                        ((TextView)row.findViewById(R.id.tvValue)).setText( R.string.lblOutOfStock);
                        break;
                    }
                    case 1:{
                        ((TextView)row.findViewById(R.id.tvValue)).setText( R.string.PURCHASE_INVENTORY);
                        break;
                    }
                }
            } else {
                visible = false;

            }

            if (visible) {
                linearLayout.addView(row);
            }
        }
    }

    /**
     * Finds the row with the given _id in tableName and shows its name column. If no row has that
     * id (for example, an id of 0 with no row 0), it shows "-". The table name is concatenated
     * into the SQL, so it must be one of the fixed names passed from refreshSummary.
     */
    private void bindNamedValue(View row, String tableName, int id, Fragment fragment) {
        Cursor rawQuery = ((App) headerActivity.getApplication()).getDatabase().rawQuery("select  * from " + tableName + " where _id==?", new String[]{id + ""});
        if (rawQuery.moveToFirst()) {
            ((TextView) row.findViewById(R.id.tvValue)).setText(rawQuery.getString(rawQuery.getColumnIndex("name")));
        } else {
            ((TextView) row.findViewById(R.id.tvValue)).setText("-");
        }
        WoodsUtils.closeCursor(rawQuery);
    }



    /**
     * Returns the id of the tally row that holds the header. For an existing tally (tallyId above
     * 0), it overwrites that row. Otherwise it first sets isActive false on every tally with this
     * calc_id, then inserts a new active row, which leaves that row the only active one for this
     * calcId. SQLiteDatabase.insert returns -1 on failure, and that value is returned as the id.
     */
    private int saveTally(SQLiteDatabase database) {
        ContentValues values;
        values = new ContentValues();
        values.put("isActive", false);

        int insertId;
        ContentValues tallyModelValues = buildTallyValues();
        tallyModelValues.put("isActive", true);
        if (headerActivity.tallyHeader.tallyId > 0) {
            database.update("tally", tallyModelValues, "_id=?", new String[]{headerActivity.tallyHeader.tallyId + ""});
            insertId = headerActivity.tallyHeader.tallyId;
        } else {
            database.update("tally", values, "calc_id=?", new String[]{calcId + ""});
            insertId = (int) ((App) headerActivity.getApplication()).getDatabase().insert("tally", null, tallyModelValues);
        }
        return insertId;
    }

    /**
     * Each button branch starts the next activity and then finishes headerActivity, so the header
     * screen does not stay on the back stack.
     */
    @Override
    public void onClick(View v) {
        int tallyRecord;
        SQLiteDatabase database = ((App) headerActivity.getApplication()).getDatabase();
        switch (v.getId()) {
            case R.id.llAddBarcode:
                // Saves first so the barcode screen receives the tally's row id.
                tallyRecord = saveTally(database);
                Intent intent = new Intent(headerActivity, AddBarcodeActivity_.class);
                intent.putExtra("tallyId", tallyRecord);
                startActivity(intent);
                headerActivity.finish();
                break;

            case R.id.llOK: {
                ContentValues values = buildTallyValues();
                values.put("isActive", true);
                // Updates the existing row in place. This branch runs only when tallyId is above
                // 0, because the button is hidden otherwise.
                database.update("tally", values, "_id=?", new String[]{headerActivity.tallyHeader.tallyId + ""});

                //viem id tallykniznicky, szistim id aktualneho zaznamu v tallykniznicke a updatnem mu mtime:

                Cursor rawQuery = database.rawQuery("select _id from " + (calcId == 70 ? "tv_tally" : "tally_record") + " where tally_id=? limit 1", new String[]{headerActivity.tallyHeader.tallyId + ""});
                // With calcId 70 the record table is tv_tally, otherwise tally_record. The first
                // record found for this tally gets its mtime set to the current time.
                if (rawQuery.moveToFirst()) {
                    ContentValues cv = new ContentValues(1);
                    cv.put("mtime", System.currentTimeMillis());
                    database.update((calcId == 70 ? "tv_tally" : "tally_record"), cv, "_id=?", new String[]{rawQuery.getInt(rawQuery.getColumnIndex("_id")) + ""});
                }
                WoodsUtils.closeCursor(rawQuery);

                Intent showWoodsTally = new Intent(headerActivity, SelectTallyActivity.class);


                // Picks which list SelectTallyActivity opens: calcId 1 adds fromLog, 70 adds
                // fromTimber, and any other value adds neither extra.
                switch (calcId) {
                    case 1:
                        showWoodsTally.putExtra("fromLog", true);
                        break;
                    case 70:
                        showWoodsTally.putExtra("fromTimber", true);
                        break;

                }

                startActivity(showWoodsTally);
                headerActivity.finish();
                break;


            }
            case R.id.tallyNewLogRecord:
                // Saves first, then passes the tally row id and the header defaults to the
                // recorder. When no species is set, -1 and an empty description are sent.
                // FLAG_ACTIVITY_CLEAR_TOP reuses a RecorderActivity already in the task and
                // removes the activities above it.
                tallyRecord = saveTally(database);
                intent = new Intent(headerActivity, RecorderActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("calcId", calcId);
                intent.putExtra("ass", headerActivity.tallyHeader.assortmentId);
                intent.putExtra("selectedSpecies",headerActivity.tallyHeader.species!=null?headerActivity.tallyHeader.species.groupId:-1);
                intent.putExtra("selectedSpeciesDesc",headerActivity.tallyHeader.species!=null?headerActivity.tallyHeader.species.displayName:"");
                if (headerActivity.tallyHeader.recorderName != null) intent.putExtra("recorderName", headerActivity.tallyHeader.recorderName);
                intent.putExtra("tallyRecord", tallyRecord);
                intent.putExtra("withBark",headerActivity.tallyHeader.withBark);
                intent.putExtra("i_id_wood", headerActivity.tallyHeader.species!=null?headerActivity.tallyHeader.species.groupId:-1);
                intent.putExtra("thickness", headerActivity.tallyHeader.thickness);
                intent.putExtra("def_length", headerActivity.tallyHeader.length);
                intent.putExtra("def_qty", headerActivity.tallyHeader.quantity);
                startActivity(intent);
                headerActivity.finish();
                break;


            default:
               // Only summary rows reach this branch, and each row's tag holds its page index, so
               // the cast to int succeeds and showPage opens that page.
               headerActivity.showPage((int) v.getTag());
                break;

        }



    }

    /**
     * Builds the column values for one tally row from tallyHeader. It stamps date_time as local
     * time in yyyy-MM-dd HH:mm and mtime as epoch milliseconds, so every save refreshes both
     * stamps. Callers add isActive themselves.
     */
    private ContentValues buildTallyValues() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar calendar = Calendar.getInstance();

        ContentValues values;
        values = new ContentValues();
        values.put("calc_id", calcId);
        values.put("date_time", simpleDateFormat.format(calendar.getTime()));

        values.put("action", 1);
        values.put("mtime", System.currentTimeMillis());


        values.put("branch_id", headerActivity.tallyHeader.branchId);
        values.put("seller_id", headerActivity.tallyHeader.sellerId);
        values.put("buyer_id", headerActivity.tallyHeader.buyerId);
        values.put("note", headerActivity.tallyHeader.note);
        values.put("record", headerActivity.tallyHeader.recorderName);
        values.put("gps_lat", headerActivity.tallyHeader.gpsLat);
        values.put("gps_lon", headerActivity.tallyHeader.gpsLon);
        values.put("operator_id", headerActivity.tallyHeader.operatorId);
        values.put("carrier_id", headerActivity.tallyHeader.carrierId);
        // Each of these puts sits in its own try block, so a failure in one still leaves the other
        // columns in the result.
        try {
            values.put("thickness", headerActivity.tallyHeader.thickness);

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            values.put("length", headerActivity.tallyHeader.length);

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            values.put("qty", headerActivity.tallyHeader.quantity);

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The edged flag is stored in the timberType column as a boolean.
            values.put("timberType", headerActivity.tallyHeader.edged);

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            values.put("moisture", headerActivity.tallyHeader.moisture);

        } catch (Exception e) {
            e.printStackTrace();
        }

        values.put("photo", headerActivity.tallyHeader.photo);
        values.put("instock", headerActivity.tallyHeader.inStock);
        try {
            values.put("withBark", headerActivity.tallyHeader.withBark);
        } catch (Exception e) {
            e.printStackTrace();
        }
        values.put("ass", headerActivity.tallyHeader.assortmentId);
        // When no species is set, -1 and an empty description are stored, matching the extras sent
        // to the recorder.
        values.put("selectedSpecies", headerActivity.tallyHeader.species!=null?headerActivity.tallyHeader.species.groupId:-1);
        values.put("selectedSpeciesDesc", headerActivity.tallyHeader.species!=null?headerActivity.tallyHeader.species.displayName:"");


        return values;
    }
}
