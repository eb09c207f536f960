/*
 * Draws each row of a recorded tally table from a cursor, one text cell per column in the order of
 * the Stage list given to the constructor. newView builds the cells once per row view and gives
 * each cell an id that names its Stage. bindView then fills only the cells it finds by those ids,
 * so a column missing from the list is neither created nor read from the cursor. When the adapter
 * runs inside RecorderActivity, the row whose _id equals the activity's current record id gets a
 * highlight background.
 */
package sk.raltelin.woods_converter.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.activity.RecorderActivity;
import sk.raltelin.woods_converter.activity.RecorderActivity.Stage;

public class RecorderCursorAdapter extends CursorAdapter {
    private final LayoutInflater inflater;
    /**
     * Null when the context is not a RecorderActivity; bindView then highlights no row.
     */
    RecorderActivity recorder;

    /**
     * Both formats are used only on non-zero values: decimalFormat shows up to two decimals with
     * at least one integer digit, so 0.456 prints as 0.46, and integerFormat rounds to a whole
     * number, so 12.6 prints as 13.
     */
    DecimalFormat decimalFormat = new DecimalFormat("#.#");
    DecimalFormat integerFormat = new DecimalFormat("#");

    private ArrayList<Stage> columns;

    public RecorderCursorAdapter(Activity context, Cursor c, boolean autoRequery, ArrayList<Stage> columns, boolean online) {
        super(context, c, autoRequery);
        if (context instanceof RecorderActivity) {
            recorder = (RecorderActivity) context;
        }
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.columns = columns;

        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setMinimumIntegerDigits(1);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.recorder_linear_layout_template, parent, false);
        // The row is given the full width of the list, with its height set by its cells.
        v.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), AbsListView.LayoutParams.WRAP_CONTENT));

        for (Stage s : this.columns) {
            TextView tView;
            View llValue;
            // Each cell is inflated without being attached, so it is added only when its Stage has
            // a case below.
            llValue = inflater.inflate(R.layout.recorder_value_table_template, v, false);
            tView = (TextView) llValue.findViewById(R.id.tv);

            switch (s) {
                case LENGTH:
                    tView.setId(R.id.rLength);
                    break;
                case WIDTH:
                    tView.setId(R.id.rWidth);
                    break;
                case THICKNESS:
                    tView.setId(R.id.rThickness);
                    break;
                case QTY:
                    tView.setId(R.id.rQTY);
                    break;
                case ASSORTMENT:
                    tView.setId(R.id.rAssortment);
                    break;
                case D_BIG:
                    tView.setId(R.id.rDiamBig);
                    break;
                case D_SMALL:
                    tView.setId(R.id.rDiamSmall);
                    break;
                case D_MIDDLE:
                    tView.setId(R.id.rDiamMid);
                    break;
                case RESULT:
                    tView.setId(R.id.rResult);
                    break;
                default:
                    // columns without a cell are not shown
                    continue;
            }
            v.addView(llValue);
        }

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // With no activity, selectedId is -1 and no row matches; with one, the row with the
        // current record id gets recorderCurrentRow as its background and all others the default
        // tally colour.
        long selectedId = recorder == null ? -1 : recorder.getRecordId();
        long actuallId = cursor.getInt(cursor.getColumnIndex("_id"));
        boolean currentRow = selectedId == actuallId;
        int bgColor = context.getResources().getColor(R.color.recorder_tallies_actual_background);

        if (recorder != null) {
            if (currentRow) {
                bgColor = context.getResources().getColor(R.color.recorderCurrentRow);
            }
        }

        // A positive isSi marks a row stored in SI units; it chooses the result scale and the
        // width and thickness format below.
        boolean isSi = cursor.getInt(cursor.getColumnIndex("isSi")) > 0;

        // Zero values in the numeric cells are shown as this single space, so an unset measure
        // leaves a blank cell that still takes the row background.
        String spacePlaceHolder = " ";

        if (view.findViewById(R.id.rLength) != null) {
            float lenght = cursor.getFloat(cursor.getColumnIndex("length"));
            ((TextView) view.findViewById(R.id.rLength)).setText(lenght == 0 ? spacePlaceHolder : decimalFormat.format(lenght));

            view.findViewById(R.id.rLength).setBackgroundColor(bgColor);
        }

        if (view.findViewById(R.id.rDiamSmall) != null) {
            Float dSmall = cursor.getFloat(cursor.getColumnIndex("d_small"));
            ((TextView) view.findViewById(R.id.rDiamSmall)).setText("" + (dSmall == 0 ? spacePlaceHolder : integerFormat.format(dSmall)));
            view.findViewById(R.id.rDiamSmall).setBackgroundColor(bgColor);
        }

        if (view.findViewById(R.id.rDiamMid) != null) {
            Float dMid = cursor.getFloat(cursor.getColumnIndex("d_mid"));
            ((TextView) view.findViewById(R.id.rDiamMid)).setText("" + (dMid == 0 ? spacePlaceHolder : integerFormat.format(dMid)));
            view.findViewById(R.id.rDiamMid).setBackgroundColor(bgColor);
        }

        if (view.findViewById(R.id.rDiamBig) != null) {
            Float dBig = cursor.getFloat(cursor.getColumnIndex("d_big"));
            ((TextView) view.findViewById(R.id.rDiamBig)).setText("" + (dBig == 0 ? spacePlaceHolder : integerFormat.format(dBig)));
            view.findViewById(R.id.rDiamBig).setBackgroundColor(bgColor);
        }

        // For non-SI rows the stored result is divided by 1000 before formatting, so 2500 shows as
        // 2.5; SI rows show the stored value.
        if (view.findViewById(R.id.rResult) != null) {
            Float result = cursor.getFloat(cursor.getColumnIndex("result"));
            ((TextView) view.findViewById(R.id.rResult)).setText(result == 0 ? spacePlaceHolder : decimalFormat.format(isSi ? result : result / 1000));

            view.findViewById(R.id.rResult).setBackgroundColor(bgColor);
        }

        // Assortment text is shown as stored and has no zero or blank check.
        if (view.findViewById(R.id.rAssortment) != null) {
            String quality = cursor.getString(cursor.getColumnIndex("ass_text"));
            ((TextView) view.findViewById(R.id.rAssortment)).setText(quality);

            view.findViewById(R.id.rAssortment).setBackgroundColor(bgColor);
        }

        // Zero shows as a blank; any other count is printed as a plain integer.
        if (view.findViewById(R.id.rQTY) != null) {
            int qty = cursor.getInt(cursor.getColumnIndex("qty"));
            ((TextView) view.findViewById(R.id.rQTY)).setText("" + (qty == 0 ? spacePlaceHolder : qty));

            view.findViewById(R.id.rQTY).setBackgroundColor(bgColor);
        }

        // SI thickness and width are rounded to whole numbers, so 25.4 shows as 25, while non-SI
        // values keep up to two decimals, so 1.25 shows as 1.25.
        if (view.findViewById(R.id.rThickness) != null) {
            float thickness = cursor.getFloat(cursor.getColumnIndex("thickness"));
            ((TextView) view.findViewById(R.id.rThickness)).setText(thickness == 0 ? spacePlaceHolder : isSi ? integerFormat.format(thickness) : decimalFormat.format(thickness));

            view.findViewById(R.id.rThickness).setBackgroundColor(bgColor);
        }

        if (view.findViewById(R.id.rWidth) != null) {
            float width = cursor.getFloat(cursor.getColumnIndex("width"));
            ((TextView) view.findViewById(R.id.rWidth)).setText(width == 0 ? spacePlaceHolder : isSi ? integerFormat.format(width) : decimalFormat.format(width));

            view.findViewById(R.id.rWidth).setBackgroundColor(bgColor);
        }
    }

}
