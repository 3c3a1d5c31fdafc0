/*
 * Renders product picker rows showing the label, prefixed by the product code when one exists, an
 * optional price and the description. The layout arguments of the constructor go only to
 * ArrayAdapter. getView always inflates product_picker_item itself and reads products by position
 * from the list also passed to super.
 */
package cc.diffusion.progression.android.activity.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.v1.product.Product;

import java.math.BigDecimal;
import java.util.List;

/**
 * Product list item adapter
 *
 */
public class ProductArrayAdapter extends ArrayAdapter {
    private Activity context;
    private List<Product> products;
    /**
     * When false the price view is hidden and getPrice is never called.
     */
    private boolean showPrice;

    public ProductArrayAdapter(Activity context,
                            int resource,
                            int textViewResourceId,
                            List<Product> objects,
                            boolean showPrice) {
		super(context, resource, textViewResourceId, objects);

        this.context = context;
        this.products = objects;
        this.showPrice = showPrice;
    }

    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView= inflater.inflate(R.layout.product_picker_item, null, true);

        Product product = products.get(position);

        TextView txtLabel = (TextView) rowView.findViewById(R.id.label);
        // Code "P12" with label "Pipe" shows "P12 - Pipe"; a blank code shows just "Pipe".
        txtLabel.setText(
                (!Utils.isBlankOrNull(product.getCode()) ? product.getCode() + " - " : "") +
                product.getLabel()
        );
        
        TextView txtPrice = (TextView) rowView.findViewById(R.id.price);
        txtPrice.setVisibility(showPrice ? View.VISIBLE : View.GONE);
        if (showPrice) {
            // Rounds half up to two decimals before formatting, so 3.145 becomes "3.15" and 2
            // becomes "2.00". A null price would throw here, but only when showPrice is set.
            txtPrice.setText(Utils.formatCurrency(String.valueOf(product.getPrice().setScale(2, BigDecimal.ROUND_HALF_UP))));
        }
        TextView txtDesc = (TextView) rowView.findViewById(R.id.description);
        txtDesc.setText(product.getDescription());

        return rowView;
    }

    /**
     * Returns the product from the list kept by this adapter, at the same position getView
     * renders.
     */
    @Override
    public Object getItem(int position) {
        return products.get(position);
    }
}
