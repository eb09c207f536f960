/*
 * Binds the stock search layout to the fields of SearchFragment through the AndroidAnnotations
 * view-change notifier. onCreate registers this fragment on its own notifier, and onViewCreated
 * fires it. onViewChanged then looks up the list, the two inputs, the button and the trunk label.
 * It makes the button run search and finally calls setupViews. onDestroyView clears all of these
 * references along with the root view.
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

public final class InjectedSearchFragment
  extends SearchFragment
  implements HasViews, OnViewChangedListener
{
  private final OnViewChangedNotifier injector = new OnViewChangedNotifier();
  private View rootView;
  
  public InjectedSearchFragment() {}
  
  public void onCreate(Bundle savedInstanceState)
  {
    // injector is made current only around super.onCreate, so the listener registered in
    // initInjection goes to injector. The notifier it replaced is then put back.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.injector);
    initInjection(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }
  
  @Override
  public <T extends View> T internalFindViewById(int id)
  {
    if (this.rootView == null) {
      return null;
    }
    return this.rootView.findViewById(id);
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    this.rootView = super.onCreateView(inflater, container, savedInstanceState);
    if (this.rootView == null) {
      // Fallback layout when the superclass returns no view. It is inflated unattached, because
      // the container attaches the returned view.
      this.rootView = inflater.inflate(R.layout.fragment_stock_search, container, false);
    }
    return this.rootView;
  }
  
  public void onDestroyView()
  {
    super.onDestroyView();
    this.rootView = null;
    // After this, search and setupViews would meet null views until onViewChanged binds new ones.
    this.resultList = null;
    this.barcodeInput = null;
    this.tallyInput = null;
    this.searchButton = null;
    this.trunkLabel = null;
  }
  
  private void initInjection(Bundle savedInstanceState)
  {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }
  
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    this.injector.notifyViewChanged(this);
  }
  
  @Override
  public void onViewChanged(HasViews views)
  {
    this.resultList = views.internalFindViewById(R.id.lvSearch);
    this.barcodeInput = views.internalFindViewById(R.id.edBarcode);
    this.tallyInput = views.internalFindViewById(R.id.edTally);
    this.searchButton = views.internalFindViewById(R.id.btnSearch);
    this.trunkLabel = views.internalFindViewById(R.id.lblTrunk);
    // The button gets a listener only if the layout has one.
    if (this.searchButton != null) {
      this.searchButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          InjectedSearchFragment.this.search();
        }
      });
    }
    // setupViews uses trunkLabel, barcodeInput, resultList and tallyInput directly, so it has to
    // run after the lookups above.
    setupViews();
  }
}
