/*
 * Second registration screen that inflates fragment_registration2. It uses the same
 * AndroidAnnotations notifier pattern as step one but binds no views. When the view is created,
 * the notifier calls onViewChanged, and that only runs the inherited onLoadData hook.
 */
package sk.raltelin.woods_converter.fragment.registration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import sk.raltelin.woods_converter.R;

public final class RegistrationStep2Fragment extends RegistrationBaseFragment implements HasViews, OnViewChangedListener
{
    private View rootView;

    private final OnViewChangedNotifier delegate = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The order is the same as in step one: delegate is made current while registerDelegate
        // runs, and the previous notifier is restored after super.onCreate.
        OnViewChangedNotifier previousDelegate = OnViewChangedNotifier.replaceNotifier(delegate);
        registerDelegate(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousDelegate);
    }


    @Override
    public <T extends View> T internalFindViewById(int id)
    {
        // Null is returned whenever no view exists, before onCreateView or after onDestroyView.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            // The inherited onCreateView returns null, so the step two layout is inflated here.
            rootView = inflater.inflate(R.layout.fragment_registration2, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }
    private void registerDelegate(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        delegate.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // onLoadData is empty in RegistrationBaseFragment, so this step only shows its layout.
        onLoadData();
    }
}
