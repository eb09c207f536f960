/*
 * Binds the stock-detail layout's views into the fields inherited from StockDetailFragment and
 * then refreshes them. onCreate makes this fragment's own notifier the current one while init
 * registers the fragment as its listener, so the registration lands on that notifier.
 * onViewCreated later fires the notifier, and its onViewChanged callback looks up each view
 * through internalFindViewById on the stored content view and then calls refresh. onDestroyView
 * drops the content view and every bound view field, so none of them outlives the view hierarchy.
 */
package sk.raltelin.woods_converter.fragment.stock;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import sk.raltelin.woods_converter.R;

public final class StockPageFragment extends StockDetailFragment implements HasViews, OnViewChangedListener {
    private View contentView;
    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    public StockPageFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this instance's notifier so that the registration made in init attaches to it;
        // the previous notifier is put back once creation finishes.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        init(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = this.contentView;
        // Yields null before onCreateView has run or after onDestroyView, when no content view is
        // held.
        return view == null ? null : view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        // The stock-page layout is inflated only when the superclass supplies no view of its own.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_stock_stock_page, container, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView = null;
        valueText = null;
        currencyLabel = null;
        volumeUnitLabel = null;
        volumeText = null;
        quantityText = null;
        chart = null;
        sellTable = null;
        purchaseTable = null;
    }

    private void init(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired after the superclass handling, so onViewChanged runs against the finished content
        // view.
        onViewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        valueText = hasViews.internalFindViewById(R.id.tvOnStockAmount);
        currencyLabel = hasViews.internalFindViewById(R.id.tvCurrency);
        volumeUnitLabel = hasViews.internalFindViewById(R.id.tvUnit);
        volumeText = hasViews.internalFindViewById(R.id.tvVolume);
        quantityText = hasViews.internalFindViewById(R.id.tvQTY);
        chart = hasViews.internalFindViewById(R.id.chart);
        sellTable = hasViews.internalFindViewById(R.id.tblOverviewSell);
        purchaseTable = hasViews.internalFindViewById(R.id.tblOverviewBuy);
        // refresh is called only after all eight fields are assigned; an id that is absent from
        // the layout leaves its field null.
        refresh();
    }
}
