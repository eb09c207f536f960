package sk.raltelin.woods_converter.fragment.stock;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Base for the stock pages; StockPagerFragment casts every page to this type to get its tab title.
 */
public abstract class BaseStatFragment
  extends Fragment
{
  public BaseStatFragment() {}
  
  // Title shown for this fragment's page in the stock pager
  public abstract String getTitle(Context context);
}
