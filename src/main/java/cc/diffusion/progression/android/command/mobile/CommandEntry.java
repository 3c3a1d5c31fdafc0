/*
 * Holds one command together with its creation time, the UIDs of the tasks it concerns, an id and
 * an error message, all as plain serializable properties. The constructors that take no date stamp
 * the entry with the current time, and id and error stay null until their setters are called.
 */
package cc.diffusion.progression.android.command.mobile;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CommandEntry implements Serializable {

    private static final long serialVersionUID = 7444586148146933993L;

    private Long id;
    private Date timestamp;
    private ICommand command;
    private List<String> tasksUid;
    private String error;

    public CommandEntry() {
    }

    public CommandEntry(final ICommand command, final List<String> tasksUid) {
	this(new Date(System.currentTimeMillis()), command, tasksUid);
    }

    public CommandEntry(final ICommand command, final String taskUid) {
	// A null or empty task UID gives a null task list, not an empty list, so readers of
	// getTasksUid must handle null.
	this(new Date(System.currentTimeMillis()), command, StringUtils.isNotEmpty(taskUid) ? Collections.singletonList(taskUid) : null);
    }

    public CommandEntry(final Date date, final ICommand command, final List<String> tasksUid) {
	this.timestamp = date;
	this.command = command;
	this.tasksUid = tasksUid;
    }

    public Long getId() {
	return id;
    }

    public void setId(final Long id) {
	this.id = id;
    }

    public Date getTimestamp() {
	return timestamp;
    }

    public void setTimestamp(final Date timestamp) {
	this.timestamp = timestamp;
    }

    public ICommand getCommand() {
	return command;
    }

    public void setCommand(final ICommand command) {
	this.command = command;
    }

    public List<String> getTasksUid() {
	return tasksUid;
    }

    public void setTasksUid(final List<String> tasksUid) {
	this.tasksUid = tasksUid;
    }

    public String getError() {
	return error;
    }

    public void setError(final String error) {
	this.error = error;
    }

}
