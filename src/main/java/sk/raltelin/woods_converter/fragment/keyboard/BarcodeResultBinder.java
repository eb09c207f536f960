/*
 * Binds the barcode results dialog's views to BarcodeResultDialog. As on the input screen,
 * onCreate briefly makes a private notifier current so that inject can register this dialog on it.
 * onViewCreated then fires the notifier, which calls onViewChanged to fetch the list, add button
 * and barcode label. It also hooks the cancel button to closeDialog and loads the matching rows.
 */
package sk.raltelin.woods_converter.fragment.keyboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import sk.raltelin.woods_converter.R;

/**
 * A class, generated
 * by the AndroidAnnotationProcessor.
 */
public final class BarcodeResultBinder extends BarcodeResultDialog implements HasViews, OnViewChangedListener {
    private View rootView;
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap is needed because inject registers on the current notifier; restoring the
        // previous one afterwards leaves other components unaffected.
        OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(injector);
        inject(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousInjector);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Falls back to the results layout, inflated unattached, when the parent gives no view.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_barcode_result, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view fields become null here, so loadResults must not run again until onViewChanged
        // binds them again.
        rootView = null;
        resultsList = null;
        addButton = null;
        barcodeLabel = null;
    }

    private void inject(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        injector.notifyViewChanged((HasViews) this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        resultsList = (ListView) hasViews.internalFindViewById(R.id.lvResults);
        addButton = (Button) hasViews.internalFindViewById(R.id.btnAdd);
        barcodeLabel = (TextView) hasViews.internalFindViewById(R.id.tvBarcode);
        {
            View view = hasViews.internalFindViewById(R.id.btnCancel);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeDialog();
                    }
                });
            }
        }
        // Comes last because loadResults writes to the label, list and add button fetched above.
        loadResults();
    }

}
