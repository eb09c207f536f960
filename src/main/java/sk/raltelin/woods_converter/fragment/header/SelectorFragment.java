/*
 * Lets the user pick one header value from a database table and stores the chosen row id in the
 * shared headerActivity.tallyHeader. A subclass sets tableName and selectorType and then calls
 * initList, which creates the adapter and starts the loader. onCreateLoader builds a
 * SelectionLoader that queries either the assortment table, filtered by calcId, or the named table
 * ordered by name. When the cursor arrives, bindCursor reads this selector's current id from
 * tallyHeader, shows the matching row's label and hands the cursor to the adapter. Tapping a row
 * writes its _id into the matching tallyHeader field and marks it as selected.
 */
package sk.raltelin.woods_converter.fragment.header;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import sk.raltelin.woods_converter.App;
import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.WoodsUtils;
import sk.raltelin.woods_converter.adapter.CarrierAdapter;
import sk.raltelin.woods_converter.fragment.tally.TallyLogFragment;

/**
 * Selector of a header value (buyer, seller, branch, operator, carrier or assortment).
 */
public class SelectorFragment extends TallyLogFragment implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {

    /**
     * Calculator id, used to filter assortments.
     */
    protected int calcId;


    /**
     * Decides which tallyHeader field is read and written. ASSORTMENT also switches the query to
     * the assortment table and the shown column from name to quality.
     */
    enum SelectorType {
        BUYER, SELLER, BRANCHES, OPERATORS, CARRIER,ASSORTMENT
    }

    /**
     * Selector type
     */
    public SelectorType selectorType;

    /**
     * Table the values are loaded from.
     */
   protected String tableName;


    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // SelectionLoader only returns Cursor objects, so the raw result can be cast before
        // binding.
        bindCursor(loader, (Cursor) data);

    }


    /**
     * Runs its query directly on the given SQLiteDatabase, not through a content provider, so it
     * sets no URI or projection.
     */
    public static class SelectionLoader extends android.support.v4.content.CursorLoader {
        SelectorType selectorType;
        SQLiteDatabase database;
        String tableName;
        private final int calcType;

        /**
         * Delegates so both entry points run the same query.
         */
        @Override
        public Cursor onLoadInBackground() {
            return loadInBackground();
        }

        /**
         * calcType is only read by the ASSORTMENT query, and tableName only by the other types.
         */
        public SelectionLoader(Context context, SQLiteDatabase database, String tableName, SelectorType selectorType, int calcType) {
            super(context);
            this.database = database;
            this.tableName = tableName;
            this.selectorType = selectorType;
            this.calcType = calcType;
        }

        @Override
        public Cursor loadInBackground() {

            WoodsUtils.logPair("",tableName);

            if (selectorType == SelectorType.ASSORTMENT) {
                // Assortments are filtered by calculator. With calcType 1, "1" is bound as the
                // calcId parameter and rows come back sorted by their quality text.
                return database.rawQuery("select * from assortment where calcId = ? order by quality", new String[]{"" + calcType});
            } else {
                // tableName is concatenated into the SQL, so it must be a table name set by a
                // subclass, such as sellers. That table needs _id and name columns, because
                // bindCursor and onItemClick read them.
                return database.rawQuery("select * from " + tableName + " order by name", new String[]{});
            }
        }


    }

    public void setCalcId(int calcId) {
        this.calcId = calcId;

    }


    @Override
    public void onResume() {
        super.onResume();
        // bindCursor clears enabled after a load, so returning to the fragment makes the existing
        // loader query again and picks up changed rows or header values.
        if (!enabled)
            getLoaderManager().getLoader(ID_LOADER).forceLoad();


    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
         // The adapter's item is the cursor moved to the clicked position, so the id and label
         // below come from that row.
         Cursor cursor = (Cursor) adapter.getItem(position);
        int selectedId = cursor.getInt(cursor.getColumnIndex("_id"));

        switch (selectorType) {

            case BUYER: {
                headerActivity.tallyHeader.buyerId = selectedId;
                break;
            }
            case CARRIER: {
                headerActivity.tallyHeader.carrierId = selectedId;
                break;
            }

            case BRANCHES: {
                headerActivity.tallyHeader.branchId = selectedId;

                break;
            }

            case SELLER: {
                headerActivity.tallyHeader.sellerId = selectedId;
                break;
            }

            case OPERATORS: {
                headerActivity.tallyHeader.operatorId = selectedId;
                break;
            }
            case ASSORTMENT: {
                headerActivity.tallyHeader.assortmentId = selectedId;
                break;
            }
        }
        // Shows the clicked row's label (quality for assortments, name otherwise), then moves the
        // adapter's selection and redraws the list.
        showSelectedValue(cursor.getString(cursor.getColumnIndex(selectorType==SelectorType.ASSORTMENT?"quality":"name")) );
       adapter.setSelectedId(selectedId);
       adapter.notifyDataSetChanged();



    }

    public void initList() {
        // Must run after tableName and selectorType are set, because onCreateLoader reads both.
        // The adapter starts without a cursor and gets one in bindCursor. Its last argument is 70
        // for assortments and calcId otherwise.
        adapter = new CarrierAdapter(headerActivity, null, true, selectorType == SelectorType.ASSORTMENT ? 70 : calcId);
            getLoaderManager().initLoader(ID_LOADER, null, this);


    }


    public void showSelectedValue(String text) {
       // Before onCreateView there is no view, so the label is skipped; bindCursor can run in that
       // state.
       if(getView()!=null)
           ((TextView)getView().findViewById(R.id.tvSelectedValue)).setText(text);
    }


    private static final int ID_LOADER = 1;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        switch (id) {
            case ID_LOADER: {
                // Takes calcId at creation time, so setCalcId must be called before initList for
                // the assortment filter to use it.
                return new SelectionLoader(headerActivity, ((App) headerActivity.getApplication()).getDatabase(), tableName, selectorType, calcId);
            }
            default:
                return null;

        }
    }

    public void bindCursor(Loader<Cursor> loader, Cursor data) {

        switch (loader.getId()) {
            case ID_LOADER: {
                // Starts at "-" so the label stays "-" when the cursor is empty or no row matches
                // the stored id.
                enabled = false;
                showSelectedValue("-");
                // An empty cursor is never handed to the adapter, so the adapter keeps its
                // previous cursor and selection.
                if (data.moveToFirst()) {
                    int selectId=0;
                    switch (selectorType) {

                        case BUYER: {
                            selectId = headerActivity.tallyHeader.buyerId;
                            break;
                        }
                        case CARRIER: {
                            selectId = headerActivity.tallyHeader.carrierId;
                            break;
                        }

                        case BRANCHES: {
                            selectId = headerActivity.tallyHeader.branchId;

                            break;
                        }

                        case SELLER: {
                            selectId = headerActivity.tallyHeader.sellerId;
                            break;
                        }

                        case OPERATORS: {
                            selectId = headerActivity.tallyHeader.operatorId;
                            break;
                        }
                        case ASSORTMENT: {
                            selectId = headerActivity.tallyHeader.assortmentId;
                            break;
                        }
                    }
                    // Linear scan for the stored id. For example, with sellerId 3 the loop stops
                    // at the row whose _id is 3 and shows its name. With no match, the label stays
                    // "-".
                    do {
                        if (data.getInt(data.getColumnIndex("_id")) == selectId) {
                            showSelectedValue(data.getString(data.getColumnIndex(selectorType == SelectorType.ASSORTMENT ? "quality" : "name")));

                            break;
                        }
                    } while (data.moveToNext());
                    adapter.setSelectedId(selectId);
                    adapter.changeCursor(data);

                }

                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }
}
