/*
 * Binds the pager placeholder layout to the ViewPager field of StockPagerFragment through the
 * AndroidAnnotations view-change notifier. onCreate registers this fragment on its own notifier,
 * and onViewCreated fires it. onViewChanged then looks up the pager and calls setupPager, which
 * needs it. onDestroyView clears the root view and the pager.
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

public final class InjectedPagerFragment
  extends StockPagerFragment
  implements HasViews, OnViewChangedListener
{
  private final OnViewChangedNotifier injector = new OnViewChangedNotifier();
  private View rootView;
  
  public InjectedPagerFragment() {}
  
  public void onCreate(Bundle savedInstanceState)
  {
    // Makes injector current only while super.onCreate runs, so this fragment's own registration
    // goes to injector, then restores the previous notifier.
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
      // Used when the superclass supplies no view. It is inflated unattached, because the
      // container attaches the returned view.
      this.rootView = inflater.inflate(R.layout.fragment_stock_placeholder, container, false);
    }
    return this.rootView;
  }
  
  public void onDestroyView()
  {
    super.onDestroyView();
    this.rootView = null;
    // Once pager is null, setupPager cannot run again until onViewChanged binds a new one.
    this.pager = null;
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
    this.pager = views.internalFindViewById(R.id.pager);
    // Must follow the lookup, because setupPager hands its adapter to this.pager.
    setupPager();
  }
}
