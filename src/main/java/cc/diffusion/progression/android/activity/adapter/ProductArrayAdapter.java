/*
 * Renders product picker rows from a mixed list of Products, ProductCategories, Strings and
 * Integers. Product rows show "code - label", an optional price rounded to five decimals, the
 * description and, if enabled, a thumbnail. The thumbnail is read from the local file of the
 * product's image record, and a shared placeholder icon is shown when offline or when the image is
 * missing. String and Integer rows are drawn as grey, larger-text rows, and an Integer row reads
 * "more results" and carries its value as the view tag.
 */
package cc.diffusion.progression.android.activity.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.PictureUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.product.ProductCategory;
import cc.diffusion.progression.ws.mobile.product.ProductImage;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 
 * @see ArrayAdapter
 */
public class ProductArrayAdapter extends ArrayAdapter {

	/**
	 * The same list handed to super, also exposed through getObjects.
	 */
	private List<Object> objects;
	private boolean showPrice;
	private boolean showImage;
	private ProgressionDao dao;
	/**
	 * Thumbnail size in dp, used for the placeholder icon and, after conversion to pixels, as the
	 * decode target.
	 */
	private static final int IMG_SIZE = 50;
	/**
	 * Built lazily on first use and then shared by every row.
	 */
	private Drawable placeholder;
	private ProgressionActivity activity;
	private static final Logger LOG = Logger
	        .getLogger(ProductArrayAdapter.class);

	public ProductArrayAdapter(ProgressionActivity context,
	        int resource, int textViewResourceId, List<Object> objects,
	        boolean showPrice) {
		super(context, resource, textViewResourceId, objects);
		this.activity = context;
		this.showPrice = showPrice;
		// Read once here, so a later change in the activity setting does not affect this adapter.
		this.showImage = activity.isShowProductImage();
		this.objects = objects;
		this.dao = ProgressionDao.getInstance(context);
	}

	public List<Object> getObjects() {
		return objects;
	}

	@Override
	public View getView(int position, View convertView,
	        ViewGroup parent) {
		final LayoutInflater inflater = activity.getLayoutInflater();
		// A fresh view is inflated on each call; convertView is ignored.
		final View view = inflater.inflate(R.layout.product_picker_item,
		        null, true);
		final TextView txtPrice = (TextView) view.findViewById(R.id.price);

		TextView txtLabel = (TextView) view.findViewById(R.id.label);
		TextView txtDescription = (TextView) view
		        .findViewById(R.id.description);
		final ImageView imgThumb = (ImageView) view
		        .findViewById(R.id.productImageThumb);

		Object searchResult = null;
		// If position is out of range, the list size is logged and the empty inflated row is
		// returned.
		try {
			searchResult = this.getItem(position);
		} catch (IndexOutOfBoundsException e) {
			LOG.warn("Objects size : " + objects.size(), e);
			return view;
		}

		if (searchResult instanceof Product) {
			Product r = (Product) searchResult;

			// For example, code "A12" with label "Bolt" gives "A12 - Bolt"; an empty code gives
			// just "Bolt".
			String label = StringUtils.isNotEmpty(r.getCode()) ? r.getCode()
			        + " - " : "";
			label += r.getLabel();
			txtLabel.setText(label);
			txtLabel.setTypeface(txtLabel.getTypeface(), Typeface.BOLD_ITALIC);

			txtPrice.setVisibility(showPrice ? View.VISIBLE : View.GONE);
			// With a null price the price view stays visible but holds no text.
			if (showPrice && r.getActualPrice() != null) {
				String price = String
				        .valueOf(r.getActualPrice().setScale(5, BigDecimal.ROUND_HALF_UP));
				txtPrice.setText(Utils.formatCurrency(price));
			}
			txtDescription.setPadding(20, 0, 0, 0);
			txtDescription.findViewById(R.id.description).setVisibility(
			        View.VISIBLE);
			txtDescription.setText(r.getDescription());

			if (showImage) {
				imgThumb.setVisibility(View.VISIBLE);
				// Images are loaded only when the network check passes; offline rows get the
				// placeholder.
				final boolean isNetworkAvailable = ProgressionActivity
				        .isNetworkAvailable(activity, false, 0, null);
				if (isNetworkAvailable) {
					showProductImage(r, imgThumb);
				} else {
					showPlaceholder(imgThumb);
				}
			}
		} else if (searchResult instanceof ProductCategory) {
			ProductCategory productCategory = (ProductCategory) searchResult;
			txtLabel.setText(productCategory.getLabel());
		} else if (searchResult instanceof String) {
			txtLabel.setText((String) searchResult);
		} else if (searchResult instanceof Integer) {
			view.setTag(searchResult);
			txtLabel.setText(activity.getString(R.string.moreResults));
		}

		// Grey background and 20dip text mark String and Integer rows; all others have their label
		// indented by 20px instead.
		if (searchResult instanceof String
		        || searchResult instanceof Integer) {
			view.setBackground(new ColorDrawable(Color.parseColor("#E0E0E0")));
			txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		} else {
			txtLabel = (TextView) view.findViewById(R.id.label);
			txtLabel.setPadding(20, 0, 0, 0);
		}

		return view;
	}

	private void showPlaceholder(final ImageView imgThumb) {
		if (placeholder == null) {
			placeholder = new IconDrawable(activity, FontAwesomeIcons.fa_image)
			        .colorRes(R.color.defaultText).sizeDp(IMG_SIZE);
		}
		imgThumb.setImageDrawable(placeholder);
	}

	private void showProductImage(final Product r, final ImageView imgThumb) {
		// With no image reference, the thumbnail keeps whatever the layout shows and no
		// placeholder is set.
		if (r.getProductImageRef() == null)
			return;
		final ProductImage productImage = (ProductImage) dao.get(r
		        .getProductImageRef());
		// A reference whose image record is not found in the DAO is logged and shown as the
		// placeholder.
		if (r.getProductImageRef() != null && productImage == null) {
			LOG.error("Error showing image for product : "
			        + r.getCode() + " - " + r.getLabel());
			showPlaceholder(imgThumb);
			return;
		}
		File img = new File(productImage.getFilename());
		if (img.exists()) {
			// The file is decoded to a square of IMG_SIZE dp converted to pixels.
			int size = Utils.dipToPixels(
			        activity, IMG_SIZE);
			Bitmap bSmart = PictureUtils.decodeImageFileToBitmap(
			        img, size, size);
			imgThumb.setImageBitmap(bSmart);
		} else {
			// The record exists but its file is absent on the device, so the placeholder is used.
			LOG.error("Error showing image for product : "
			        + r.getCode() + " - " + r.getLabel());
			showPlaceholder(imgThumb);
		}
	}
}
