/*
 * Backs a spinner with a string array: the closed spinner uses ArrayAdapter's own row, built from
 * the resource id given to the constructor, while each open drop-down row is inflated from a
 * custom layout and filled from the same array by position.
 */
package sk.raltelin.woods_converter.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import sk.raltelin.woods_converter.R;

public class DropDownAdapter extends ArrayAdapter<String> {
    Activity activity;
    String[] items;
    LayoutInflater inflater;

    public DropDownAdapter(Activity activity, int textViewResourceId,
                           String[] items) {
        super(activity, textViewResourceId, items);

        this.activity = activity;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; only a new row is inflated, and in both cases its text
        // view gets items[position].
        if (convertView == null) {
            inflater = (LayoutInflater.from(activity));
            convertView = inflater.inflate(R.layout.simple_spinner_dropdown, parent, false);
        }
        TextView textView = (TextView) convertView
                .findViewById(R.id.tvSpinnerDropDown);
        textView.setText(items[position]);

        return convertView;
    }
}
