/*
 * Lists tally records from a cursor, with a running number, part of the dt text, the volume,
 * count, length and, when set, width and thickness. The constructor walks the cursor once and maps
 * each _id to a number that counts down from the row count, and bindView reads that number back by
 * the row's _id.
 */
package sk.raltelin.woods_converter.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.HashMap;

import sk.raltelin.woods_converter.R;

public class TallyCursorAdapter extends CursorAdapter {
    private LayoutInflater inflater;
    int size;
    HashMap<Integer, Integer> recordNumbers = new HashMap<Integer, Integer>();

    public TallyCursorAdapter(Context context, Cursor c, int size) {
        super(context, c);
        this.size = size;

        inflater = LayoutInflater.from(context);

        // With 3 rows the first row maps to 3, the second to 2 and the last to 1; an empty cursor
        // leaves the map empty.
        if (c.moveToFirst()) {
            int i = c.getCount();
            do {
                recordNumbers.put(c.getInt(c.getColumnIndex("_id")), i--);
            } while (c.moveToNext());
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.list_tally_inside2, parent, false);

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Each bind builds its own format, with up to two decimals and at least one integer digit.
        // The record number below must be in the map, and dt must hold at least 16 characters,
        // since five characters are copied from index 11.
        DecimalFormat decimalFormat = new DecimalFormat("#.#");
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setMinimumIntegerDigits(1);

        ((TextView) view.findViewById(R.id.tvTallyRecordNumber)).setText(recordNumbers.get(cursor.getInt(cursor.getColumnIndex("_id"))).toString());
        ((TextView) view.findViewById(R.id.tvTallyNumber)).setText(" / " + String.copyValueOf(cursor.getString(cursor.getColumnIndex("dt")).toCharArray(), 11, 5));

        int isSi = cursor.getInt(cursor.getColumnIndex("isSi"));
        boolean si = (isSi > 0);

        // Non-SI results are divided by 1000 and labelled MBF, so 2500 shows as 2.5; SI results
        // are shown as stored, with the m3 label.
        float result = cursor.getFloat(cursor.getColumnIndex("result"));
        ((TextView) view.findViewById(R.id.tvResultVolume)).setText("" + decimalFormat.format(si ? result : result / 1000) + " " + context.getString(si ? R.string.m3 : R.string.lblMBF));
        ((TextView) view.findViewById(R.id.tvQTY)).setText(decimalFormat.format(cursor.getInt(cursor.getColumnIndex("qty"))) + " " + context.getString(R.string.pcs));

        ((TextView) view.findViewById(R.id.tvLength)).setText("" + cursor.getFloat(cursor.getColumnIndex("length")) + " " + (si ? context.getString(R.string.mm) : context.getString(R.string.feet)));

        // A width of -1 hides the whole width line, and thickness below works the same way.
        // Length, width and thickness print the raw float, so 2.0 shows as "2.0", not through the
        // decimal format.
        if (cursor.getInt(cursor.getColumnIndex("width")) != -1) {
            view.findViewById(R.id.llWidth).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.tvWidth)).setText(cursor.getFloat(cursor.getColumnIndex("width")) + " " + (si ? context.getString(R.string.mm) : context.getString(R.string.inch)));
        } else {
            view.findViewById(R.id.llWidth).setVisibility(View.GONE);
        }

        if (cursor.getFloat(cursor.getColumnIndex("thickness")) != -1) {
            view.findViewById(R.id.llThickness).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.tvThickness)).setText(cursor.getFloat(cursor.getColumnIndex("thickness")) + " " + (si ? context.getString(R.string.mm) : context.getString(R.string.inch)));
        } else {
            view.findViewById(R.id.llThickness).setVisibility(View.GONE);
        }
    }

}
