/*
 * Binds the stock overview layout to the view fields and click actions that OverviewFragment
 * declares, using the AndroidAnnotations view-change notifier. onCreate registers this fragment as
 * a listener on its own notifier, and onCreateView keeps the root view that internalFindViewById
 * searches. onViewCreated fires the notifier, which calls onViewChanged to look up each view, wire
 * the four clickable sections and then call fetchSyncData. onDestroyView drops the root and all
 * bound views, so lookups return null until a new view is created.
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

public final class InjectedOverviewFragment
  extends OverviewFragment
  implements HasViews, OnViewChangedListener
{
  /**
   * This fragment registers itself on this notifier in onCreate, and onViewCreated fires it.
   */
  private final OnViewChangedNotifier injector = new OnViewChangedNotifier();
  private View rootView;
  
  public InjectedOverviewFragment() {}
  
  public void onCreate(Bundle savedInstanceState)
  {
    // replaceNotifier makes injector the current notifier and returns the one it replaced, so the
    // registration in initInjection lands on injector. The previous notifier is restored after
    // super.onCreate.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.injector);
    initInjection(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }
  
  @Override
  public <T extends View> T internalFindViewById(int id)
  {
    // Before onCreateView or after onDestroyView there is no root view, so every lookup gives null
    // instead of throwing.
    if (this.rootView == null) {
      return null;
    }
    return this.rootView.findViewById(id);
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    this.rootView = super.onCreateView(inflater, container, savedInstanceState);
    if (this.rootView == null) {
      // Inflated without attaching, because the fragment's container attaches the returned view
      // itself.
      this.rootView = inflater.inflate(R.layout.fragment_stock_overview, container, false);
    }
    return this.rootView;
  }
  
  public void onDestroyView()
  {
    super.onDestroyView();
    // Clearing these references stops the fragment holding views that no longer exist. Any code
    // that reads them between onDestroyView and the next onViewChanged sees null.
    this.rootView = null;
    this.progressBar = null;
    this.tvPoleCount = null;
    this.tvPoleVolume = null;
    this.tvPoleUnit = null;
    this.tvTimberUnit = null;
    this.tvTimberVolume = null;
    this.tvTimberCount = null;
  }
  
  private void initInjection(Bundle savedInstanceState)
  {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }
  
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // Fires after super.onViewCreated, so onViewChanged gets the finished view tree through this
    // fragment's internalFindViewById.
    this.injector.notifyViewChanged(this);
  }
  
  @Override
  public void onViewChanged(HasViews views)
  {
    this.progressBar = views.internalFindViewById(R.id.progressBar);
    this.tvPoleCount = views.internalFindViewById(R.id.tvLogQTY);
    this.tvPoleVolume = views.internalFindViewById(R.id.tvLogVolume);
    this.tvPoleUnit = views.internalFindViewById(R.id.tvLogUnitVolume);
    this.tvTimberUnit = views.internalFindViewById(R.id.tvTimberUnitVolume);
    this.tvTimberVolume = views.internalFindViewById(R.id.tvTimberVolume);
    this.tvTimberCount = views.internalFindViewById(R.id.tvTimberQTY);
    View logOverview = views.internalFindViewById(R.id.llLogOverview);
    View timberOverview = views.internalFindViewById(R.id.llTimberOverview);
    View logSearch = views.internalFindViewById(R.id.llLogSearch);
    View timberSearch = views.internalFindViewById(R.id.llTimberSearch);
    // A section missing from the layout comes back null and simply gets no listener.
    if (logOverview != null) {
      logOverview.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          InjectedOverviewFragment.this.openLogStock();
        }
      });
    }
    if (timberOverview != null) {
      timberOverview.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          InjectedOverviewFragment.this.openTimberStock();
        }
      });
    }
    if (logSearch != null) {
      logSearch.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          InjectedOverviewFragment.this.openLogSearch();
        }
      });
    }
    if (timberSearch != null) {
      timberSearch.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          InjectedOverviewFragment.this.openTimberSearch();
        }
      });
    }
    // Runs last, after every view field above has been looked up.
    fetchSyncData();
  }
}
