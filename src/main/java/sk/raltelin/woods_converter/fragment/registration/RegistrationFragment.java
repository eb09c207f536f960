/*
 * Registration form logic. register checks the fields in a fixed order and focuses the first one
 * that fails. It then sends the email, password, name and the selected country and language codes
 * through App.getApi().register. While the fragment is started it is subscribed on the EventBus,
 * and a RegistrationReply event either swaps in RegistrationStep2Fragment or shows the server's
 * message. The view fields are not looked up here: RegistrationStep1Fragment assigns them and then
 * calls loadLocales, which fills both spinners.
 */
package sk.raltelin.woods_converter.fragment.registration;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

import sk.raltelin.woods_converter.App;
import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.WoodsUtils;
import sk.raltelin.woods_converter.adapter.CountryAdapter;
import sk.raltelin.woods_converter.adapter.LanguageAdapter;
import sk.raltelin.woods_converter.network.ResponseCallback;
import sk.raltelin.woods_converter.network.POJO.RegistrationReply;

public class RegistrationFragment extends Fragment
{
    Spinner spinnerCountry;
    Spinner spinnerLang;
    EditText etPassword;
    EditText etPasswordConfirm;
    EditText etName;
    EditText etEmail;
    Button btnRegister;
    ProgressDialog progressDialog;
    ArrayList<Locale> countries;
    ArrayList<Locale> languages;
    CountryAdapter countryAdapter;
    LanguageAdapter languageAdapter;
    private Call<RegistrationReply> registerCall;

    public void register()
    {
        WoodsUtils.hideKeyboard(getActivity(), btnRegister);
        if (isEmpty(etName))
        {
            etName.requestFocus();
            return;
        }
        if (isEmpty(etEmail))
        {
            etEmail.requestFocus();
            return;
        }
        // A password of five characters or fewer fails, so at least six are needed.
        if (isEmpty(etPassword) || etPassword.getText().toString().length() <= 5)
        {
            etPassword.requestFocus();
            return;
        }
        if (isEmpty(etPasswordConfirm))
        {
            etPasswordConfirm.requestFocus();
            return;
        }
        // A confirmation that does not match shows a long toast and moves no focus.
        if (!etPasswordConfirm.getText().toString().equals(etPassword.getText().toString()))
        {
            Toast.makeText(getContext(), R.string.msgPassMiss, Toast.LENGTH_LONG).show();
            return;
        }

        // The spinner items are the Locale objects put into the adapters by loadLocales. Only the
        // country code and language code are sent, not the display names.
        String country = ((Locale) spinnerCountry.getSelectedItem()).getCountry();
        String lang = ((Locale) spinnerLang.getSelectedItem()).getLanguage();

        registerCall = App.getApi().register(etEmail.getText().toString().trim(), etPassword.getText().toString().trim(),
                etName.getText().toString().trim(),
                country, lang);
        // The progress dialog is passed in a WeakReference, so the queued call does not hold it
        // strongly.
        registerCall.enqueue(new ResponseCallback(new WeakReference<>(progressDialog), getContext()));
    }

    private boolean isEmpty(EditText etText)
    {
        // Text made only of spaces counts as filled, because nothing is trimmed here.
        if (etText.getText() == null ||
                etText.getText().toString() == null ||
                etText.getText().toString().isEmpty())
            return true;
        else
            return false;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The subscription exists only from onStart to onStop. The handler is not sticky, so a
        // reply posted while the fragment is stopped is not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RegistrationReply data)
    {
        // Any code other than 200 shows data.msg as a long toast and leaves the form open for
        // another try.
        if (data.code == 200) // registration success
        {
            RegistrationStep2Fragment fragment = new RegistrationStep2Fragment();

            // The transaction is replace without addToBackStack, so Back does not return to this
            // form after success.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.registrationContainer,
                            fragment, "step2")
                    .commit();
        }
        else
        {
            Toast.makeText(getContext(), data.msg, Toast.LENGTH_LONG).show();
        }
    }

    public void loadLocales()
    {
        Locale[] locs = Locale.getAvailableLocales();

        countries = new ArrayList<>(locs.length);
        Set<String> shownCountries = new HashSet<>();

        // Many locales share one display country, and only the first locale with each display name
        // is kept. Locales without a country have a blank display country and are skipped. Names
        // come in the device's default locale.
        for (Locale loc : locs)
        {
            String country = loc.getDisplayCountry();
            if (country.trim().length() > 0 && !shownCountries.contains(country))
            {
                countries.add(loc);
                shownCountries.add(country);
            }
        }

        // Countries are sorted case-insensitively by their display name.
        Collections.sort(countries, new Comparator<Locale>()
        {
            @Override
            public int compare(Locale lhs, Locale rhs)
            {
                return lhs.getDisplayCountry().compareToIgnoreCase(rhs.getDisplayCountry());
            }
        });

        languages = new ArrayList<>(locs.length);
        // The same set is cleared and reused here to remove duplicate display languages.
        shownCountries.clear();
        for (Locale loc : locs)
        {
            String language = loc.getDisplayLanguage();
            if (language.trim().length() > 0 && !shownCountries.contains(language))
            {
                languages.add(loc);
                shownCountries.add(language);
            }
        }

        Collections.sort(countries, new Comparator<Locale>()
        {
            @Override
            public int compare(Locale lhs, Locale rhs)
            {
                return lhs.getDisplayCountry().compareToIgnoreCase(rhs.getDisplayCountry());
            }
        });

        // Languages are sorted case-insensitively by display language name, independently of the
        // country list.
        Collections.sort(languages, new Comparator<Locale>()
        {
            @Override
            public int compare(Locale lhs, Locale rhs)
            {
                return lhs.getDisplayLanguage().compareToIgnoreCase(rhs.getDisplayLanguage());
            }
        });

        // The adapters wrap these lists, which is why register can cast each selected spinner item
        // to Locale.
        countryAdapter = new CountryAdapter(getContext(), R.layout.listview_country, countries);
        spinnerCountry.setAdapter(countryAdapter);

        languageAdapter = new LanguageAdapter(getContext(), R.layout.listview_lang, languages);
        spinnerLang.setAdapter(languageAdapter);
    }
}
