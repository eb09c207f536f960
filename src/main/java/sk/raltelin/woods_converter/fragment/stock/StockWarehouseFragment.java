/*
 * Gives the branch-stock fragment a content view, inflating the warehouse layout when the
 * superclass supplies none, and keeps that view for internalFindViewById lookups until the view is
 * destroyed. It makes its own notifier current around onCreate and fires it after view creation.
 * Because init is empty and the class registers no listener, nothing is bound when the notifier
 * fires.
 */
package sk.raltelin.woods_converter.fragment.stock;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

import sk.raltelin.woods_converter.R;

public final class StockWarehouseFragment extends StockBranchFragment implements HasViews {
    private View contentView;
    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    public StockWarehouseFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is put back once creation finishes.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        init(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = this.contentView;
        // Yields null before onCreateView has run or after onDestroyView clears the view.
        return view == null ? null : view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_stock_warehouse_page, container, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier.notifyViewChanged(this);
    }

    private void init(Bundle savedInstanceState) {}
}
