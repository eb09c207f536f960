/*
 * Shows a checkbox list of species split by header rows, and records the user's choice directly in
 * the favorite flag of each ListItem in the list handed to the constructor, so the caller sees the
 * changes in its own list. Rows are told apart by groupId: -1 and -2 are headers with a styled
 * title and no checkbox, and 0 or above is a species row with a checkbox and a second line from
 * name. A click on a checkbox sets the flag of the item whose position is stored in the box's tag,
 * and getSelected later collects every flagged item.
 */
package sk.raltelin.woods_converter.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

import sk.raltelin.woods_converter.ListItem;
import sk.raltelin.woods_converter.R;

public class FavoriteSpeciesAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    ArrayList<ListItem> species;
    Boolean firstTime;

    /**
     * Reads the position from the tag that getView sets on species rows only; headers hide their
     * box, so they cannot be clicked.
     */
    View.OnClickListener onBoxClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            CheckBox cb = (CheckBox) v;
            if (cb.isChecked()) {
                species.get((Integer) cb.getTag()).favorite = true;
            } else {
                species.get((Integer) cb.getTag()).favorite = false;
            }
        }
    };

    CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int pos = (Integer) buttonView.getTag();
            if (species.get(pos).groupId > 0) {
                species.get(pos).favorite = isChecked;
            }
        }
    };

    /**
     * Changes only the flags, headers included; visible rows show the new state once getView runs
     * for them again.
     */
    public void selectAll() {
        for (ListItem li : species) {
            li.favorite = true;
        }
    }

    public void deselectAll() {
        for (ListItem li : species) {
            li.favorite = false;
        }
    }

    /**
     * When the preference firstTime is missing or true, every item starts as a favorite, so a new
     * user begins with all species selected.
     */
    public FavoriteSpeciesAdapter(Context context, ArrayList<ListItem> species) {
        this.context = context;
        this.species = species;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        firstTime = sharedPrefs.getBoolean("firstTime", true);

        if (firstTime) {
            for (ListItem li : this.species) {
                li.favorite = true;
            }
        }
    }

    public int getCount() {
        return species.size();
    }

    public Object getItem(int position) {
        return species.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view keeps its old state, so each branch below sets the visibility of all
        // three views again.
        View v = (convertView == null) ? inflater.inflate(R.layout.species_fav_pref_item, parent, false) : convertView;

        TextView tvTitle = (TextView) v.findViewById(R.id.tvSpeciesTitle);
        CheckBox cb = (CheckBox) v.findViewById(R.id.cbSpociesFav);
        TextView tvSubTitle = (TextView) v.findViewById(R.id.tvLatinName);
        cb.setOnClickListener(onBoxClickListener);

        ListItem li = getSpecies(position);
        if (li.groupId == -1) {
            tvTitle.setText(li.displayName);
            tvTitle.setVisibility(View.VISIBLE);
            cb.setVisibility(View.GONE);
            tvSubTitle.setVisibility(View.GONE);

            tvTitle.setTextAppearance(context, R.style.favSpeciesHeader);
            cb.setChecked(false);
        } else if (li.groupId == -2) {
            tvTitle.setText(li.displayName);
            tvTitle.setVisibility(View.VISIBLE);
            cb.setVisibility(View.GONE);
            tvSubTitle.setVisibility(View.GONE);

            tvTitle.setTextAppearance(context, R.style.favSpeciesHeader);
            cb.setChecked(false);
        } else if (li.groupId >= 0) {
            tvTitle.setVisibility(View.GONE);
            cb.setVisibility(View.VISIBLE);
            cb.setText(li.displayName);
            // The tag links the box to this position for onBoxClickListener, and setChecked then
            // shows the stored flag.
            cb.setTag(position);
            cb.setChecked(li.favorite);
            tvSubTitle.setVisibility(View.VISIBLE);
            tvSubTitle.setText(li.name);
        }
        return v;
    }

    ListItem getSpecies(int pos) {
        return ((ListItem) getItem(pos));
    }

    /**
     * Walks the list in order, so the result keeps list order; header items are included whenever
     * their flag is set, for example after selectAll or on first use.
     */
    public ArrayList<ListItem> getSelected() {
        ArrayList<ListItem> result = new ArrayList<ListItem>();
        for (ListItem s : species) {
            if (s.favorite) {
                result.add(s);
            }
        }

        return result;
    }
}
