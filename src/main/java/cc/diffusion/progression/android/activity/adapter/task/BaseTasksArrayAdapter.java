/*
 * Abstract base for task list adapters, where each task row is a HashMap of values. The
 * constructor reads the mobile conf once to learn whether workflow step colours are shown and
 * which property each of label1 to label3 displays. Subclasses use the helpers to bold unopened
 * tasks, format duration lines and format the rv value. getView here only inflates the layout.
 */
package cc.diffusion.progression.android.activity.adapter.task;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.CalendarUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.conf.MobileConf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Base ArrayAdapter for tasks
 * 
 */
public abstract class BaseTasksArrayAdapter extends ArrayAdapter {

	private static final Logger	LOG													= Logger
																					        .getLogger(BaseTasksArrayAdapter.class);

	protected final ProgressionActivity	context;
	protected int						layout;
	protected Map<String, String>		mobileConfPropNames;
	protected boolean					showWorkflowStepColor;
	/**
	 * Not assigned in this class, so it stays false and setBold does nothing unless a subclass
	 * sets it.
	 */
	protected boolean					highLightUnopened;
	protected ArrayList<HashMap>		tasks;
	protected boolean					screenUseStrikeThrough;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param tasks
	 * @param layout
	 */
	public BaseTasksArrayAdapter(final ProgressionActivity context,
	        final ArrayList<HashMap> tasks, final int layout) {
		super(context, layout, tasks);
		this.layout = layout;
		this.context = context;
		this.tasks = tasks;
		// The conf is read only at construction, so later conf changes need a new adapter.
		final MobileConf mobileConf = ProgressionDao.getInstance(context)
		        .getMobileConf();
		this.showWorkflowStepColor = mobileConf.showWorkflowStepColor;

		// Maps the row line keys label1 to label3 to the property name configured for each line.
		mobileConfPropNames = new HashMap<String, String>();
		mobileConfPropNames.put("label1", mobileConf.txListNumber);
		mobileConfPropNames.put("label2", mobileConf.txListLine2);
		mobileConfPropNames.put("label3", mobileConf.txListLine3);
	}

	@Override
	public View getView(final int position, View convertView,
	        final ViewGroup parent) {
		return context.getLayoutInflater().inflate(layout, null, true);
	}

	/**
	 * Set bold when the task has not been opened yet
	 * 
	 * @param txtLabel
	 * @param map
	 */
	protected void setBold(TextView txtLabel,
	        HashMap<String, Serializable> map) {
		if (highLightUnopened && txtLabel != null) {
			// A missing or null "opened" value means the task is unopened and is shown in bold.
			txtLabel.setTypeface(txtLabel.getTypeface(),
			        map.get("opened") == null ? Typeface.BOLD
			                : Typeface.NORMAL);
		}
	}

	/**
	 * Get formatted display text
	 * 
	 * @param map
	 * @param line
	 * @return the formatted display text
	 */
	protected String getFormattedText(HashMap<String, Serializable> map,
	        String line) {
		String text = (String) map.get(line);
		// A line configured as "duration" has its text parsed as a long, which throws on null or
		// non-numeric text; other lines are returned unchanged.
		return "duration".equalsIgnoreCase(mobileConfPropNames.get(line)) ? Utils.formatDurationWithDays(Long.parseLong(text), context)
		        : text;
	}

	/**
	 * Get the formatted RV string
	 * 
	 * @param map
	 * @return the formatted RV
	 */
	protected String getFormattedRv(final HashMap<String, Serializable> map) {
		// Returns an empty string when there is no rv, so callers can set it directly.
		return map.get("rv") != null ? CalendarUtils.RV_FORMAT.format(map.get("rv")) : "";
	}
}
