/*
 * Shows stock totals for either log or timber entries: a headline quantity and volume for the
 * latest recorded date, a line chart of summed volume per date over the last three months, and a
 * table grouped by species and assortment. onAttach reads the calculator type from the arguments
 * and the unit preference, then loads the chart points from the sstat table. drawChart needs the
 * views bound by a subclass first; it fills the totals, then the chart, then the table. calcId 1
 * selects POLE rows, and any other value selects TIMBER rows.
 */
package sk.raltelin.woods_converter.fragment.stock;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import sk.raltelin.woods_converter.App;
import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.WoodsUtils;

public class StockSummaryFragment extends BaseStatFragment {
    App app;
    TextView quantityText;
    TextView volumeText;
    TextView unitText;
    LineChart chart;
    TableLayout overviewTable;

    ArrayList<Entry> entries;                                       //values to build the chart
    int calcId = 1;                                                 //select calculator type to load entries
    /**
     * Decides between m3 and board-foot labels in the totals and in every table row.
     */
    private boolean metricUnits = true;
    /**
     * The pattern allows only one fraction digit, but onAttach raises this to two.
     */
    DecimalFormat volumeFormat = new DecimalFormat("#.#");

    public StockSummaryFragment() {
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.lblTotal);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle bundle = getArguments();
        app = (App) getActivity().getApplication();
        // Overrides the pattern's single fraction digit, so 3.456 formats as 3.46; the minimum
        // integer digit makes 0.5 print as 0.5 rather than .5.
        volumeFormat.setMaximumFractionDigits(2);
        volumeFormat.setMinimumIntegerDigits(1);
        if (bundle != null) {
            // When the key is missing, the default 1 applies, which selects the log calculator.
            calcId = bundle.getInt("calcId", 1);
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The preference is stored as text, so only the exact string "true" means metric; an unset
        // preference counts as metric.
        metricUnits = sharedPreferences.getString("metricPref", "true").equals("true");
        try {
            // Any exception from setting the activity title is only printed, so the chart data
            // still loads.
            getActivity().setTitle(calcId == 1 ? R.string.lblLog : R.string.lblTimber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sums volume per date for the chosen type over dates no older than three months before
        // today, oldest first; each date becomes one chart point.
        Cursor c = app.getDatabase().rawQuery("SELECT d_date, sum(n_volume) ss FROM sstat where d_date >= date('now','-3 month')" +
                " and s_type=" + (calcId == 1 ? "'POLE'" : "'TIMBER'") + " GROUP BY d_date order by d_date", new String[0]);
        if (c.moveToFirst()) {
            entries = new ArrayList<Entry>(c.getCount());
            // X values are running indices, not dates: three dates yield x = 0, 1 and 2, so gaps
            // between the dates do not show on the chart.
            float i = 0;
            do {
                entries.add(new Entry(i, c.getFloat(c.getColumnIndex("ss"))));
                i++;
            } while (c.moveToNext());
        }
        WoodsUtils.closeCursor(c);
    }

    /**
     * Reads the entries loaded in onAttach and the views bound by a subclass. It first writes the
     * headline totals, then builds and styles a single line data set and gives it to the chart,
     * and finally appends the species and assortment rows to the table.
     */
    public void drawChart() {
        updateTotals();
        LineDataSet dataSet = new LineDataSet(entries, getString(calcId == 1 ? R.string.lblLog : R.string.lblTimber));
        dataSet.setValueTextColor(getResources().getColor(R.color.white));
        dataSet.setColor(getResources().getColor(R.color.blue));
        dataSet.setCircleColor(getResources().getColor(R.color.white));
        dataSet.setDrawValues(false);
        dataSet.setDrawCircles(false);
        LineData lineData = new LineData(dataSet);
        chart.setData(lineData);
        chart.getXAxis().setDrawGridLines(true);
        chart.getXAxis().setTextColor(getResources().getColor(R.color.white));
        chart.getAxisLeft().setDrawGridLines(true);
        chart.getAxisLeft().setTextColor(getResources().getColor(R.color.white));
        chart.getLegend().setTextColor(getResources().getColor(R.color.white));
        // Makes the chart redraw with the data and axis styling just set.
        chart.invalidate();
        loadAssortments();
    }

    /**
     * Builds the overview table from the rows on the latest date found anywhere in sstat, grouped
     * by species and quality and ordered by species. Because rows of one species are adjacent, a
     * species header row is inflated whenever the species id changes, followed by one row per
     * assortment. Each header's totals are filled in only when the next species starts or the
     * cursor ends.
     */
    private void loadAssortments() {
        Cursor c = app.getDatabase().rawQuery("select sum(n_quantity) nq, sum(n_volume) nv, i_id_wood, i_id_quality " +
                "from sstat where d_date IN (SELECT max(d_date) FROM sstat) and s_type = " + (calcId == 1 ? "'POLE'" : "'TIMBER'") +
                "group by i_id_wood, i_id_quality order by i_id_wood", new String[0]);
        if (c.moveToFirst()) {
            //Variables for speciesRow
            int woodID = -1;
            float assTotalVolume = 0;
            int assTotalQuantity = 0;
            // Maps each assortment _id to its quality name for the current calculator type; it is
            // looked up for every row below.
            Hashtable<Integer, String> assortments = new Hashtable<Integer, String>();

            //Assortent names
            Cursor assortmentCursor = app.getDatabase().rawQuery("select * from assortment where calcId=" + calcId, new String[0]);
            if (assortmentCursor.moveToFirst()) {
                do {
                    assortments.put(assortmentCursor.getInt(assortmentCursor.getColumnIndex("_id")), assortmentCursor.getString(assortmentCursor.getColumnIndex("quality")));
                } while (assortmentCursor.moveToNext());
            }

            WoodsUtils.closeCursor(assortmentCursor);

            TableRow speciesRow = null;

            do {
                int rowWoodID = c.getInt(c.getColumnIndex("i_id_wood"));
                int assID = c.getInt(c.getColumnIndex("i_id_quality"));

                // Rows are ordered by i_id_wood, so a change of id marks the end of the previous
                // species group.
                if (rowWoodID != woodID) {
                    //Add total volume to the previous row
                    if (speciesRow != null) {
                        TextView tvTotalVolume = speciesRow.findViewById(R.id.tvTotalVolume);
                        // The header's totals are written only now, because they are summed from
                        // the assortment rows that were added after it.
                        tvTotalVolume.setText(volumeFormat.format(assTotalVolume) + " " + getString(metricUnits ? R.string.m3 : R.string.lblMBF));

                        TextView tvTotalQuantity = speciesRow.findViewById(R.id.tvTotalQTY);
                        tvTotalQuantity.setText(assTotalQuantity + " " + getString(R.string.pcs));
                    }
                    LayoutInflater vi = LayoutInflater.from(getActivity().getApplicationContext());
                    speciesRow = (TableRow) vi.inflate(R.layout.stock_overview_species, null);
                    woodID = c.getInt(c.getColumnIndex("i_id_wood"));
                    TextView woodName = speciesRow.findViewById(R.id.tvSpeciesName);
                    woodName.setText(WoodsUtils.getSpeciesName(app, woodID, null), null);

                    // The header and a one-pixel divider go into the table ahead of this species'
                    // assortment rows.
                    overviewTable.addView(speciesRow);
                    overviewTable.addView(createDivider());

                    // Reset so that the new species' totals start from zero.
                    assTotalQuantity = 0;
                    assTotalVolume = 0;
                }
                int assQuantity = c.getInt(c.getColumnIndex("nq"));
                float assVolume = c.getFloat(c.getColumnIndex("nv"));
                LayoutInflater vi = LayoutInflater.from(getActivity().getApplicationContext());
                TableRow assRow = (TableRow) vi.inflate(R.layout.stock_overview_ass, null);
                TextView assVolumeView = assRow.findViewById(R.id.tvVolume);
                assVolumeView.setText(volumeFormat.format(assVolume) + " " + getString(metricUnits ? R.string.m3 : R.string.lblMBF));
                assTotalQuantity += assQuantity;
                // For example, assortments of 2.5 and 1.25 for one species bring assTotalVolume to
                // 3.75, which is shown on that species' header.
                assTotalVolume += assVolume;

                TextView assQuantityView = assRow.findViewById(R.id.tvQTY);
                assQuantityView.setText(assQuantity + " " + getString(R.string.pcs));

                TextView assName = assRow.findViewById(R.id.tvAssName);
                // A quality id with no matching assortment is shown as "-".
                assName.setText(assortments.containsKey(assID) ? assortments.get(assID) : "-");
                overviewTable.addView(assRow);

            } while (c.moveToNext());

            // The loop ends without a further species change, so the last header still needs its
            // totals written here.
            if (speciesRow != null) {
                //Add total volume to the last row
                TextView tvTotalVolume = speciesRow.findViewById(R.id.tvTotalVolume);
                tvTotalVolume.setText(volumeFormat.format(assTotalVolume) + " " + getString(metricUnits ? R.string.m3 : R.string.lblMBF));

                TextView tvTotalQuantity = speciesRow.findViewById(R.id.tvTotalQTY);
                tvTotalQuantity.setText(assTotalQuantity + " " + getString(R.string.pcs));
            }
        }
        WoodsUtils.closeCursor(c);
    }

    private View createDivider() {
        // Full-width white strip, one pixel high, placed after each species header.
        LinearLayout ll = new LinearLayout(getContext());
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        ll.setBackgroundColor(getResources().getColor(R.color.white));
        return ll;
    }

    /**
     * Sums quantity and volume for the chosen type on the latest date found anywhere in sstat, and
     * shows them together with the unit label.
     */
    private void updateTotals() {
        Cursor c = app.getDatabase().rawQuery("select sum(n_quantity) ss, sum(n_volume) sa from sstat " +
                "where d_date IN (SELECT max(d_date) FROM sstat) and s_type=" + (calcId == 1 ? "'POLE'" : "'TIMBER'"), new String[0]);
        if (c.moveToFirst()) {
            quantityText.setText("" + c.getInt(c.getColumnIndex("ss")));
            volumeText.setText(volumeFormat.format(c.getFloat(c.getColumnIndex("sa"))));
        }
        WoodsUtils.closeCursor(c);
        // Non-metric units use the MDF_BOARD string here, whereas the table rows use lblMBF.
        unitText.setText(metricUnits ? R.string.m3 : R.string.MDF_BOARD);
    }
}
