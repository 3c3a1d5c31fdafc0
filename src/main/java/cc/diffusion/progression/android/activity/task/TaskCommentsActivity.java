/*
 * Loads the comments of one task, whose UID comes from the launching intent, and lists them with
 * unread ones in bold. Tapping a row passes that comment to the inherited showComment, along with
 * a callback that rebuilds the list afterwards. The list is read once in onCreate and shared by
 * the click handler and the adapter.
 */
package cc.diffusion.progression.android.activity.task;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.ws.mobile.task.TaskComment;

import java.util.List;

import org.apache.log4j.Logger;

public class TaskCommentsActivity extends BaseTaskActivity {

	private static final Logger log = Logger.getLogger(TaskCommentsActivity.class);

	private String taskUID;
	private List<TaskComment> taskComments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_comments_list);

		this.taskUID = getIntent().getStringExtra("taskUID");
		// The DAO result may be null, and displayComments checks for that before any view is
		// touched.
		this.taskComments = dao.getTaskComments(taskUID);

		displayComments();
	}

	private void displayComments() {
		// With no comment list, no adapter or click listener is set and the layout stays empty.
		if( taskComments == null ) {
			return;
		}

		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new TaskCommentsArrayAdapter(this, taskComments));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				// The callback runs displayComments again, which sets a new adapter over the same
				// list object, so every row is redrawn from the current comment values.
				showComment(taskComments.get(position), false, new Runnable() {
					@Override
					public void run() {
						displayComments();
					}
				});
			}
		});
	}

	/**
	 * Keeps its own reference to the comment list and to the activity, whose layout inflater
	 * builds each row.
	 */
	private class TaskCommentsArrayAdapter extends ArrayAdapter {
		private List<TaskComment> taskComments;
		private TaskCommentsActivity activity;

		public TaskCommentsArrayAdapter(TaskCommentsActivity activity, List<TaskComment> taskComments) {
			super(TaskCommentsActivity.this, R.layout.task_comments_line, taskComments);
			this.taskComments = taskComments;
			this.activity = activity;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {


			LayoutInflater layoutInflater = activity.getLayoutInflater();
			TaskComment taskComment = taskComments.get(position);
			// A fresh row is inflated for every position, so the bold typeface set below never
			// carries over to a row holding a read comment.
			View line = layoutInflater.inflate(R.layout.task_comments_line, null, true);
			TextView comments = (TextView) line.findViewById(R.id.comment);
			comments.setText(taskComment.getComment());
			// unread comments are shown in bold
			if( taskComment.getReadTime() == null ) {
				comments.setTypeface(null, Typeface.BOLD);
			}

			return line;
		}
	}
}
