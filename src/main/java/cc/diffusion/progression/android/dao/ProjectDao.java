/*
 * Stores projects in the local PROJECT table and links them to human resources through PROJECT_HR.
 * Reads go through fromCursor, which turns a row into a Project. saveOrUpdate writes one project,
 * choosing update or insert by looking up its _id. saveProjects replaces a human resource's links:
 * it first deletes all of that resource's PROJECT_HR rows, then saves each project and adds its
 * link inside a transaction. Projects that are no longer in the list stay in PROJECT but lose the
 * link.
 */
package cc.diffusion.progression.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;

public class ProjectDao {

    private static final Logger LOG = Logger.getLogger(ProjectDao.class);

    private final ProgressionDbWrapper db;

    public ProjectDao(ProgressionDbWrapper db) {
        this.db = db;
    }

    public ProjectDao(Context context) {
        this(ProgressionDao.getInstance(context).getDb());
    }

    /**
     * Returns a new DAO on every call.
     */
    public static ProjectDao getInstance(Context context) {
        return new ProjectDao(context);
    }

    public List<Project> getProjects() {
        List<Project> projects = new ArrayList<>();
        // Rows are ordered by project_number as the database compares that column, not by id.
        String queryString = "SELECT * FROM " + ProgressionDbHelper.PROJECT + " ORDER BY project_number ASC";

        try (Cursor cursor = db.rawQuery(queryString, null)) {
            while (cursor.moveToNext()) {
                Project project = fromCursor(cursor);
                projects.add(project);
            }
        }

        return projects;
    }

    public List<Project> getRelatedProjects(long humanResourceId) {
        List<Project> projects = new ArrayList<>();

        // Each PROJECT_HR row for this human resource yields one project row, ordered by project
        // number.
        String queryString = "SELECT p.* FROM " + ProgressionDbHelper.PROJECT + " p " +
                "INNER JOIN " + ProgressionDbHelper.PROJECT_HR + " phr ON p._id = phr.project_id " +
                "WHERE phr.human_resource_id = ? " +
                "ORDER BY p.project_number ASC";

        try (Cursor cursor = db.rawQuery(queryString, new String[]{String.valueOf(humanResourceId)})) {
            while (cursor.moveToNext()) {
                Project project = fromCursor(cursor);
                projects.add(project);
            }
        }

        return projects;
    }

    /**
     * Empty when no row has that _id.
     */
    public Optional<Project> getProject(long projectId) {
        String queryString = "SELECT * FROM " + ProgressionDbHelper.PROJECT + " WHERE _id = ? LIMIT 1";
        Project result = null;

        try (Cursor cursor = db.rawQuery(queryString, new String[]{String.valueOf(projectId)})) {
            if (cursor.moveToNext()) {
                result = fromCursor(cursor);
            }
        }

        return Optional.ofNullable(result);
    }

    public boolean projectExists(long projectId) {
        return getProject(projectId).isPresent();
    }

    /**
     * Reads only the summary column. The result is null both when the project is missing and when
     * its summary is null.
     */
    public String getProjectSummary(long projectId) {
        String queryString = "SELECT summary FROM " + ProgressionDbHelper.PROJECT + " WHERE _id = ? LIMIT 1";

        try (Cursor cursor = db.rawQuery(queryString, new String[]{String.valueOf(projectId)})) {
            if (cursor.moveToFirst()) {
                int summaryIndex = cursor.getColumnIndex("summary");
                
                return summaryIndex >= 0 && !cursor.isNull(summaryIndex)
                    ? cursor.getString(summaryIndex)
                    : null;
            }
        }

        return null;
    }

    /**
     * Clears both tables, the projects and their human-resource links.
     */
    public void removeAll() {
        db.delete(ProgressionDbHelper.PROJECT, null, null);
        db.delete(ProgressionDbHelper.PROJECT_HR, null, null);
    }

    private Project fromCursor(Cursor cursor) {
        Project project = new Project();
        // Each column is looked up by name and skipped when absent (-1), so the method works for
        // SELECT * and for narrower queries. A null column also leaves its Project field unset.
        int idColIndex = cursor.getColumnIndex("_id");
        int projectNumberColIndex = cursor.getColumnIndex("project_number");
        int summaryColIndex = cursor.getColumnIndex("summary");
        int clientIdColIndex = cursor.getColumnIndex("client_id");
        int clientLabelColIndex = cursor.getColumnIndex("client_label");
        int nodeIdColIndex = cursor.getColumnIndex("node_id");
        int nodeLabelColIndex = cursor.getColumnIndex("node_label");

        if (idColIndex != -1) {
            project.setId(cursor.getLong(idColIndex));
        }
        if (projectNumberColIndex != -1 && !cursor.isNull(projectNumberColIndex)) {
            project.setProjectNumber(cursor.getString(projectNumberColIndex));
        }
        if (summaryColIndex != -1 && !cursor.isNull(summaryColIndex)) {
            project.setSummary(cursor.getString(summaryColIndex));
        }
        // A client id yields a CLIENT RecordRef carrying the stored label, if there is one.
        // Without a client_id, a stored label alone is ignored. Locations follow the same rule
        // with node_id and NODE.
        if (clientIdColIndex != -1 && !cursor.isNull(clientIdColIndex)) {
            long clientId = cursor.getLong(clientIdColIndex);
            String clientLabel = (clientLabelColIndex != -1 && !cursor.isNull(clientLabelColIndex))
                    ? cursor.getString(clientLabelColIndex)
                    : null;

            project.setClient(new RecordRef(RecordType.CLIENT, null, clientId, clientLabel));
        }
        if (nodeIdColIndex != -1 && !cursor.isNull(nodeIdColIndex)) {
            long locationId = cursor.getLong(nodeIdColIndex);
            String locationLabel = nodeLabelColIndex != -1 && !cursor.isNull(nodeLabelColIndex)
                ? cursor.getString(nodeLabelColIndex)
                : null;

            project.setLocation(new RecordRef(RecordType.NODE, null, locationId, locationLabel));
        }

        return project;
    }

    public void saveOrUpdate(Project project) {
        ContentValues cv = new ContentValues();

        // Null fields are left out of the values, so an update keeps whatever those columns held
        // before. For example, a project with a null summary does not clear a stored summary.
        if (project.getProjectNumber() != null) {
            cv.put("project_number", project.getProjectNumber());
        }
        if (project.getSummary() != null) {
            cv.put("summary", project.getSummary());
        }
        // Client and location ids of 0 or below count as absent and are not written.
        if (project.getClient() != null && project.getClient().getId() > 0) {
            cv.put("client_id", project.getClient().getId());

            if (project.getClient().getLabel() != null) {
                cv.put("client_label", project.getClient().getLabel());
            }
        }
        if (project.getLocation() != null && project.getLocation().getId() > 0) {
            cv.put("node_id", project.getLocation().getId());

            if (project.getLocation().getLabel() != null) {
                cv.put("node_label", project.getLocation().getLabel());
            }
        }

        // projectExists runs a full SELECT of the row. On insert the project's own id becomes _id,
        // so local rows share ids with the Project objects.
        if (projectExists(project.getId())) {
            db.update(ProgressionDbHelper.PROJECT, cv, "_id = ?", new String[]{String.valueOf(project.getId())});
        } else {
            cv.put("_id", project.getId());

            db.insert(ProgressionDbHelper.PROJECT, null, cv);
        }
    }

    public void saveProjects(List<Project> projects, long humanResourceId) {
        // A null or empty list returns early, leaving this human resource's existing links in
        // place.
        if (projects == null || projects.isEmpty()) {
            return;
        }

        // This delete runs before the transaction begins.
        removeRelationshipForHrId(humanResourceId);

        try {
            db.beginTransaction();
            
            for (Project project : projects) {
                saveProject(project, humanResourceId);
            }
            
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LOG.error("Error saving projects for humanResourceId: " + humanResourceId, e);
        } finally {
            db.endTransaction();
        }
    }

    private void saveProject(Project project, long humanResourceId) {
        saveOrUpdate(project);
        insertProjectRelationship(project.getId(), humanResourceId);
    }

    private void insertProjectRelationship(long projectId, long humanResourceId) {
        ContentValues cv = new ContentValues();

        cv.put("project_id", projectId);
        cv.put("human_resource_id", humanResourceId);

        // The code checks for an existing pair first, so a project listed twice gets only one link
        // row.
        String queryString = "SELECT COUNT(*) FROM " + ProgressionDbHelper.PROJECT_HR +
                " WHERE project_id = ? AND human_resource_id = ?";

        try (Cursor cursor = db.rawQuery(queryString, new String[]{String.valueOf(projectId), String.valueOf(humanResourceId)})) {
            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                
                if (count == 0) {
                    db.insert(ProgressionDbHelper.PROJECT_HR, null, cv);
                }
            }
        }
    }

    /**
     * Removes every link of the human resource, leaving PROJECT rows untouched.
     */
    public void removeRelationshipForHrId(long humanResourceId) {
        db.delete(ProgressionDbHelper.PROJECT_HR, "human_resource_id = ?", new String[]{String.valueOf(humanResourceId)});
    }

}
