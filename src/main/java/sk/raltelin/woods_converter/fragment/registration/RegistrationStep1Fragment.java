/*
 * Binds the registration form through AndroidAnnotations view notification. onCreate makes this
 * fragment's own notifier current, registers the fragment with it, and then restores the previous
 * notifier. After the view exists, onViewCreated fires the notifier, and onViewChanged looks up
 * each form view, wires the register button and fills the spinners. onDestroyView clears the root
 * and every view field so destroyed views are not kept.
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

public final class RegistrationStep1Fragment extends RegistrationFragment implements HasViews, OnViewChangedListener
{
    private View rootView;

    private final OnViewChangedNotifier delegate = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // delegate has to be the current notifier while registerDelegate runs, so the fragment
        // registers with this fragment's own notifier. The previous notifier is put back after
        // super.onCreate.
        OnViewChangedNotifier previousDelegate = OnViewChangedNotifier.replaceNotifier(delegate);
        registerDelegate(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousDelegate);
    }

    @Override
    public <T extends View> T internalFindViewById(int id)
    {
        // Returns null before onCreateView and after onDestroyView, when rootView is unset.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inherited support Fragment onCreateView returns null, so fragment_registration1 is
        // inflated here.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_registration1, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        spinnerCountry = null;
        spinnerLang = null;
        etPassword = null;
        etPasswordConfirm = null;
        etName = null;
        etEmail = null;
        btnRegister = null;
    }
    private void registerDelegate(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notifier fires only after super.onViewCreated, by which time rootView is set, so
        // internalFindViewById can find the views.
        delegate.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        spinnerCountry = finder.internalFindViewById(R.id.spCountry);
        spinnerLang = finder.internalFindViewById(R.id.spLang);
        etPassword = finder.internalFindViewById(R.id.edPass);
        etPasswordConfirm = finder.internalFindViewById(R.id.edPass2);
        etName = finder.internalFindViewById(R.id.edName);
        etEmail = finder.internalFindViewById(R.id.edEmail);
        btnRegister = finder.internalFindViewById(R.id.btnRegister);
        // If the layout has no button, no click listener is set and register cannot be triggered
        // from this screen.
        if (btnRegister != null) {
            btnRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RegistrationStep1Fragment.this.register();
                }
            });
        }
        // loadLocales uses both spinners, so it has to run after the lookups above.
        loadLocales();
    }
}
