package sk.raltelin.woods_converter.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;

import org.a.a.a.d;
import org.a.a.b.c;

import sk.raltelin.woods_converter.R;

public final class StockActivity_
  extends StockActivity
  implements org.a.a.b.a_2
{

  private final c viewInjector = new c();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // c.a gets this activity's injector before super.onCreate and gets back the value it returned
    // afterwards. This puts the earlier value back in place once the superclass onCreate ends.
    c previousViewInjector = c.a(viewInjector);
    injectFromBundle(savedInstanceState);
    super.onCreate(savedInstanceState);
    c.a(previousViewInjector);
    setContentView(R.layout.activity_stock);
  }

  @Override
  public <T extends View> T a(int id) {
    // This is an unchecked cast, so asking for the wrong T fails with ClassCastException at the
    // caller.
    return ((T) findViewById(id));
  }

  @Override
  public void setContentView(int layoutResID) {
    // Every setContentView overload passes the activity to viewInjector only after the layout is
    // set, so the views already exist.
    super.setContentView(layoutResID);
    viewInjector.a(this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    viewInjector.a(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    viewInjector.a(this);
  }

  public static IntentBuilder intentBuilder(Context context) {
    return new IntentBuilder(context);
  }

  private void injectFromBundle(Bundle icicle) {
  }

  public static class IntentBuilder
    extends org.a.a.a.a_2<StockActivity_.IntentBuilder>
  {

    private Fragment appFragment;
    private android.support.v4.app.Fragment supportFragment;

    public IntentBuilder(Context context) {
      super(context, StockActivity_.class);
    }

    /**
     * The start order is support fragment, then framework fragment, then Activity. A non-Activity
     * b uses startActivity, which drops requestCode, so no result comes back.
     */
    @Override
    public d a(int requestCode) {
      if (supportFragment!= null) {
        supportFragment.startActivityForResult(c, requestCode);
      } else {
        if (appFragment!= null) {
          appFragment.startActivityForResult(c, requestCode, a);
        } else {
          if (b instanceof Activity) {
            ActivityCompat.startActivityForResult(((Activity) b), c, requestCode, a);
          } else {
            b.startActivity(c, a);
          }
        }
      }
      return new d(b);
    }

  }

}
