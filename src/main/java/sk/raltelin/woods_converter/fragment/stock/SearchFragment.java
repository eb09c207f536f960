/*
 * Searches the daystat table by barcode and/or record text and lists the matches, newest first.
 * onCreate builds the result adapter and turns on the options menu. setupViews runs once the views
 * are bound: it reads the calcId argument to choose which inputs show, attaches the adapter and
 * makes the keyboard's search action call search. A menu item starts a 1D barcode scan, and
 * onActivityResult puts the scanned code into the barcode field and searches at once. search turns
 * the non-blank inputs into a LIKE query with bound arguments and gives the resulting cursor to
 * the adapter.
 */
package sk.raltelin.woods_converter.fragment.stock;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

import sk.raltelin.woods_converter.App;
import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.WoodsUtils;
import sk.raltelin.woods_converter.adapter.SearchResultAdapter;

public class SearchFragment
  extends BaseStatFragment
{
  ListView resultList;
  EditText barcodeInput;
  EditText tallyInput;
  Button searchButton;
  TextView trunkLabel;
  SearchResultAdapter resultAdapter;
  /**
   * Stays 1 when there is no argument. A value of 1 shows the trunk label and barcode field, and
   * any other value hides both.
   */
  int calcId = 1;
  
  public SearchFragment() {}
  
  public void setupViews()
  {
    Bundle arguments = getArguments();
    if (arguments != null) {
      // Read again here as well as in onCreate, so the field matches the arguments even though
      // onCreate only passes the value on to the adapter.
      this.calcId = arguments.getInt("calcId", 1);
    }
    this.trunkLabel.setVisibility(this.calcId == 1 ? View.VISIBLE : View.GONE);
    this.barcodeInput.setVisibility(this.calcId != 1 ? View.GONE : View.VISIBLE);
    this.resultList.setAdapter(this.resultAdapter);
    this.barcodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
      {
        // Other actions return false and get default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH)
        {
          SearchFragment.this.search();
          return true;
        }
        return false;
      }
    });
    this.tallyInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
      {
        if (actionId == EditorInfo.IME_ACTION_SEARCH)
        {
          SearchFragment.this.search();
          return true;
        }
        return false;
      }
    });
  }
  
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
    // A null result means the request did not come from the scanner, and null contents means the
    // scan returned no code. Either way the field and list are left untouched.
    if ((result != null) && (result.getContents() != null))
    {
      this.barcodeInput.setText(result.getContents());
      search();
    }
  }
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Without this the fragment's menu would not be added, and onOptionsItemSelected would never
    // see the scan item.
    setHasOptionsMenu(true);
    // The adapter starts with no cursor and gets the calcId from the arguments, defaulting to 1.
    // setupViews attaches it to the list later, and search supplies its cursors.
    this.resultAdapter = new SearchResultAdapter(getContext(), null, true, getArguments() == null ? this.calcId : getArguments().getInt("calcId", 1), (App)getActivity().getApplication());
  }
  
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);
    // Removes items already in the shared menu, so only this fragment's search menu is shown.
    menu.clear();
    inflater.inflate(R.menu.menu_stock_search, menu);
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == R.id.action_stock_search)
    {
      Display display = getActivity().getWindowManager().getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);
      // Doubles are used so the division by 2.5 keeps its fraction until the cast.
      double width = size.x;
      double height = size.y;
      IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
      // The scan width comes from the screen height and the scan height from the width. On a
      // 1080x1920 display, SCAN_WIDTH is 1920/2.5 = 768 and SCAN_HEIGHT is 1080/2.5 = 432.
      integrator.addExtra("SCAN_WIDTH", (int)(height / 2.5D));
      integrator.addExtra("SCAN_HEIGHT", (int)(width / 2.5D));
      // Only one-dimensional barcode formats are offered to the scanner.
      integrator.initiateScan(IntentIntegrator.ONE_D_CODE_TYPES);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  public void onAttach(Context context)
  {
    super.onAttach(context);
  }
  
  @Override
  public String getTitle(Context context)
  {
    return context.getString(R.string.search);
  }
  
  public void search()
  {
    // The keyboard is hidden before the inputs are read, whichever action triggered the search.
    WoodsUtils.hideKeyboard(getActivity(), this.tallyInput);
    String tally = null;
    String barcode = null;
    try
    {
      barcode = this.barcodeInput.getText().toString().trim();
      // A blank or whitespace-only field counts as no barcode term.
      if (barcode.isEmpty()) {
        barcode = null;
      }
    }
    catch (Exception e)
    {
      // If reading the field fails, barcode stays null and the search goes on with the tally
      // alone.
      e.printStackTrace();
    }
    try
    {
      String text = this.tallyInput.getText().toString().trim();
      if (!text.isEmpty()) {
        tally = text;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // If both terms are empty, nothing is queried and the list keeps its previous results.
    if ((barcode != null) || (tally != null))
    {
      SQLiteDatabase database = ((App)getActivity().getApplication()).getDatabase();
      // Search terms are passed as bound arguments, not spliced into the SQL
      ArrayList<String> arguments = new ArrayList<>();
      StringBuilder query = new StringBuilder("select * from daystat where ");
      if (barcode != null)
      {
        query.append("barcode like ? ");
        // Each term matches as a substring. Barcode "AB" gives the argument "%AB%", so with no
        // tally the query is "select * from daystat where barcode like ?  order by dt desc".
        arguments.add("%" + barcode + "%");
      }
      else
      {
        // Only adds whitespace, so a tally-only search still reads "where  UPPER(record) like
        // UPPER(?)".
        query.append(" ");
      }
      if (tally != null)
      {
        if (barcode != null) {
          // With both terms, a row must match both: the query becomes "barcode like ?  and
          // UPPER(record) like UPPER(?)" with two arguments, in that order.
          query.append(" and ");
        }
        // Upper-casing both sides makes the record match case-insensitive, while the barcode match
        // is left as is.
        query.append("UPPER(record) like UPPER(?)");
        arguments.add("%" + tally + "%");
      }
      query.append(" order by dt desc");
      Cursor cursor = database.rawQuery(query.toString(), arguments.toArray(new String[0]));
      // The list shows the new rows in dt order, newest first.
      this.resultAdapter.changeCursor(cursor);
    }
  }
}
