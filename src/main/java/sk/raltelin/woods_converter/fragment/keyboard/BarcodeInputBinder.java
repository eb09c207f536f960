/*
 * Binds the barcode entry screen's views to BarcodeInputFragment and wires up its close button.
 * During onCreate a private notifier is briefly made current so that inject can register this
 * fragment on it. After the view exists, onViewCreated fires that notifier, which calls
 * onViewChanged to fetch the entry text and close button and then open the keyboards.
 * onDestroyView drops the view references so the next view binds them again.
 */
package sk.raltelin.woods_converter.fragment.keyboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import sk.raltelin.woods_converter.R;

/**
 * A class, generated
 * by the AndroidAnnotationProcessor.
 */
public final class BarcodeInputBinder extends BarcodeInputFragment implements HasViews, OnViewChangedListener {
    private View rootView;
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The registration in inject goes to whichever notifier is current, so the private one
        // must be swapped in first and the previous one restored afterwards, or onViewChanged
        // would never be called.
        OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(injector);
        inject(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousInjector);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null while no view exists, so any lookup before onCreateView or after
        // onDestroyView yields null.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The parent's view is used when it gives one; otherwise the add-barcode layout is
        // inflated unattached, because the fragment manager adds it to the container itself.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_add_barcode, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        entryText = null;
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
        entryText = (TextView) hasViews.internalFindViewById(R.id.tvRecorderResultEntry);
        {
            View view = hasViews.internalFindViewById(R.id.btnClose);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeScreen();
                    }
                });
            }
        }
        // Runs last so that entryText is bound before any key from the new keyboards can reach it.
        showKeyboard();
    }

}
