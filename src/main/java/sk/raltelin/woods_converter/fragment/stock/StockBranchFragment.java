/*
 * Supplies the stock-branch tab title to BaseStatFragment, resolved from a string resource through
 * the given context.
 */
package sk.raltelin.woods_converter.fragment.stock;

import android.content.Context;

import sk.raltelin.woods_converter.R;

public class StockBranchFragment extends BaseStatFragment {

    public StockBranchFragment() {
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.lblStockBranch);
    }
}
