/*
 * Shows ListItems in one of two layouts, chosen by the layout resource given to the constructor.
 * With species_keyboard_listview_template each row is a single title from toString, greyed for
 * negative groupIds. With any other layout each row is either a header (groupId -1 or -2) or a
 * species checkbox with its latin name line. setSelected stores one item and redraws the list, and
 * a checkbox row is checked when its groupId equals the selected item's groupId.
 */
package sk.raltelin.woods_converter.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import sk.raltelin.woods_converter.ListItem;
import sk.raltelin.woods_converter.R;

public class SpeciesListAdapter extends ArrayAdapter<ListItem> {

    private final LayoutInflater inflater;
    private int layoutRes;
    private boolean checkable = true;

    ListItem selected;

    public SpeciesListAdapter(Context context, int resource, List<ListItem> objects, boolean checkable) {
        super(context, resource, objects);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutRes = resource;
        this.checkable = checkable;
    }

    public void setSelected(ListItem li) {
        selected = li;
        this.notifyDataSetChanged();
    }

    public ListItem getSelected() {
        return selected;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Views are looked up once per new row and kept in a ViewHolder in the row's tag; only the
        // fields used by the chosen layout are set, so the others stay null.
        if (convertView == null) {
            convertView = this.inflater.inflate(layoutRes, parent, false);
            holder = new ViewHolder();
            if (layoutRes == R.layout.species_keyboard_listview_template) {
                holder.title = (TextView) convertView.findViewById(R.id.btnSpeciesText);
            } else {
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.cbSpociesFav);
                holder.latinName = (TextView) convertView.findViewById(R.id.tvLatinName);
                holder.title = (TextView) convertView.findViewById(R.id.tvSpeciesTitle);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ListItem li = getItem(position);
        if (layoutRes == R.layout.species_keyboard_listview_template) {
            holder.title.setText(li.toString());

            // Negative groupIds mark header rows, shown grey; all others are black.
            if (li.groupId < 0) {
                holder.title.setTextColor(Color.parseColor("#A2A2A2"));
            } else {
                holder.title.setTextColor(Color.BLACK);
            }
        } else {
            if (selected == null) {
                holder.checkBox.setChecked(false);
            } else {
                // Matching is by groupId, not by item, so every row that shares the selected
                // groupId is checked.
                holder.checkBox.setChecked(li.groupId == selected.groupId);
            }

            switch (li.groupId) {
                case -1: //headers
                case -2:
                    holder.title.setText(li.displayName);
                    holder.title.setVisibility(View.VISIBLE);
                    holder.checkBox.setVisibility(View.GONE);
                    holder.latinName.setVisibility(View.GONE);

                    holder.title.setTextColor(Color.parseColor("#A2A2A2"));
                    holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.fzTitleSpeciesType));
                    holder.title.setTypeface(null, Typeface.BOLD);

                    // The box of a header is always unchecked, even when its groupId matches the
                    // selection.
                    holder.checkBox.setChecked(false);

                    break;
                default:
                    // A recycled header leaves its size and bold face on the title, which is
                    // hidden here; only the colour is reset.
                    holder.title.setTextColor(Color.BLACK);
                    holder.title.setVisibility(View.GONE);
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.checkBox.setText(li.displayName);
                    holder.latinName.setVisibility(View.VISIBLE);
                    holder.latinName.setText(li.name);
            }
        }

        return convertView;
    }

    private class ViewHolder {
        public TextView title;
        public TextView latinName;
        public CheckBox checkBox;
    }

}
