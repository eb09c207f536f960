/*
 * Shows the barcode_data rows that match one barcode and lets the user copy a chosen row into the
 * current tally. onAttach reads the barcode and tallyId arguments, and loadResults fills the list
 * from a cursor that stays open until it is replaced or the dialog is destroyed. Tapping a row
 * asks for confirmation before addBarcodeRecord inserts a tally_record row with action 4 and opens
 * RecorderSummaryActivity for it. The summary's result returns to onActivityResult, which may
 * confirm that row, reopen RecorderActivity or finish the host activity. insertedId carries the
 * row id between these calls.
 */
package sk.raltelin.woods_converter.fragment.keyboard;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import sk.raltelin.woods_converter.App;
import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.WoodsUtils;
import sk.raltelin.woods_converter.activity.RecorderActivity;
import sk.raltelin.woods_converter.activity.RecorderSummaryActivity;
import sk.raltelin.woods_converter.adapter.BarcodeResultAdapter;

public class BarcodeResultDialog extends DialogFragment  implements AdapterView.OnItemClickListener {

    BarcodeResultAdapter resultsAdapter;
    /**
     * Owned by this dialog: it is closed before each new query in loadResults and again in
     * onDestroy.
     */
    Cursor cursor;
    ListView resultsList;
    Button addButton;
    TextView barcodeLabel;

    String barcode;
    /**
     * Stays -1 when it is not passed in the arguments. It is written into tally_id and used to
     * find the tally row.
     */
    private int tallyId=-1;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the summary screen started in addBarcodeRecord are handled; any other
        // request code or unlisted result code is ignored.
        if (requestCode==32801){
            switch (resultCode) {
                // Marks the added row with action 1, then reopens the recorder for this tally
                // with the tally's stored defaults, clearing activities above it. If the tally
                // row is gone, a toast is shown.
                case Activity.RESULT_OK:
                    confirmInsertedRecord();
                    // tallyId is turned into a string by concatenation because rawQuery takes
                    // string arguments.
                    Cursor c = ((App) getActivity().getApplication()).getDatabase().rawQuery("select * from tally where _id=?", new String[]{"" + (tallyId)});
                    if (c.moveToFirst()) {
                        Intent in = new Intent(getActivity(), RecorderActivity.class);
                        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        in.putExtra("calcId", 1);
                        in.putExtra("selectedSpecies", c.getInt(c.getColumnIndex("selectedSpecies")));
                        in.putExtra("ass", c.getInt(c.getColumnIndex("ass")));
                        in.putExtra("selectedSpeciesDesc", c.getString(c.getColumnIndex("selectedSpeciesDesc")));
                        in.putExtra("recorderName", c.getString(c.getColumnIndex("record")));
                        in.putExtra("tallyRecord", c.getInt(c.getColumnIndex("_id")));
                        // withBark is stored as an integer, and any value above 0 becomes true.
                        in.putExtra("withBark", c.getInt(c.getColumnIndex("withBark")) > 0);
                        in.putExtra("thickness", c.getFloat(c.getColumnIndex("thickness")));

                        in.putExtra("def_length", c.getFloat(c.getColumnIndex("length")));
                        in.putExtra("def_qty", c.getInt(c.getColumnIndex("qty")));
                        startActivity(in);
                        WoodsUtils.closeCursor(c);
                        getActivity().finish();
                    } else {
                        WoodsUtils.closeCursor(c);
                        Toast.makeText(getActivity(), R.string.msgNoActiveTally, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Confirms the added row, then closes the host activity without reopening the
                // recorder.
                case -2:
                    confirmInsertedRecord();
                    getActivity().finish();
                    break;
                // Closes the host activity without confirming, so the added row keeps action 4.
                case -3:
                    getActivity().finish();
                    break;
                // Confirms the added row and keeps both the dialog and the host open.
                case 1:
                    confirmInsertedRecord();
                    break;


            }
        }
    }

    /** Marks the row added by addBarcodeRecord with action 1, so that it stays when the tally finishes. */
    private void confirmInsertedRecord() {
        // insertedId is -1 until addBarcodeRecord stores a row id, and the update targets exactly
        // that id.
        ContentValues values = new ContentValues(3);
        values.put("action", 1);
        values.put("mTime", System.currentTimeMillis());
        ((App) getActivity().getApplication()).getDatabase().update("tally_record",
                values, "_id=?", new String[]{"" + (insertedId)});
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle b=getArguments();
        if(b!=null){
            // A missing barcode key becomes an empty string, and loadResults then searches for
            // that.
            barcode=b.getString("barcode","");
            tallyId=b.getInt("tallyId",-1);
        }
    }
    public  void closeDialog(){
        dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The last cursor from loadResults is released here; earlier ones were closed when they
        // were replaced.
        WoodsUtils.closeCursor(cursor);
    }

    public void loadResults(){
        barcodeLabel.setText(getString(R.string.lblBarcode)+": "+barcode);
        // The cursor is kept in a field because the adapter reads it while the list is shown. The
        // add button is hidden only when there are matches. A recreated view replaces the cursor.
        WoodsUtils.closeCursor(cursor);
        cursor=((App)getActivity().getApplication()).getDatabase().rawQuery("select tr.* from barcode_data tr where tr.barcode=?",new String[]{barcode});
        if (cursor.moveToFirst()){
          resultsAdapter=new BarcodeResultAdapter(getActivity(),cursor,false,((App)getActivity().getApplication()));
          resultsList.setAdapter(resultsAdapter);
            resultsList.setOnItemClickListener(this);
            addButton.setVisibility(View.GONE);
        }

    }

    /**
     * Id of the tally_record row last inserted by addBarcodeRecord, or -1 before any insert.
     * onActivityResult confirms this row.
     */
    long insertedId=-1L;
    private void addBarcodeRecord(int selectedId){
        // If no row has this _id, nothing is inserted and no screen is started, but the cursor is
        // still closed below.
        Cursor cursor=((App)getActivity().getApplication()).getDatabase().rawQuery("select * from barcode_data where _id=?",new String[]{""+selectedId});
        if (cursor.moveToFirst()){
            // Copies the chosen row into tally_record, renaming columns on the way (s_unit→isSi,
            // quality_id→ass, t_note→notes, quality→ass_text, s_bark→withBark). Action 4 here
            // becomes 1 in onActivityResult cases -1, -2 and 1.
            SimpleDateFormat sdf=new SimpleDateFormat("dd-MM-yyyy HH:mm");
            ContentValues values=new ContentValues();
            values.put("tally_id",tallyId);
            values.put("dt",sdf.format(new Date()));
            values.put("length",cursor.getFloat(cursor.getColumnIndex("length")));
            values.put("qty",cursor.getInt(cursor.getColumnIndex("qty")));
            values.put("result",cursor.getFloat(cursor.getColumnIndex("result")));
            values.put("d_small",cursor.getFloat(cursor.getColumnIndex("d_small")));
            values.put("d_mid",cursor.getFloat(cursor.getColumnIndex("d_mid")));
            values.put("d_big",cursor.getFloat(cursor.getColumnIndex("d_big")));
            values.put("result_bark",cursor.getFloat(cursor.getColumnIndex("result_bark")));
            values.put("isSi",cursor.getInt(cursor.getColumnIndex("s_unit")));
            values.put("i_id_wood",cursor.getInt(cursor.getColumnIndex("i_id_wood")));
            values.put("mtime",System.currentTimeMillis());
            values.put("method",cursor.getString(cursor.getColumnIndex("method")));
            values.put("barcode",cursor.getString(cursor.getColumnIndex("barcode")));
        values.put("ass",cursor.getInt(cursor.getColumnIndex("quality_id")));
        values.put("notes",cursor.getString(cursor.getColumnIndex("t_note")));
        values.put("ass_text",cursor.getString(cursor.getColumnIndex("quality")));
        values.put("withBark",cursor.getInt(cursor.getColumnIndex("s_bark")));
        values.put("result_bark",cursor.getFloat(cursor.getColumnIndex("result_bark")));
            values.put("action",4);

            // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails; that value
            // goes to the summary screen and into insertedId.
            long inserted=((App)getActivity().getApplication()).getDatabase().insert("tally_record",null,values);

                        Intent i=new Intent(getActivity(),RecorderSummaryActivity.class);
            // stages lists the recorder columns for calculation 1, which matches the calcId extra
            // below.
            i.putExtra("stages", WoodsUtils.getRecorderColumns(1, (App) getActivity().getApplication()));

            i.putExtra("id",inserted);
            i.putExtra("calcId",1);
            i.putExtra("withBark",values.getAsInteger("withBark")>0);
            // recorderName is added only if the tally row exists.
            Cursor c=((App)getActivity().getApplication()).getDatabase().rawQuery("select record from tally where _id=?",new String[]{""+tallyId});
            if (c.moveToFirst()) {
                i.putExtra("recorderName", c.getString(c.getColumnIndex("record")));
            }
            // Set before the summary starts, so onActivityResult can confirm this row when the
            // summary returns.
            insertedId=inserted;
            WoodsUtils.closeCursor(c);
            startActivityForResult(i,32801);

        }
        WoodsUtils.closeCursor(cursor);

    }

    @Override
    public void onItemClick( AdapterView<?> adapterView, View view, int position, long id) {
    AlertDialog.Builder b=new AlertDialog.Builder(getActivity());
        Cursor c= (Cursor) resultsAdapter.getItem(position);
 // The adapter item is the shared cursor moved to row position. The id is read now because the cursor may
 // move before the button is pressed.
 final int selectedId=c.getInt(c.getColumnIndex("_id"));
        b.setTitle(c.getString(c.getColumnIndex("barcode"))+" "+getString(R.string.ITEM));
        // The message text is followed directly by the row id.
        b.setMessage(getString(R.string.msg_addBarCode)+selectedId);
        // Add copies the row into the tally, and Cancel only closes the alert.
        b.setPositiveButton(R.string.btnAdd, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialogInterface, int i) {
               addBarcodeRecord(selectedId);
            }
        });
        b.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        b.create().show();
    }
}
