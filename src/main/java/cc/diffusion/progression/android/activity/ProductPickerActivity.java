/*
 * Lets the user browse product categories and search products for a task, then hands the chosen
 * product or item type back to the calling activity as its result. Navigation keeps a stack of
 * parent categories plus the current category. Each search builds one list: the current category's
 * subcategories under a heading (first page only), then a products heading and the products, then
 * an Integer next offset when a full page of 50 came back. Searches go through the bound service
 * when the network is available, otherwise to the local database, and results always reach the
 * list on the UI thread. Barcodes from a camera scan, a DataWedge receiver or buffered keystrokes
 * are resolved to a product id.
 */
package cc.diffusion.progression.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.adapter.ProductArrayAdapter;
import cc.diffusion.progression.android.activity.component.CancelableJob;
import cc.diffusion.progression.android.activity.component.CreateItemDialog;
import cc.diffusion.progression.android.activity.scan.BarcodeProcessor;
import cc.diffusion.progression.android.activity.scan.MotorolaDataWedge;
import cc.diffusion.progression.android.activity.task.BaseTaskActivity;
import cc.diffusion.progression.android.dao.ProgressionDbHelper;
import cc.diffusion.progression.android.service.AsyncJob;
import cc.diffusion.progression.android.service.AsyncJobCallback;
import cc.diffusion.progression.android.utils.IntentIntegrator;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.Permission;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.message.SearchLimit;
import cc.diffusion.progression.ws.mobile.message.SearchRecordsResponse;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.product.ProductCategory;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItemType;
import cc.diffusion.progression.ws.mobile.task.TaskType;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentResult;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ProductPickerActivity extends BaseTaskActivity
		implements ActionMenuActivity, BarcodeAwareActivity {

	private static final Logger LOG = Logger.getLogger(ProductPickerActivity.class);
	/**
	 * Extra holding the previous result list, with each Product replaced by its Long id so it can
	 * be rebuilt on return from an item form.
	 */
	public static String INTENT_PREVIOUS_SEARCH_RESULT_RAW = "previousSearchResultRaw";
	private ListView resultsList;
	/**
	 * Parents of currentProductCategory, the immediate parent on top; empty with a null current
	 * category means the root level.
	 */
	private Stack<ProductCategory> categories;
	/**
	 * Debounce timer for typing; replaced on every text change and cancelled in onDestroy.
	 */
	private Timer timer;
	private TaskType taskType;
	private ProductCategory currentProductCategory;
	/**
	 * Server timestamp of the newest remote response applied so far; older responses are dropped.
	 */
	private long lastResponseProcessTimestamp;
	// Items in the list for paging
	private static final int SEARCH_LIMIT = 50;
	/**
	 * Characters from a keystroke scanner, accumulated by onKeyDown until Enter arrives in
	 * dispatchKeyEvent.
	 */
	private StringBuilder barcode;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.product_picker);
		Intent intent = getIntent();

		// Written by save(): the parent stack from bottom to top, followed by the current
		// category, which may be null.
		@SuppressWarnings("unchecked")
		ArrayList<ProductCategory> categoryList =
		(ArrayList<ProductCategory>) intent
		.getSerializableExtra("productCategories");

		@SuppressWarnings("unchecked")
		List<Object> previousSearchResult = 
		(List<Object>) intent.getSerializableExtra(INTENT_PREVIOUS_SEARCH_RESULT_RAW);

		categories = new Stack<ProductCategory>();

		if (categoryList != null) {
			categories.addAll(categoryList);
			// Popping takes the last element, the category that was current when save() ran, and
			// leaves its parents on the stack.
			currentProductCategory = categories.pop();

			if (currentProductCategory == null) {
				setTitle(R.string.appName);
			} else {
				setTitle(currentProductCategory.getLabel());
			}
		}

		((TextView) findViewById(R.id.searchLabel))
		.setText(getText(R.string.search) + ":");
		final EditText et = (EditText) findViewById(R.id.search);

		et.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						&& StringUtils.isNotEmpty(et.getText().toString())) {

					search(0);
					return true;
				}

				return false;
			}
		});

		resultsList = (ListView) findViewById(R.id.results);
		// Clicks on data rows go to save(); a row tagged with an Integer is the load-more row and
		// pages instead.
		resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				int offset;

				// The load more button is triggering the search, so its tag is its offset value
				if (view.getTag() != null
						&& view.getTag() instanceof Integer) {
					// Example: after a first full page the tag is 50, so search(50) fetches
					// products 50 to 99 and appends them.
					offset = (Integer)(view.getTag());
					search(offset);
				} else
					save(position);
			}
		});
		// Enter on key-down starts a fresh search from offset 0, even when the field is empty.
		et.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						search(0);
						return true;
					default:
						break;
					}
				}
				return false;
			}
		});
		// Debounces typing: each change cancels the pending search, and a new one is scheduled
		// 1000 ms later only when the text has at least 3 characters. Typing "bolt" quickly
		// schedules for "bol" then cancels it, so one search runs a second after "t"; deleting
		// down to 2 characters leaves no search pending.
		et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (timer != null) {
					timer.cancel();
					timer.purge();
				}

				if (s.length() >= 3) {
					timer = new Timer();
					timer.schedule(new TimerTask() {

						public void run() {
							search(0);
						}
					}, 1000);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		ImageButton searchButton = (ImageButton) findViewById(R.id.searchButton);

		searchButton.setImageDrawable(new IconDrawable(this,
				FontAwesomeIcons.fa_search).actionBarSize().colorRes(R.color.defaultText));

		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search(0);
			}
		});

		// DataWedge scans take the same lookup path as camera and keystroke barcodes.
		MotorolaDataWedge.setupReceiver(this, new BarcodeProcessor() {

			@Override
			public void process(String barcode) {
				processBarcode(barcode);
			}
		});


		// Both are dereferenced without null checks: the task for its price list in every search,
		// the task type when building the adapter.
		task = (Task)intent.getSerializableExtra("task");
		taskType = (TaskType)intent.getSerializableExtra("taskType");

		if (previousSearchResult != null) {

			// Reload the products from their ids and set their price
			int productsCount = 0;
			for (int i = 0; i < previousSearchResult.size(); i++) {

				// Only Long entries are product ids written by save(); headings, categories and
				// the Integer load-more offset stay as they are.
				if (previousSearchResult.get(i) instanceof Long) {
					Product previousSearchProduct = dao.getProduct(
							(Long)previousSearchResult.get(i));

					// The price is looked up again against the task's price list, since only the
					// id was carried over.
					previousSearchProduct.setActualPrice(dao.getProductPrice(previousSearchProduct,
							task.getProductPriceListRef()));

					previousSearchResult.set(i, previousSearchProduct);
					productsCount++;
				}
			}

			addPaddingToListView(productsCount);

			// Prices are shown only when the task type bills products and the user holds
			// show_item_price.
			resultsList.setAdapter(new ProductArrayAdapter(ProductPickerActivity.this,
					R.layout.product_picker_item, R.id.label,
					previousSearchResult,
					taskType.isProductBilling() && 
					dao.hasPermission(Permission.show_item_price)));
		}
	}

	/**
	 * The first search waits for the service binding so a remote search can reach the service; it
	 * is skipped when restoring a previous list so that list is not replaced.
	 */
	@Override
	protected void onServiceBound() {
		super.onServiceBound();

		Intent intent = getIntent();
		@SuppressWarnings("unchecked")
		List<Object> previousSearchResult = 
		(List<Object>) intent.getSerializableExtra(INTENT_PREVIOUS_SEARCH_RESULT_RAW);

		// Back from an item form, we want to keep the loaded list. Otherwise, we do a real search.
		if (previousSearchResult == null)
			search(0);
	}

	/**
	 * Shows only the current category's subcategories, with no products, building the list through
	 * Utils.run and applying it via displayResults.
	 */
	private void displayCategories() {
		Utils.run(new Runnable() {

			@Override
			public void run() {
				List<Object> result = initResults(0);
				displayResults(result, 0, 0);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.findItem(R.id.sync).setIcon(
				new IconDrawable(this, FontAwesomeIcons.fa_refresh).actionBarSize().color(Color.WHITE));

		MenuItem item = menu.findItem(R.id.scan);
		item.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_barcode).actionBarSize()
				.color(Color.WHITE));
		// The scan action appears only when barcodes are enabled in the mobile configuration.
		item.setVisible(mobileConf.barcodeActive);

		menu.findItem(R.id.itemList).setIcon(new IconDrawable(this,
				FontAwesomeIcons.fa_shopping_cart).actionBarSize().color(Color.WHITE));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {
		// Asks for confirmation before reloading the product catalogue; any exception is only
		// logged.
		case R.id.sync:
			try {
				loadProductList();
			} catch (Exception e) {
				LOG.error("Unable to sync products !! ", e);
			}
			return true;
		case R.id.scan:
			new IntentIntegrator(this).startScan(this);
			return true;
		// Returns without a selection, so the caller goes back to its item list.
		case R.id.itemList:
			this.setResult(Activity.RESULT_CANCELED, null);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Scan request code
		if (requestCode == IntentIntegrator.REQUEST_CODE) {

			if (resultCode == Activity.RESULT_OK) {
				IntentResult result = IntentIntegrator.parseActivityResult(
						requestCode, resultCode, intent);

				if (result != null && result.getContents() != null) {

					String barcode = result.getContents().trim();
					processBarcode(barcode);
				}
			}
		}
	}

	/**
	 * The button is shown only when hasToShowCreateItemButton() allows it; a one-entry color list
	 * tints it with the plive color.
	 */
	protected void setupActionButton() {
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

		if (hasToShowCreateItemButton()) {
			fab.show();
			fab.setBackgroundTintList(new ColorStateList(new int[][] {
					new int[] { 0 }
			}, new int[] { getResources().getColor(R.color.plive) }) );
			fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_plus).color(Color.WHITE));
			fab.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					callCreateItemActivity();
				}
			});

		} else
			fab.hide();
	}

	@Override
	public void processBarcode(String barcode) {
		// The lookup itself is done by searchProductByBarcode; the callback trims the barcode and
		// forwards it with the found id.
		searchProductByBarcode(barcode, new ProductFoundByBarcodeProcessor() {

			@Override
			public void process(String barcode, long productId) {

				if (barcode != null)
					barcode = barcode.trim();

				processProductFoundByBarcode(barcode, productId);
			}
		});
	}

	private void processProductFoundByBarcode(final String barcode, final long productId) {
		// Switches to the UI thread because the outcome either finishes the activity or shows a
		// toast.
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (productId > 0) {
					Intent intent = new Intent();
					intent.putExtra("productId", productId);

					// Same result code and productId extra as save(), so a scanned product is
					// returned like a clicked one.
					setResult(Activity.RESULT_FIRST_USER + 2, intent);
					finish();
				} else {
					// A non-positive id means no match; the barcode is substituted into the
					// barcodeNotFound message.
					Toast.makeText(ProductPickerActivity.this,
							String.format(getString(R.string.barcodeNotFound), barcode),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}


	private void search(final int offset) {
		// The search text is read when search() is called, not when the work later runs.
		final String string = ((EditText) findViewById(R.id.search)).getText().toString();


		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				hideSoftKeyboard();

				if (currentProductCategory == null) {
					setTitle(R.string.appName);
				} else {
					setTitle(currentProductCategory.getLabel());
				}
			}
		});

		// Network availability alone picks the source; the local search uses the same layout and
		// page size.
		if (ProgressionActivity.isNetworkAvailable(this, false, R.string.noNetwork, null)) {
			performRemoteSearch(string, offset);
		} else {
			performLocalSearch(string, offset);
		}
	}

	private void performRemoteSearch(final String string, final int offset) {

		// Runs off the UI thread. If the service is not bound, the result holds only the
		// categories and the product count stays 0.
		final CancelableJob.Job job = new CancelableJob.Job() {

			@Override
			public void run(CancelableJob cj) {

				List<Object> result = initResults(offset);
				List<Record> products = null;

				if (progressionServiceConnection != null
						&& progressionServiceConnection.getProgressionService() != null
						&& progressionServiceConnection.isBinded()) {

					try {
						SearchRecordsResponse productResult = progressionServiceConnection
								.getProgressionService().searchProducts(string,
										currentProductCategory, task.getProductPriceListRef(),
										false, new SearchLimit(offset, SEARCH_LIMIT));

						// Example: if an earlier query's response arrives after a later one, its
						// smaller timestamp fails this test and nothing is stored for display.
						if (productResult.getTimestamp() < lastResponseProcessTimestamp)
							return;
						lastResponseProcessTimestamp = productResult.getTimestamp();

						products = productResult.getRecords().getRecord();
						if (!products.isEmpty()) {
							// The products heading is added only on the first page, so appended
							// pages continue the existing section.
							if (offset == 0)
								result.add(getString(R.string.products));
							result.addAll(products);
						}								

						// Collects the image refs of returned products that are not yet in the
						// local database and fetches them in one getRecords call.
						if (isShowProductImage()) {
							ArrayOfRecordRef refs = new ArrayOfRecordRef();

							for (Record r : products) {
								Product p = (Product) r;

								if (p.getProductImageRef() != null
										&& dao.get(p.getProductImageRef()) == null) {
									refs.getRecordRef().add(p.getProductImageRef());
								}
							}

							if (!refs.getRecordRef().isEmpty()) {
								progressionServiceConnection
								.getProgressionService().getRecords(refs,
										true);
							}
						}
					} catch (Exception e) {
						// The exception is reported, and whatever was gathered before it is still
						// published below.
						displayRemoteSearchException(e);
					}
				}

				// These three keys are what the completion callback reads back.
				cj.putData("results", result);
				cj.putData("productsCount", products != null ? products.size() : 0);
				cj.putData("offset", offset);
			}
		};

		// The callback displays the data unless the job was cancelled.
		final CancelableJob cj = CancelableJob.create(ProductPickerActivity.this, job,
				new CancelableJob.Callback() {

			@Override
			public void run(CancelableJob cj) {

				// A stale response returns without results and leaves the displayed list as it is.
				if (!cj.isCancel() && cj.getData("results") != null) {
					// Missing counts are read as 0 products at offset 0.
					int productsFoundCount = cj.getData("productsCount") != null
							? (Integer) cj.getData("productsCount") : 0;
					int offset = cj.getData("offset") != null
							? (Integer) cj.getData("offset") : 0;

					displayResults((List<Object>) cj.getData("results"),
							productsFoundCount, offset);
				}
			}
		});

		cj.start();
	}

	/**
	 * Same list layout as the remote search but read from the database, with no timestamp check.
	 */
	private void performLocalSearch(final String string, final int offset) {
		Utils.run(new Runnable() {

			@Override
			public void run() {

				List<Object> result = initResults(offset);
				// Search locally
				List<Product> products = dao.searchProducts(string,
						task.getProductPriceListRef(), currentProductCategory,
						new SearchLimit(offset, SEARCH_LIMIT));
				if (!products.isEmpty()) {
					if (offset == 0)
						result.add(getString(R.string.products));
					result.addAll(products);
				}

				// The raw product count decides paging: exactly 50 makes displayResults add a
				// load-more entry.
				displayResults(result, products.size(), offset);
			}
		});
	}

	/**
	 * Initialize the result list with the "Categories" section title and the categories
	 * @param offset paging offset, categories are only added on the first page
	 * @return the initial result list
	 */
	private List<Object> initResults(int offset) {
		// Don't display categories when paging or when product groups are synced but not shown
		String[] modules = { "acombax" , "acomba" , "acombaAsync" };
		// Both flags default to true. Each module with a config overwrites them, so the last
		// configured module in this order decides; with none configured, categories are shown.
		boolean syncProductGroup = true;
		boolean showProductGroup = true;

		for (String module : modules) {
			if (dao.getModuleConfig(module) != null) {
				syncProductGroup = "true".equals(RecordsUtils.getPropertyValue(dao.getModuleConfig(module), "syncProductGroup"));
				showProductGroup = "true".equals(RecordsUtils.getPropertyValue(dao.getModuleConfig(module), "showProductGroup"));
			}
		}

		// Example: a configured module with syncProductGroup "true" and showProductGroup "false"
		// gives an empty start list, hiding categories on every page.
		if (offset > 0 || (syncProductGroup && !showProductGroup)) {
			return new ArrayList<Object>();

		} else {
			List<ProductCategory> categories = dao
					.getProductCategories(false, currentProductCategory);

			List<Object> result;
			// Only the initial capacity depends on the categories; the contents are added below.
			if (categories == null || categories.isEmpty())
				result = new ArrayList<Object>(SEARCH_LIMIT + 1);
			else
				result = new ArrayList<Object>(	1 // Section item
						+ (categories.size() + 1) // +1 following the section title
						+ SEARCH_LIMIT);

			if (categories != null && !categories.isEmpty()) {
				result.add(getString(R.string.productCategories));
				result.addAll(categories);
			}				
			return result;
		}

	}

	/**
	 * 
	 * @param result All results (with headers for categories, products)
	 * @param productsFoundCount Number of products for which we check SEARCH_LIMIT
	 * @param offset paging offset, the list is cleared when it is 0
	 */
	private void displayResults(final List<Object> result,
			final int productsFoundCount, final int offset) {

		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Offset 0 means a new search: the old rows are cleared and the list scrolls to
				// the top; later pages append.
				if (offset == 0 && resultsList.getAdapter() != null) {
					((ArrayAdapter<Object>) resultsList.getAdapter()).clear();
					resultsList.smoothScrollToPositionFromTop(0, 0);
				}

				// A full page adds the next offset as an Integer. Example: offset 50 with 50
				// products appends 100; fewer than 50 means no further page.
				if (productsFoundCount == SEARCH_LIMIT) {
					result.add(Integer.valueOf(offset + productsFoundCount));
				}

				addPaddingToListView(productsFoundCount);

				// The first adapter wraps the result list itself; later calls add to it.
				if (resultsList.getAdapter() == null) {
					List<Object> results = (result == null ? new ArrayList<Object>() : result);
					resultsList.setAdapter(new ProductArrayAdapter(ProductPickerActivity.this,
							R.layout.product_picker_item, R.id.label,
							results, taskType.isProductBilling() && dao.hasPermission(Permission.show_item_price)));

				} else {
					// Action on the listView: remove the last element if it was the Integer
					// offset of the "load more" item
					ProductArrayAdapter adapter = (ProductArrayAdapter) resultsList.getAdapter();
					// Removing the old load-more entry first keeps at most one at the end of the
					// list.
					if (adapter.getCount() > 0) {
						Object lastResultObject = adapter.getItem(adapter.getCount() - 1);
						if (lastResultObject instanceof Integer) {
							adapter.remove(lastResultObject);
						}
					}
					if (result != null)
						adapter.addAll(result);
					else 
						adapter.addAll(new ArrayList<Object>());
				}
			}
		});
	}

	/**
	 * Only the positive button acts; the negative button shares the listener but falls through the
	 * switch, so the dialog just closes.
	 */
	private void loadProductList() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					if (!isNetworkAvailable(ProductPickerActivity.this, true, R.string.noNetwork, null))
						return;

					// The reload runs as an async job; after success an empty product table shows
					// a toast, otherwise the list is searched again from offset 0.
					progressionServiceConnection.getProgressionService().loadProductInfo(
							AsyncJob.create(ProductPickerActivity.this, true, new AsyncJobCallback() {

								@Override
								public void execute(AsyncJob job, boolean success) {

									if (!success)
										return;

									if (dao.isTableEmpty(ProgressionDbHelper.PRODUCT)) {
										Toast.makeText(ProductPickerActivity.this, R.string.noProductFound,
												Toast.LENGTH_LONG).show();
									} else {
										search(0);
									}
								}
							}));
					try {
						System.gc();
					} catch (Exception e) {
						LOG.error("Garbage collector error : ", e);
					}
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(R.string.confirmLoadProductList)
		.setPositiveButton(R.string.yes, dialogClickListener)
		.setNegativeButton(R.string.no, dialogClickListener).show();
	}

	@Override
	public void onBackPressed() {
		// Back leaves the activity only at the root. Example: browsing Tools then Drills leaves
		// the stack holding Tools; back makes Tools current, the next back returns to the root,
		// the third leaves.
		if (categories.isEmpty() && currentProductCategory == null) {
			super.onBackPressed();
		} else {
			if (!categories.isEmpty())
				currentProductCategory = categories.pop();
			else
				currentProductCategory = null;

			((ArrayAdapter<Object>) resultsList.getAdapter()).clear();
			resultsList.smoothScrollToPositionFromTop(0, 0);
			// The list is refilled with the categories at once, then search(0) replaces it with
			// categories and products.
			displayResults(initResults(0), 0, 0);
			search(0);
		}
	}

	@SuppressWarnings("unchecked")
	private void save(int position) {
		Intent intent = new Intent();
		Object selectedObject = resultsList.getAdapter()
				.getItem(position);

		if (selectedObject instanceof ProductCategory) {
			if (currentProductCategory != null) { 
				// The current category becomes a parent only if it is not the root, so the stack
				// never holds null.
				categories.push(currentProductCategory);
			}

			currentProductCategory = (ProductCategory) selectedObject;
			((ArrayAdapter<Object>) resultsList.getAdapter()).clear();
			resultsList.smoothScrollToPositionFromTop(0, 0);
			displayResults(initResults(0), 0, 0);
			search(0);

		} else if (selectedObject instanceof Product) {

			Long productId = ((Product) selectedObject).getId();

			// A product without an id, or with id 0, cannot be returned and the click is ignored.
			if (productId != null && productId != 0L) {
				intent.putExtra("productId", productId);

				// Stack iteration runs bottom to top, and the current category goes last, matching
				// the pop in onCreate.
				ArrayList<ProductCategory> categoryList = new ArrayList<ProductCategory>();
				categoryList.addAll(categories);
				categoryList.add(currentProductCategory);
				intent.putExtra("productCategories", categoryList);

				// Put all ids in the result intent in order to keep the search results when going to the newly
				// added item (and coming back from it)
				List<Object> previousSearchResult = 
						((ProductArrayAdapter) resultsList.getAdapter()).getObjects();
				// Products in the list returned by getObjects are replaced in place with their
				// Long ids; onCreate turns them back into products.
				if (previousSearchResult != null) {
					for (int i = 0; i < previousSearchResult.size(); i++) {
						if (previousSearchResult.get(i) instanceof Product)
							previousSearchResult.set(i,
									((Product)(previousSearchResult.get(i))).getId());
					}
				}
				intent.putExtra(INTENT_PREVIOUS_SEARCH_RESULT_RAW,
						(Serializable) previousSearchResult);
				setResult(Activity.RESULT_FIRST_USER + 2, intent);
				finish();
			}
		}
	}

	/**
	 * Every key other than Back adds its display label to the barcode buffer, which is how
	 * keystroke scanners deliver codes.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent e) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, e);
		}

		if (this.barcode == null) {
			this.barcode = new StringBuilder();
		}

		this.barcode.append(e.getDisplayLabel());
		return super.onKeyDown(keyCode, e);
	}

	public boolean dispatchKeyEvent(KeyEvent e) {

		// Enter with buffered characters ends a keystroke scan: control characters are stripped,
		// the code is trimmed and looked up, the buffer is reset and the event is consumed. With
		// an empty buffer Enter passes on and can trigger a search instead.
		if (e.getKeyCode() == KeyEvent.KEYCODE_ENTER && this.barcode != null
				&& this.barcode.length() > 0) {

			processBarcode(Utils.stripControlChars(this.barcode).trim());
			this.barcode = new StringBuilder();

			return true;
		}

		return super.dispatchKeyEvent(e);
	}

	@Override
	protected void onPause() {
		super.onPause();
		progressDialog = null;
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops a pending debounced search from running after the activity is
		// destroyed.
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
		super.onDestroy();
	}

	/**
	 * Counts the creatable item types, plus one for an item without a type when that option is
	 * enabled. With two or more choices a dialog asks; otherwise the callback runs at once with
	 * the only type, or null. Example: no types with createNoTypeItem on gives a count of 1 and
	 * returns a null type.
	 */
	private void callCreateItemActivity() {

		boolean createNoTypeItem = mobileConf.createNoTypeItem;
		List<TaskItemType> items = dao.getCreatableTaskItemType();
		int itemsCount = items.size();

		if (createNoTypeItem)
			itemsCount++;

		final CreateItemDialog.OnTypeSelectedListener callback
		= new CreateItemDialog.OnTypeSelectedListener() {

			@Override
			public void onClick(CreateItemDialog dialog, TaskItemType type) {
				Intent intent = new Intent();

				intent.putExtra("taskItemType", type);

				// RESULT_FIRST_USER + 0 with a taskItemType extra tells the caller to create an
				// item, unlike the + 2 code used for a product.
				setResult(Activity.RESULT_FIRST_USER + 0, intent);
				dialog.dismiss();
				finish();
			}
		};

		final CreateItemDialog dialog = new CreateItemDialog(this,
				createNoTypeItem, items, callback);

		if (itemsCount > 1) {
			dialog.show();
		} else {
			TaskItemType type = items.isEmpty() ? null : items.get(0);
			callback.onClick(dialog, type);
		}
	}

	/**
	 * Requires the item_without_product permission and at least one choice, counted the same way
	 * as in callCreateItemActivity.
	 */
	private boolean hasToShowCreateItemButton() {

		if (!dao.hasPermission(Permission.item_without_product))
			return false;

		boolean createNoTypeItem = mobileConf.createNoTypeItem;
		int itemsCount = dao.getCreatableTaskItemType().size();

		if (createNoTypeItem)
			itemsCount++;

		return itemsCount >= 1;
	}

	/**
	 * Adds bottom space under the list only while the create button is shown: 55 dp when the page
	 * was full and a load-more row follows, 70 dp otherwise.
	 */
	private void addPaddingToListView(int productsFoundCount) {
		if (!hasToShowCreateItemButton())
			return;

		if (productsFoundCount == SEARCH_LIMIT) {
			findViewById(R.id.results).setPadding(0, 0, 0, Utils.dipToPixels(ProductPickerActivity.this, 55));
		} else {
			findViewById(R.id.results).setPadding(0, 0, 0, Utils.dipToPixels(ProductPickerActivity.this, 70));
		}
	}

	/**
	 * Supplies the menu resource whose items onCreateOptionsMenu looks up by id.
	 */
	@Override
	public int getMenuId() {
		return R.menu.product_picker;
	}
}
