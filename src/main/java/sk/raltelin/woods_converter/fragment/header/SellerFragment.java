/*
 * Configures SelectorFragment for sellers. onCreateView attaches the adapter and the inherited
 * click handler to the list, so a tapped row becomes tallyHeader.sellerId.
 */
package sk.raltelin.woods_converter.fragment.header;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import sk.raltelin.woods_converter.R;

public class SellerFragment extends SelectorFragment {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tableName = "sellers";
        selectorType = SelectorType.SELLER;
        // Must follow the two assignments above, because the loader reads tableName and
        // selectorType when it is created.
        initList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         View view = inflater.inflate(R.layout.fragment_header_seller, container, false);

        ((ListView) view.findViewById(R.id.lvCarriers)).setAdapter(adapter);
        ((ListView) view.findViewById(R.id.lvCarriers)).setOnItemClickListener(this);

        return view;
    }


}
