/*
 * Shows the task items of one or more tasks in a single table so their confirmed quantities can be
 * adjusted together, by plus and minus buttons, an item edit screen or a scanned barcode. The UID
 * list passed in the launching intent selects the items, and the distinct owning tasks are kept
 * alongside them. Every change takes the same path: the changed item is stored in
 * modifiedTaskItems and moved to the end of taskItems, the dirty flag is set and initView rebuilds
 * the whole table. Saving writes each modified item through the DAO, queues an update command per
 * item under its task's UID and closes the screen, while broadcast receivers keep the task list in
 * step with task creation and deletion events.
 */
package cc.diffusion.progression.android.activity.batch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ActionMenuActivity;
import cc.diffusion.progression.android.activity.BarcodeAwareActivity;
import cc.diffusion.progression.android.activity.DirtyAware;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.component.FieldFactory;
import cc.diffusion.progression.android.activity.scan.BarcodeProcessor;
import cc.diffusion.progression.android.activity.scan.MotorolaDataWedge;
import cc.diffusion.progression.android.activity.task.TaskItemEditActivity;
import cc.diffusion.progression.android.activity.task.TaskItemListActivity;
import cc.diffusion.progression.android.command.mobile.UpdateRecordCommand;
import cc.diffusion.progression.android.utils.IntentIntegrator;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.Visibility;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskItemType;
import cc.diffusion.progression.ws.mobile.task.TaskType;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentResult;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * Implements the dirty flag, the action-menu id and the barcode hook that the superclass and
 * interfaces expect; dao, mobileConf and progressionServiceConnection are inherited from
 * ProgressionActivity.
 */
public class BatchTaskItemListActivity extends ProgressionActivity
  implements DirtyAware, ActionMenuActivity, BarcodeAwareActivity {

  private static final Logger log = Logger.getLogger(BatchTaskItemListActivity.class);

  private static final int MENU_EDIT = Menu.FIRST;

  private static final int MENU_ADD = Menu.FIRST;
  private static final int MENU_SAVE = Menu.FIRST + 1;
  private static final int MENU_DELETE = Menu.FIRST + 1 ;
  private static final int MENU_SEARCH = Menu.FIRST + 2;

  /**
   * Distinct tasks owning the listed items, deduplicated with contains, so it relies on Task
   * equality; after onCreate only the broadcast receivers read or change it.
   */
  private ArrayList<Task> tasks;
  /**
   * Items in display order; a changed item is moved to the end so the latest change shows last.
   */
  private ArrayList<TaskItem> taskItems;
  /**
   * Items changed since the screen opened, each held once; when it holds an item equal to one in
   * taskItems, initView draws this copy instead, and save writes exactly these.
   */
  private ArrayList<TaskItem> modifiedTaskItems;
  /**
   * When set, the quantity columns stay collapsed on any screen size, see isHideColumns.
   */
  private boolean quantityConfirmOnScanOnly;

  /**
   * Set by any quantity change or edit result and cleared only by a restore with no modified
   * items; onBackPressed asks before leaving while it is set.
   */
  private boolean listDirty;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.task_item_list);
    listDirty = false;

    // taskItems
    @SuppressWarnings("unchecked")
    final ArrayList<String> taskUIDs =
      (ArrayList<String>) this.getIntent().getSerializableExtra("tasksUid");

    modifiedTaskItems = new ArrayList<>();
    tasks = new ArrayList<>();
    // Items to confirm for the given task UIDs; the DAO call decides which items qualify.
    taskItems = dao.getTaskItemsForQuantityConfirmed(taskUIDs);
    quantityConfirmOnScanOnly = mobileConf.qtyConfirmationByScanOnly;

    // Builds the distinct task list with contains, so two items of the same task add it only once.
    for (TaskItem ti : taskItems) {
      Task t = dao.getTaskFromItem(ti);

      if (!tasks.contains(t)) {
        tasks.add(t);
      }
    }

    // When a task is created elsewhere, its id, code and item list id are copied onto the matching
    // entry here; a missing long extra falls back to 0.
    final IntentFilter taskCreationFilter =
      new IntentFilter("cc.diffusion.progression.android.ACTION_CREATE_TASK");
    taskCreationFilter.addCategory("cc.diffusion.progression.android.NEW_TASK_ID");

    registerManagedReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {
        final String taskUID = intent.getStringExtra("uid");
        // Broadcasts without a UID are ignored.
        if (GenericValidator.isBlankOrNull(taskUID)) {
          return;
        }

        for (Task t : tasks) {
          if (taskUID.equals(t.getUID())) {
            t.setId(intent.getLongExtra("task_id", 0));
            t.setCode(intent.getStringExtra("code"));

            // Also set TaskItemList id
            t.getTaskItemList().setId(intent.getLongExtra("task_item_list_id", 0));
          }
        }
      }
    }, taskCreationFilter);

    // When a task is deleted, its items leave both the displayed list and the modified list, so a
    // later save will not write them.
    final IntentFilter deleteFilter = new IntentFilter("cc.diffusion.progression.android.ACTION_DELETE");
    deleteFilter.addCategory("cc.diffusion.progression.android.OTHER");
    registerManagedReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {
        final String taskUID = intent.getStringExtra("txUID");
        if (GenericValidator.isBlankOrNull(taskUID)) {
          return;
        }
        for (Task t : tasks) {
          if (t.getUID().equals(taskUID) &&
                  t.getTaskItemList() != null && t.getTaskItemList().getTaskItems() != null) {
            final List<Record> taskItemList =  t.getTaskItemList().getTaskItems().getRecord();
            for (Iterator<Record> iter = taskItemList.iterator(); iter.hasNext(); ) {
              TaskItem ti = (TaskItem) iter.next();

              // remove matches by equals, so the records from the task's own item list find the
              // loaded items by equality, not by identity.
              taskItems.remove(ti);
              modifiedTaskItems.remove(ti);
            }

            // Removing from tasks inside the for-each loop would throw
            // ConcurrentModificationException on the next iteration, which the break below avoids.
            tasks.remove(t);
            initView();
            // Stop iterating: the list was just modified
            break;
          }
        }
      }
    }, deleteFilter);

    // Code for Motorola data wedge to generate scanning process
    MotorolaDataWedge.setupReceiver(this, new BarcodeProcessor() {
      @Override
      public void process(final String data) {
        // Scanner data is trimmed before lookup; a null payload is passed on as is.
        final String datax;
        if (data != null) {
          datax = data.trim();
        } else datax = data;
        processBarcode(datax);
      }
    });

    initView();
  }

  @Override
  public void onConfigurationChanged(final Configuration configuration) {
    super.onConfigurationChanged(configuration);

    // Re-applies the collapse rule after rotation, because isHideColumns depends on the current
    // orientation.
    final boolean hideColumns = isHideColumns();

    final TableLayout tlBase = (TableLayout) findViewById(R.id.list);
    for (int col : TaskItemListActivity.COLUMNS_TO_HIDE) {
      tlBase.setColumnCollapsed(col, hideColumns);
    }
  }

  /**
   * Columns collapse whenever scan-only confirmation is on, and otherwise only in a portrait
   * layout that is not large; for example a phone shows them in landscape and hides them in
   * portrait.
   */
  private boolean isHideColumns() {
    if (quantityConfirmOnScanOnly) {
      return true;
    }
    return !isLandscapeLayout() && !isLargeLayout();
  }

  /**
   * Rebuilds the whole table from taskItems: one main row per item, a ruler between items, and one
   * extra row per visible, non-empty property. Every change path calls this again, so rows and
   * listeners never outlive a change.
   */
  private void initView() {
    final TableLayout tlBase = (TableLayout) findViewById(R.id.list);

    // Clear contents
    tlBase.removeAllViews();

    final boolean hideColumns = isHideColumns();
    for (int col : TaskItemListActivity.COLUMNS_TO_HIDE) {
      tlBase.setColumnCollapsed(col, hideColumns);
    }

    TableRow trLine = null;
    boolean lastLine = false;
    for (TaskItem ti : taskItems) {
      // Ruler first, except before first line
      if (lastLine) {
        trLine = (TableRow) getLayoutInflater().inflate(R.layout.task_item_list_line_ruler, null);
        tlBase.addView(trLine);
      } else {
        lastLine = true;
      }

      // Set modified TaskItem if requested
      if (modifiedTaskItems.contains(ti)) {
        // Replaces the loaded item with its modified copy, matched by equals, so the buttons, tag
        // and text all act on the copy that save will write.
        ti = modifiedTaskItems.get(modifiedTaskItems.indexOf(ti));
      }

      final TaskItem item = ti;
      final View.OnClickListener onClickListener = new ItemClickListener(ti);

      // Table base
      trLine = (TableRow) getLayoutInflater().inflate(R.layout.task_item_list_line, null) ;

      // Plus quantity button
      final ImageButton ibPlushQty = (ImageButton) trLine.findViewById(R.id.increaseQty);
      ibPlushQty.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                  // Plus stops only at exact equality, so an item already above its quantity can
                  // still be raised; with quantity 3 and confirmed 2 it goes to 3, and after that
                  // the button does nothing.
                  if (item.getQuantity() != item.getQuantityConfirmed()) {
                    incrementQuantity(item, 1);
                  }
                }
              }
      );

      // Minus quantity button
      final ImageButton ibMinusQty = (ImageButton) trLine.findViewById(R.id
              .decreaseQty);
      ibMinusQty.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                  // Minus never takes the confirmed quantity below 0.
                  if (item.getQuantityConfirmed() > 0) {
                    incrementQuantity(item, -1);
                  }
                }
              }
      );

      // Set button icons in the default text color
      final int textcolor = getDefaultTextColor();
      // Initial icon color only; showQuantityAndTotalForItem repaints the icons in a color
      // readable on the row background.
      ibPlushQty.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_plus_circle).color(textcolor));
      ibMinusQty.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_minus_circle).color(textcolor));

      // Context menu
      trLine.setTag(ti);
      // The item is the row's tag so incrementQuantity can find the row with findViewWithTag and
      // the context menu can read the item back.
      trLine.setOnClickListener(onClickListener);
      registerForContextMenu(trLine);

      // Quantities and totals
      showQuantityAndTotalForItem(trLine, ti);

      // Description
      ((TextView) trLine.findViewById(R.id.description)).setText(ti.getLabel());

      tlBase.addView(trLine);

      // Add another line per property
      if (ti.getProperties() == null || ti.getTaskItemTypeRef() == null) {
        continue;
      }

      // The property rows are stored on the main row under a tag key so a later recolor reaches
      // them; rows of items without properties or a type get no such tag.
      final List<TableRow> prop_lines = new ArrayList<>();
      trLine.setTag(R.integer.prop_lines, prop_lines);

      // Item type holding the property groups and definitions used below for visibility, labels
      // and formatting.
      final TaskItemType tit = (TaskItemType) dao.get(ti.getTaskItemTypeRef());
      for (Property prop : ti.getProperties().getProperty()) {

        // A property is skipped in three cases: its group is hidden, it has no definition and its
        // name contains a dot, or its definition is hidden. The label comes from the definition if
        // there is one, otherwise from the group, otherwise from the property name.
        PropertyGroup pg = RecordsUtils.getPropertyGroupByPropName(tit, prop.getName());
        if (pg != null && pg.getVisibility() == Visibility.NONE) {
          continue;
        }

        PropertyDefinition pd = RecordsUtils.getPropertyDefinitionByName(tit, prop.getName());
        if ((pd == null && prop.getName().indexOf('.') > -1) ||
                (pd != null && pd.getVisibility() == Visibility.NONE)) {
          continue;
        }

        String propDescription = pd != null ? pd.getLabel() : (pg != null ? pg.getLabel() : prop.getName());

        // Don't add if property is empty
        if (prop.getValue() == null || ((String) prop.getValue()).length() <= 0) {
          continue;
        }

        trLine = (TableRow) getLayoutInflater().inflate(R.layout.task_item_list_line_prop, null);
        trLine.setOnClickListener(onClickListener);

        final TextView tvPropDescription = (TextView) trLine.findViewById(R.id.description);
        // Property rows take the same background as their item so they read as part of it.
        final int bgColor = getBackgroundColorForItemLine(ti);
        tvPropDescription.setPadding(5, 0, 0, 0);
        tvPropDescription.setTextColor(Utils.getReadableColor(this, bgColor));
        // Assumes the property value is a String; when a definition exists, it formats the value
        // for display.
        String value = (String) prop.getValue();
        if (pd != null) {
          value = FieldFactory.formatProperty(pd, value, this);
        }
        tvPropDescription.setText(propDescription + ": " + value);
        trLine.setBackgroundColor(bgColor);

        tlBase.addView(trLine);
        prop_lines.add(trLine);
      }
    }
  }

  /**
   * Applies a change of inc to the confirmed quantity, so +1 turns 2/3 into 3/3. It stamps the
   * update time, redraws the row, marks the list dirty, moves the item to the end of both lists
   * and rebuilds the table, so the changed item always shows last.
   */
  private void incrementQuantity(final TaskItem item, final int inc) {
    // Get view and update quantityConfirmed
    final TableLayout tableLayout = (TableLayout) findViewById(R.id.list);
    final ViewGroup tableRow = (ViewGroup) tableLayout.findViewWithTag(item);

    // Update last updated date
    item.setUpdated(new Date(System.currentTimeMillis()));

    // Update model
    item.setQuantityConfirmed(item.getQuantityConfirmed() + inc);

    // Redraw quantity and total
    showQuantityAndTotalForItem(tableRow, item);

    // Mark modified
    setDirty();

    // Track modified TaskItems
    if (modifiedTaskItems.contains(item)) {
      // Removing and then adding keeps a single entry per item and puts it last.
      modifiedTaskItems.remove(item);
    }
    modifiedTaskItems.add(item);

    // Move taskItem to last
    taskItems.remove(item);
    taskItems.add(item);

    // Reload (yup, we're dog lazy)
    initView();
  }

  /**
   * Recolors a main row and its property rows by confirmation state and writes the
   * confirmed/quantity text; with a null view it looks the row up by its item tag, which matches
   * by equals.
   */
  private void showQuantityAndTotalForItem(View view, TaskItem item) {
    // Find the row view if none was given
    if (view == null) {
      final TableLayout tableLayout = (TableLayout) findViewById(R.id.list);
      view = (ViewGroup) tableLayout.findViewWithTag(item);
    }

    final int backgroundColor = getBackgroundColorForItemLine(item);
    view.setBackgroundColor(backgroundColor);
    final int textColor = Utils.getReadableColor(this, backgroundColor);
    ((TextView) view.findViewById(R.id.description)).setTextColor(textColor);

    // Set backgroundColor for prop lines if there are any
    @SuppressWarnings("unchecked")
    List<TableRow> prop_lines = (List<TableRow>) view.getTag(R.integer.prop_lines);
    if (prop_lines != null) {
      for (TableRow line : prop_lines) {
        line.setBackgroundColor(backgroundColor);
        ((TextView) line.findViewById(R.id.description)).setTextColor(textColor);
      }
    }

    // Show quantity
    final TextView tvQty = (TextView) view.findViewById(R.id.qty);
    // A US locale without grouping keeps the text stable: 1500 and 2000 give 1500/2000 rather than
    // 1,500/2,000, and the decimal separator is always a dot.
    NumberFormat nf = NumberFormat.getInstance(Locale.US);
    nf.setGroupingUsed(false);

    tvQty.setText(nf.format(item.getQuantityConfirmed()) + "/" + nf.format(item.getQuantity()));

    // Set colors
    tvQty.setTextColor(textColor);

    ((ImageButton) view.findViewById(R.id.increaseQty))
            .setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_plus_circle).color(textColor));
    ((ImageButton) view.findViewById(R.id.decreaseQty))
            .setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_minus_circle).color(textColor));
  }

  @Override
  protected void onSaveInstanceState(final Bundle savedInstanceState) {
    // Only the two item lists are saved; onCreate rebuilds tasks from the intent.
    savedInstanceState.putSerializable("taskItems", taskItems);
    savedInstanceState.putSerializable("modifiedTaskItems", modifiedTaskItems);
    super.onSaveInstanceState(savedInstanceState);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    taskItems = (ArrayList<TaskItem>) savedInstanceState.getSerializable("taskItems");
    modifiedTaskItems = (ArrayList<TaskItem>) savedInstanceState.getSerializable("modifiedTaskItems");
    // Dirty state is inferred from the modified items, since the flag itself is not saved.
    setDirty(!modifiedTaskItems.isEmpty());
    initView();
  }

  /**
   * Opens the single-item editor with the item, its task and its task type; request code 0 lands
   * in the default branch of onActivityResult. An item whose task is not found is not opened.
   */
  private void showTaskItemEditActivity(final TaskItem taskItem) {
    Task task = dao.getTaskFromItem(taskItem);
    if (task == null) {
      return;
    }

    TaskType taskType = (TaskType) dao.get(task.getTypeRef());

    final Intent intent = new Intent(this, TaskItemEditActivity.class);
    intent.putExtra("taskItem", taskItem);
    intent.putExtra("task", task);
    intent.putExtra("taskType", taskType);
    intent.putExtra("batchProgress", true);

    startActivityForResult(intent, 0);
  }

  @Override
  public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // Edit entry for a long-pressed row, with the row's tag supplying the item; returning false
    // leaves the event unconsumed for other handlers.
    menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.edit)
      .setOnMenuItemClickListener(new MenuItemClickListener((TaskItem) v.getTag()) {
          @Override
          public boolean onMenuItemClick(final MenuItem item) {
            showTaskItemEditActivity(getTaskItem());
            return false;
          }
        });
  }

  @Override
  public void onBackPressed() {
    // With no pending changes the screen closes without asking.
    if (!isDirty()) {
      this.finish();
      return;
    }

    // Yes saves and closes, No closes with RESULT_CANCELED and drops the changes, and Cancel only
    // dismisses the dialog and stays.
    final DialogInterface.OnClickListener onClickListener =
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialogInterface, final int which) {
          switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
              save();
              break;
            case AlertDialog.BUTTON_NEUTRAL:
              setResult(Activity.RESULT_CANCELED);
              finish();
              break;
            case AlertDialog.BUTTON_NEGATIVE:
            default:
              break;
          }
        }
      };

    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    // Not cancelable, so one of the three buttons must be chosen.
    dialog.setCancelable(false);
    dialog.setMessage(R.string.saveChanges);
    dialog.setPositiveButton(R.string.yes, onClickListener);
    dialog.setNeutralButton(R.string.no, onClickListener);
    dialog.setNegativeButton(R.string.cancel, onClickListener);
    dialog.show();
  }

  @Override
  protected void onActivityResult(final int requestCode,
                                  final int resultCode, final Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    switch (requestCode) {
      // Barcode scan result
      case IntentIntegrator.REQUEST_CODE: {
        // Scan results go through the barcode lookup; a cancelled or empty scan changes nothing.
        if (resultCode == Activity.RESULT_OK) {
          // Note scan format will get ignored here
          final IntentResult result = IntentIntegrator.parseActivityResult(
                  requestCode, resultCode, intent);

          if (result != null && result.getContents() != null) {
            processBarcode(result.getContents().trim());
          }
        }
        break;
      }

      // Task item edit result
      default: {
        // Any result other than cancel from the item editor counts as a change; the returned item
        // is a deserialized copy, so remove relies on TaskItem equality to replace the earlier
        // copy.
        if (resultCode != Activity.RESULT_CANCELED) {
          setDirty();

          final TaskItem item = (TaskItem) intent.getSerializableExtra(
                  "taskItem");

          modifiedTaskItems.remove(item);
          modifiedTaskItems.add(item);

          // Move taskItem to last so we see the change
          taskItems.remove(item);
          taskItems.add(item);

          // Reload (yup, we're dog lazy)
          initView();
        }
        break;
      }
    }
  }

  /**
   * Find the first not yet fully confirmed item matching the barcode and
   * increment its confirmed quantity.
   *
   * @param barcode scanned barcode
   */
  @Override
  public void processBarcode(final String barcode) {
    // Four passes, each stopping at the first hit and all case-insensitive: product code, then
    // product description or label, then a string product property, then the item label or a
    // string item property. Every pass skips fully confirmed items, and the first three also skip
    // items without a product; for example barcode abc matches product code ABC before any label
    // is checked.
    TaskItem taskItem = null;

    // Check product code
    for (final TaskItem item : taskItems) {
      if (item.getProductRef() == null) {
        continue;
      }

      // Don't find lines that are already fully confirmed
      if (item.getQuantityConfirmed() == item.getQuantity()) {
        continue;
      }

      // Only exact equality counts as done, so an item already above its quantity can still be
      // matched and raised further.
      final Product product = (Product) dao.get(item.getProductRef());
      if (barcode.equalsIgnoreCase(product.getCode())) {
        taskItem = item;
        break;
      }
    }

    // Check description
    if (taskItem == null) {
      for (final TaskItem item : taskItems) {
        if (item.getProductRef() == null) {
          continue;
        }

        // Don't find lines that are already fully confirmed
        if (item.getQuantityConfirmed() == item.getQuantity()) {
          continue;
        }

        final Product prod = (Product) dao.get(item.getProductRef());
        if (barcode.equalsIgnoreCase(prod.getDescription()) || barcode.equalsIgnoreCase(prod.getLabel())) {
          taskItem = item;
          break;
        }
      }
    }

    // Check product property (assuming string props only)
    if (taskItem == null) {
      for (final TaskItem item : taskItems) {
        if (item.getProductRef() == null) {
          continue;
        }

        // Don't find lines that are already fully confirmed
        if (item.getQuantityConfirmed() == item.getQuantity()) {
          continue;
        }

        final Product prod = (Product) dao.get(item.getProductRef());

        if (prod.getProperties() == null) {
          continue;
        }

        // Only String property values are compared; values of other types never match.
        for (final Property prop : prod.getProperties().getProperty()) {
          if (prop.getValue() instanceof String
                  && barcode.equalsIgnoreCase((String) prop.getValue())) {
            taskItem = item;
            break;
          }
        }

        if (taskItem != null) {
          break;
        }
      }
    }

    // Check taskItem description
    if (taskItem == null) {
      for (final TaskItem item : taskItems) {
        // Unlike the earlier passes, this one also covers items with no product.
        if (barcode.equalsIgnoreCase(item.getLabel()) &&
                item.getQuantityConfirmed() != item.getQuantity()) {
          taskItem = item;
          break;
        }

        if (item.getProperties() == null) {
          continue;
        }

        if (item.getProperties().getProperty() == null) {
          continue;
        }

        for (final Property prop : item.getProperties().getProperty()) {
          if (prop.getValue() instanceof String
                  && barcode.equalsIgnoreCase((String) prop.getValue())
                  && item.getQuantityConfirmed() != item.getQuantity()) {
            taskItem = item;
            break;
          }
        }

        if (taskItem != null) {
          break;
        }
      }
    }

    // A match adds one through incrementQuantity; no match shows a toast naming the barcode.
    if (taskItem != null) {
      incrementQuantity(taskItem, 1);
    } else {
      // Show error
      Toast.makeText(this,
              String.format(getString(R.string.barcodeNotFound), barcode),
              Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    super.onCreateOptionsMenu(menu);

    final MenuItem item = menu.findItem(R.id.scan);
    // The scan action appears only when barcode scanning is enabled in the mobile configuration.
    item.setVisible(mobileConf.barcodeActive);
    item.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_barcode).actionBarSize().color(Color.WHITE));

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    if (item.getItemId() == R.id.scan) {
      // Starts the camera scanner, whose result comes back through onActivityResult under
      // IntentIntegrator.REQUEST_CODE.
      new IntentIntegrator(this).startScan(this);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void setupActionButton() {
    final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
    final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fab.getLayoutParams();
    lp.setMargins(0,0,20,20);
    // -1 is the value of RelativeLayout.TRUE, so this pins the button to the right edge.
    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
    fab.setLayoutParams(lp);

    // Color the fab with primary color
    fab.setBackgroundTintList(new ColorStateList(
            new int[][] {new int[] {0}},
            new int[] {getResources().getColor(R.color.plive)}
    ));

    final int textColor = Color.WHITE;
    fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_save).color(textColor));
    // The floating button saves at once, without the confirmation dialog that back shows.
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        save();
      }
    });
  }

  /**
   * Writes each modified item through the DAO and queues an UpdateRecordCommand for it under its
   * task's UID, then returns result code 3 and closes, also when nothing changed.
   */
  private void save() {
    if (!modifiedTaskItems.isEmpty()) {
      for (TaskItem ti : modifiedTaskItems) {
        dao.saveTaskItem(ti, 0L);
        final Task task = dao.getTaskFromItem(ti);

        // queue CMD
        dao.queueCommand(this,
                progressionServiceConnection,
                new UpdateRecordCommand(ti),
                task.getUID(),
                true);
      }
    }

    setResult(3, new Intent());
    finish();
  }

  @Override
  public boolean isDirty() {
    return listDirty;
  }

  @Override
  public void setDirty() {
    setDirty(true);
  }

  @Override
  public void setDirty(final boolean dirty) {
    listDirty = dirty;
  }

  /**
   * One fixed color when confirmed equals quantity, another when confirmed exceeds it, and
   * otherwise 0, which is fully transparent; so 3/3 gets the first, 4/3 the second and 2/3
   * neither.
   */
  private int getBackgroundColorForItemLine(final TaskItem taskItem) {
    int backgroundColor = 0;
    if (taskItem.getQuantity() == taskItem.getQuantityConfirmed()) {
      backgroundColor = Color.parseColor("#20AB56");
    }
    if (taskItem.getQuantityConfirmed() > taskItem.getQuantity()) {
      backgroundColor = Color.parseColor("#E87800");
    }
    return backgroundColor;
  }

  private int getDefaultTextColor() {
    // Borrows the current text color of the item view in the layout, so the icons match the
    // theme's text.
    final TextView sampleTv = (TextView) findViewById(R.id.item);
    return sampleTv.getCurrentTextColor();
  }

  /**
   * Characters typed by a keyboard-style scanner, gathered by onKeyDown until Enter; null until
   * the first key arrives.
   */
  private StringBuilder barcode;

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    // Ignore back button, as it states intention of leaving the app (and
    // thus potentially the desire to cancel the scan in progress)
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Back is passed on without being added to the buffer.
      return super.onKeyDown(keyCode, event);
    }

    if (barcode == null) {
      barcode = new StringBuilder();
    }

    // Every other key appends its display label, so a scanner that types its digits builds up the
    // code here.
    barcode.append(event.getDisplayLabel());

    return super.onKeyDown(keyCode, event);
  }

  /**
   * Process key events.
   *
   * <p>Only processed if enter is pressing and we're in barcode-process mode
   *
   * @param event incoming key event
   * @return consume the key if we're in barcode mode, otherwise pass on to
   *  parent
   */
  @Override
  public boolean dispatchKeyEvent(final KeyEvent event) {
    final int key = event.getKeyCode();
    // Enter with pending characters ends a scan: control characters are stripped, the text is
    // trimmed and looked up, and the buffer is reset. Enter with an empty buffer goes on as a
    // normal key.
    if (key == KeyEvent.KEYCODE_ENTER) {
      if (barcode != null && barcode.length() > 0) {
        processBarcode(Utils.stripControlChars(barcode).trim());
        barcode = new StringBuilder();

        // Consume event
        return true;
      }
    }

    return super.dispatchKeyEvent(event);
  }

  @Override
  public int getMenuId() {
    return R.menu.batch_task_item_list;
  }

  /**
   * Opens the editor for the item fixed at construction, which is the row's item, or its modified
   * copy, as it was when initView drew the row.
   */
  private class ItemClickListener implements View.OnClickListener {
    private TaskItem taskItem;

    public ItemClickListener(final TaskItem taskItem) {
      this.taskItem = taskItem;
    }

    @Override
    public void onClick(final View v) {
      showTaskItemEditActivity(taskItem);
    }
  }

  /**
   * Holds the item a context menu entry acts on; subclasses supply the click action.
   */
  private abstract class MenuItemClickListener implements
    MenuItem.OnMenuItemClickListener {

    private TaskItem ti;

    public MenuItemClickListener(final TaskItem ti) {
      super();

      this.ti = ti;
    }

    public TaskItem getTaskItem() {
      return ti;
    }

    @Override
    public abstract boolean onMenuItemClick(final MenuItem item);
  }
}
