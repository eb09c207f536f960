/*
 * Turns each cursor row of a search result into a vertical list of label and value lines inside
 * the llWhole container. bindView clears that container and then appends lines through addRow in a
 * fixed order, so the order of the calls sets the order on screen. The mode given to the
 * constructor picks the extra size lines: mode 1 adds a diameter line, mode 70 adds width and
 * thickness lines, and other modes add neither. Units follow the row's isSi flag, and the price
 * uses the currency read from preferences once, when the adapter is built.
 */
package sk.raltelin.woods_converter.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import sk.raltelin.woods_converter.App;
import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.WoodsUtils;

public class SearchResultAdapter extends CursorAdapter {
    private final App app;
    private final LayoutInflater inflater;
    DecimalFormat decimalFormat = new DecimalFormat("#.#");
    String currency = "EUR";
    int mode = 1;

    public SearchResultAdapter(Context context, Cursor c, boolean autoRequery, int mode, App app) {
        super(context, c, autoRequery);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setMinimumIntegerDigits(1);
        decimalFormat.setMinimumFractionDigits(0);

        this.app = app;

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Read only here, so a currency changed later shows only once a new adapter is made.
        currency = sharedPrefs.getString("currencyKey", "EUR");

        this.mode = mode;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.listview_search_result, parent, false);

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        int isSi = cursor.getInt(cursor.getColumnIndex("isSi"));
        boolean si = (isSi > 0);
        ((LinearLayout) view.findViewById(R.id.llWhole)).removeAllViews();
        // The container is emptied just above because a recycled view still holds the lines of its
        // last item; without that, lines would pile up on each rebind.
        if (mode == 1) {
            // A value of -1 marks a missing diameter and is left out; the text lists d_small,
            // d_mid and d_big in that order, joined by " / ", so 20, -1 and 30 give "20 / 30".
            Float widthSmall = cursor.getFloat(cursor.getColumnIndex("d_big"));
            Float widthBig = cursor.getFloat(cursor.getColumnIndex("d_mid"));
            Float thickness = cursor.getFloat(cursor.getColumnIndex("d_small"));
            StringBuilder diamet = new StringBuilder();
            if (thickness != -1) {
                diamet.append(decimalFormat.format(thickness));
                diamet.append(" / ");
            }
            if (widthBig != -1) {
                diamet.append(decimalFormat.format(widthBig));
                diamet.append(" / ");
            }
            if (widthSmall != -1) {
                diamet.append(decimalFormat.format(widthSmall));
            }

            // When the last value is missing, the slash of the trailing separator is deleted: "20
            // / 25 / " becomes "20 / 25  ".
            if (diamet.length() > 2 && diamet.charAt(diamet.length() - 2) == '/' && diamet.charAt(diamet.length() - 1) == ' ') {
                diamet.delete(diamet.length() - 2, diamet.length() - 1);
            }

            // The diameter row is left out when the text is empty. The unit is appended with no
            // space.
            if (diamet.length() > 0) {
                addRow(context.getString(R.string.lblDiamet), diamet.toString() + context.getString(si ? R.string.cm : R.string.inch), view);
            }
        }

        if (mode == 70) {
            addRow(context.getString(R.string.lblWidth), decimalFormat.format(cursor.getFloat(cursor.getColumnIndex("width"))) + " " + context.getString(si ? R.string.mm : R.string.inch), view);
            addRow(context.getString(R.string.lblThickness), decimalFormat.format(cursor.getFloat(cursor.getColumnIndex("thickness"))) + " " + context.getString(si ? R.string.mm : R.string.inch), view);
        }

        // Length is in mm for SI rows in mode 70, in m for other SI rows, and in feet otherwise.
        addRow(context.getString(R.string.lblLength), decimalFormat.format(cursor.getFloat(cursor.getColumnIndex("length"))) + " " + context.getString(si ? (mode == 70 ? R.string.mm : R.string.m) : R.string.feet), view);
        int idWood = cursor.getInt(cursor.getColumnIndex("i_id_wood"));
        // The species name is looked up from the wood id through the App given to the constructor.
        String speciesName = WoodsUtils.getSpeciesName(app, idWood, null);
        addRow(context.getString(R.string.species), speciesName, view);
        addRow(context.getString(R.string.lblAssortment), cursor.getString(cursor.getColumnIndex("quality")), view);
        addRow(context.getString(R.string.lblVolume), decimalFormat.format(cursor.getFloat(cursor.getColumnIndex("result"))) + " " + context.getString(si ? R.string.m3 : R.string.lblMBF), view);
        addRow(context.getString(R.string.lblPrice), decimalFormat.format(cursor.getFloat(cursor.getColumnIndex("price"))) + " " + currency, view);

        ((TextView) view.findViewById(R.id.tvId)).setText("" + cursor.getInt(cursor.getColumnIndex("i_id_record")));
        addRow(context.getString(R.string.lblBarcode), cursor.getString(cursor.getColumnIndex("barcode")), view);

        addRow(context.getString(R.string.lblRecord), cursor.getString(cursor.getColumnIndex("record")), view);
    }

    /**
     * Each call inflates a fresh template with no parent and appends it to the llWhole container
     * of the given row view.
     */
    void addRow(String rLabel, String rValue, View v) {
        View table = inflater.inflate(R.layout.template_search_result, null, false);
        ((TextView) table.findViewById(R.id.lbl)).setText(rLabel);
        ((TextView) table.findViewById(R.id.tvValue)).setText(rValue);

        ((LinearLayout) v.findViewById(R.id.llWhole)).addView(table);
    }
}
