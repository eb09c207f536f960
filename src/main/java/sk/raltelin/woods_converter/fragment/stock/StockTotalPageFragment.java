/*
 * Binds the totals layout's views into the fields StockSummaryFragment uses and then draws its
 * totals, chart and table. During onCreate, this fragment's own notifier is made current so that
 * init's listener registration attaches to it. onViewCreated fires that notifier, and
 * onViewChanged then looks up each view through internalFindViewById on the stored content view.
 * onDestroyView clears the content view and every bound field.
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

public final class StockTotalPageFragment extends StockSummaryFragment implements HasViews, OnViewChangedListener {
    private View contentView;
    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    public StockTotalPageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        init(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restores the notifier that was current before onCreate, so it does not stay replaced.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView;
        // Yields null before onCreateView has run or after onDestroyView.
        return view == null ? null : view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        // The totals layout is inflated only when the superclass returns no view.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_stock_total_page, container, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView = null;
        quantityText = null;
        volumeText = null;
        unitText = null;
        chart = null;
        overviewTable = null;
    }

    private void init(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        quantityText = hasViews.internalFindViewById(R.id.tvQTY);
        volumeText = hasViews.internalFindViewById(R.id.tvVolume);
        unitText = hasViews.internalFindViewById(R.id.tvTotalVolumeUnit);
        chart = hasViews.internalFindViewById(R.id.chart);
        overviewTable = hasViews.internalFindViewById(R.id.tblOverview);
        // drawChart needs all five views bound first; it runs each time the view is created, while
        // the chart entries come from onAttach.
        drawChart();
    }
}
