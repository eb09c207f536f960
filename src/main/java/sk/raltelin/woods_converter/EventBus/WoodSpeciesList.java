package sk.raltelin.woods_converter.EventBus;

import java.util.ArrayList;

import sk.raltelin.woods_converter.ListItem;

/**
 * Class used to pass ArrayList of Wood Species via EventBus
 */

public class WoodSpeciesList {
    public ArrayList<ListItem> species;
    public int id=-1;

    /**
     * Copies values into a new list, so the caller can change its own list afterwards; the items
     * themselves are shared, not copied.
     */
    public WoodSpeciesList(ArrayList<ListItem> values, int id) {
        species = new ArrayList<>(values.size());
        species.addAll(values);
        this.id=id;
    }
}
