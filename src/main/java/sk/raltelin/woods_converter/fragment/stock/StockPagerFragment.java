/*
 * Hosts three stock pages in a ViewPager: total, stock detail and warehouse. onCreate builds the
 * pages, each with this fragment's arguments, and stores them in a fixed list. setupPager, called
 * once the pager view exists, attaches an adapter that maps each pager position straight to that
 * list. Page titles come from each page's getTitle, so every page must be a BaseStatFragment.
 */
package sk.raltelin.woods_converter.fragment.stock;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

public class StockPagerFragment
  extends Fragment
{
  StockDetailFragment stockFragment;
  StockSummaryFragment totalFragment;
  StockBranchFragment branchFragment;
  ViewPager pager;
  /**
   * Page order is list order: total, stock, branch. The adapter maps positions straight onto
   * this list.
   */
  ArrayList<Fragment> fragments = new ArrayList<>(3);
  StockPagerAdapter pagerAdapter;
  
  public StockPagerFragment() {}
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.totalFragment = new StockTotalPageFragment();
    // Every page gets the same arguments, so a calcId given to the pager reaches all three.
    this.totalFragment.setArguments(getArguments());
    this.branchFragment = new StockWarehouseFragment();
    this.branchFragment.setArguments(getArguments());
    this.stockFragment = new StockPageFragment();
    this.stockFragment.setArguments(getArguments());
    this.fragments.add(this.totalFragment);
    this.fragments.add(this.stockFragment);
    this.fragments.add(this.branchFragment);
  }
  
  public void setupPager()
  {
    // Uses the child fragment manager, so the pages are nested inside this fragment. Requires
    // pager to be bound and onCreate to have filled the list.
    this.pagerAdapter = new StockPagerAdapter(getChildFragmentManager());
    this.pager.setAdapter(this.pagerAdapter);
  }
  
  private class StockPagerAdapter
    extends FragmentPagerAdapter
  {
    public StockPagerAdapter(FragmentManager fragmentManager)
    {
      super(fragmentManager);
    }
    
    public Fragment getItem(int position)
    {
      // There is no bounds check; positions 0 to 2 are the only ones, because getCount returns the
      // list size.
      return StockPagerFragment.this.fragments.get(position);
    }
    
    public int getCount()
    {
      return StockPagerFragment.this.fragments.size();
    }
    
    public CharSequence getPageTitle(int position)
    {
      // A page that is not a BaseStatFragment would fail this cast when the pager asks for its
      // title.
      return ((BaseStatFragment)StockPagerFragment.this.fragments.get(position)).getTitle(StockPagerFragment.this.getActivity().getApplicationContext());
    }
  }
}
