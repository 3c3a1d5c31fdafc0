/*
 * Reads and writes work profiles in the local database and links them to human resources through
 * two link tables, one for every linked profile and one for the primary profile. A save checks
 * that the human resource exists, updates the profile row when its id is stored or inserts it
 * otherwise, and adds any missing links, all inside a transaction. Reads build each WorkProfile
 * from cursor columns through PropertyReader.
 */
package cc.diffusion.progression.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.provider.BaseColumns;

import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.workProfile.WorkProfile;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;

public class WorkProfileDao {

    private static final Logger LOG = Logger.getLogger(WorkProfileDao.class);

    private final ProgressionDbWrapper db;

    public WorkProfileDao(ProgressionDbWrapper openHelper) {
        this.db = openHelper;
    }

    public static WorkProfileDao getInstance(Context context) {
        return ProgressionDao.getInstance(context).getWorkProfileDao();
    }

    /**
     * Returns every stored profile, including rows whose removed date is set; an empty table gives
     * an empty list.
     */
    public List<WorkProfile> getWorkProfiles() {
        ArrayList<WorkProfile> workProfiles = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + ProgressionDbHelper.WORK_PROFILE;
        try (Cursor cursor = db.rawQuery(selectQuery, null)) {
            while (cursor.moveToNext()) {
                workProfiles.add(fromCursor(cursor));
            }
        }
        return workProfiles;
    }

    /**
     * Joins the primary link table to the profile table for the human resource. With no primary
     * link the result is empty, and if several exist, LIMIT 1 keeps one with no ORDER BY deciding
     * which.
     */
    public Optional<WorkProfile> getPrimaryWorkProfile(long humanResourceId) {
        WorkProfile workProfile = null;
        String SELECT_WORK_PROFILE_PRIMARY_FOR_HR_ID = "SELECT wp._id,"
                + "wp.name,"
                + "wp.job,"
                + "wp.skill_level,"
                + "wp.sector,"
                + "wp.hourly_rate,"
                + "wp.job_identification_number,"
                + "wp.accounting_system_code,"
                + "wp.normal_day_duration,"
                + "wp.hourly_cost,"
                + "wp.hourly_revenue,"
                + "wp.removed,"
                + "primary_wp.human_resource_id " +
                "FROM " + RecordType.WORK_PROFILE + " wp  " +
                "INNER JOIN " + RecordType.WORK_PROFILE_HR_PRIMARY + " primary_wp  " +
                "ON wp._id = primary_wp.work_profile_id  " +
                "WHERE primary_wp.human_resource_id = " + humanResourceId + " " +
                "LIMIT 1;";
        try (Cursor cursor = db.rawQuery(SELECT_WORK_PROFILE_PRIMARY_FOR_HR_ID, null)) {
            if (cursor.moveToNext()) {
                workProfile = fromCursor(cursor);
            }
        }
        return Optional.ofNullable(workProfile);
    }

    public Optional<WorkProfile> getWorkProfile(long workProfileId) {
        // Ids of zero or below count as absent without a query; the private save relies on this,
        // since a profile with no id is looked up as -1 and so is inserted.
        if (workProfileId <= 0) {
            return Optional.empty();
        }
        WorkProfile workProfile = null;
        String query = "SELECT * FROM " + ProgressionDbHelper.WORK_PROFILE + " WHERE _id=? LIMIT 1";
        try (Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(workProfileId)})) {
            if (cursor.moveToNext()) {
                workProfile = fromCursor(cursor);
            }
        }
        return Optional.ofNullable(workProfile);
    }

    /**
     * A null reference gives an empty result; otherwise the id lookup applies, with the same
     * zero-or-below rule.
     */
    public Optional<WorkProfile> getWorkProfile(RecordRef workProfile) {
        if (workProfile == null) {
            return Optional.empty();
        }
        return getWorkProfile(workProfile.getId());
    }

    /**
     * Returns profiles linked through the general link table, which a primary save also fills, so
     * the primary profile is included. Saves here never add the same pair twice, so each profile
     * appears once.
     */
    public List<WorkProfile> getRelatedWorkProfiles(long humanResourceId) {
        List<WorkProfile> workProfiles = new ArrayList<>();
        String SELECT_ALL_WORK_PROFILES_FOR_HR_ID = "SELECT wp._id,"
                + "wp.name,"
                + "wp.job,"
                + "wp.skill_level,"
                + "wp.sector,"
                + "wp.hourly_rate,"
                + "wp.job_identification_number,"
                + "wp.accounting_system_code,"
                + "wp.normal_day_duration,"
                + "wp.hourly_cost,"
                + "wp.hourly_revenue,"
                + "wp.removed,"
                + "wph.human_resource_id " +
                "FROM " + RecordType.WORK_PROFILE + " wp  " +
                "INNER JOIN " + RecordType.WORK_PROFILE_HR + " wph  " +
                "ON wp._id = wph.work_profile_id  " +
                "WHERE wph.human_resource_id = " + humanResourceId;

        try (Cursor cursor = db.rawQuery(SELECT_ALL_WORK_PROFILES_FOR_HR_ID, null)) {
            while (cursor.moveToNext()) {
                workProfiles.add(fromCursor(cursor));
            }
        }
        return workProfiles;
    }

    /**
     * One outer transaction around all saves. An SQLException is logged and rethrown, and the
     * success mark is skipped. An IllegalArgumentException for an unknown human resource
     * propagates, but the finally block still ends the transaction.
     */
    public void saveWorkProfiles(List<WorkProfile> workProfileList, long humanResourceId, long primaryWorkProfileId) {
        // A null or empty list returns before any transaction is opened.
        if (workProfileList == null || workProfileList.isEmpty()) {
            return;
        }
        try {
            db.beginTransaction();
            for (WorkProfile workProfile : workProfileList) {
                // With primaryWorkProfileId 7, only the profile with id 7 gets the primary link
                // and the rest get only the general link; a null id never matches.
                boolean isPrimary = Long.valueOf(primaryWorkProfileId).equals(workProfile.getId());
                saveWorkProfile(workProfile, humanResourceId, isPrimary);
            }
            // Reached only when every profile saved without throwing; each inner save opens its
            // own transaction inside this one.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            LOG.error("Error saving work profiles of humanResourceId: " + humanResourceId, e);
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds only the general link. Any failure, including an unknown human resource, is logged and
     * returned as -1; success returns the profile's row id.
     */
    public long saveWorkProfile(WorkProfile workProfile, long humanResourceId) {
        try {
            return saveWorkProfile(workProfile, humanResourceId, false);
        } catch (Exception e) {
            LOG.error("Error saving work profile: " + workProfile, e);
        }
        return -1;
    }

    /**
     * Like saveWorkProfile, but also adds the primary link, with the same -1 result on failure.
     */
    public long savePrimaryWorkProfile(WorkProfile workProfile, long humanResourceId) {
        try {
            return saveWorkProfile(workProfile, humanResourceId, true);
        } catch (Exception e) {
            LOG.error("Error saving work profile: " + workProfile, e);
        }
        return -1;
    }

    /**
     * Deletes the human resource's general and primary link rows, leaving the profile rows in
     * place.
     */
    public void removeRelationshipForHrId(long humanResourceId) {
        db.delete(RecordType.WORK_PROFILE_HR.toString(), "human_resource_id = ?", new String[]{String.valueOf(humanResourceId)});
        db.delete(RecordType.WORK_PROFILE_HR_PRIMARY.toString(), "human_resource_id = ?", new String[]{String.valueOf(humanResourceId)});
    }

    /**
     * Deletes every row of the profile table and of both link tables.
     */
    public void removeAll() {
        db.delete(RecordType.WORK_PROFILE.toString(), null, null);
        db.delete(RecordType.WORK_PROFILE_HR.toString(), null, null);
        db.delete(RecordType.WORK_PROFILE_HR_PRIMARY.toString(), null, null);
    }

    private long saveWorkProfile(WorkProfile workProfile, long humanResourceId, boolean primaryBoolean) {
        // A null id becomes -1, which getWorkProfile treats as absent, so the profile takes the
        // insert path.
        long workProfileId = Optional.ofNullable(workProfile.getId()).orElse(-1L);
        // Checked before the transaction begins, so this exception leaves no transaction of its
        // own open.
        if (!hrExists(humanResourceId)) {
            throw new IllegalArgumentException("Human resource does not exist for id: " + humanResourceId);
        }
        try {
            db.beginTransaction();

            // An existing row is updated in place and its id returned; otherwise the row id from
            // the insert replaces workProfileId.
            if (getWorkProfile(workProfileId).isPresent()) {
                updateWorkProfile(workProfile, humanResourceId, primaryBoolean);
            } else {
                workProfileId = insertWorkProfile(workProfile, humanResourceId, primaryBoolean);
            }
            db.setTransactionSuccessful();
        } finally {
            // Runs on success and on any exception; when setTransactionSuccessful was skipped, the
            // work is not marked successful.
            db.endTransaction();
        }
        return workProfileId;
    }

    private long insertWorkProfile(WorkProfile workProfile, long humanResourceId, boolean primaryBoolean) throws SQLException {
        ContentValues values = toContentValues(workProfile);
        long workProfileId = db.insert(RecordType.WORK_PROFILE.toString(), null, values);
        // -1 from insert is treated as failure, so no link rows are written for a profile that was
        // not stored.
        if (workProfileId == -1) {
            throw new SQLException("insertion of workProfile failed for workProfile: " + workProfile);
        }
        // The general link is always added and the primary link only on a primary save, so a
        // primary profile has a row in both tables.
        insertWorkProfileRelationship(workProfileId, humanResourceId, RecordType.WORK_PROFILE_HR.toString());
        if (primaryBoolean) {
            insertWorkProfileRelationship(workProfileId, humanResourceId, RecordType.WORK_PROFILE_HR_PRIMARY.toString());
        }
        return workProfileId;
    }

    private void updateWorkProfile(WorkProfile workProfile, long humanResourceId, boolean primaryBoolean) throws SQLException {
        ContentValues values = toContentValues(workProfile);
        // Matches on _id; zero changed rows means no row matched and throws before any link is
        // touched.
        if (db.update(RecordType.WORK_PROFILE.toString(), values,
                BaseColumns._ID + " = ?",
                new String[]{String.valueOf(workProfile.getId())}) == 0) {
            throw new SQLException("update of workProfile failed for workProfile: " + workProfile);
        }
        // Links are only added, so saving a former primary profile as non-primary leaves its
        // primary link in place.
        insertWorkProfileRelationship(workProfile.getId(), humanResourceId, RecordType.WORK_PROFILE_HR.toString());
        if (primaryBoolean) {
            insertWorkProfileRelationship(workProfile.getId(), humanResourceId, RecordType.WORK_PROFILE_HR_PRIMARY.toString());
        }
    }

    private void insertWorkProfileRelationship(long workProfileId, long humanResourceId, String table) throws SQLException {
        ContentValues values = new ContentValues();
        // An existing pair is skipped, so saving the same profile for the same human resource
        // again adds no duplicate link.
        if (relationshipExist(workProfileId, humanResourceId, table)) {
            return;
        }
        values.put("work_profile_id", workProfileId);
        values.put("human_resource_id", humanResourceId);
        long primaryBooleanRowId = db.insert(table, null, values);
        if (primaryBooleanRowId == -1) {
            throw new SQLException("insertion of work profile relationship failed" +
                    " for workProfileId: " +
                    workProfileId + " and humanResourceId: " + humanResourceId);
        }
    }

    private boolean relationshipExist(long workProfileId, long humanResourceId, String table) {
        String sql = "SELECT * FROM " + table +
                " WHERE " + "work_profile_id" + " = ? AND " +
                "human_resource_id" + " = ?";
        String[] params = {String.valueOf(workProfileId), String.valueOf(humanResourceId)};
        try (Cursor cursor = db.rawQuery(sql, params)) {
            return cursor.moveToFirst();
        }
    }

    private boolean hrExists(long humanResourceId) {
        return db.recordExists(humanResourceId, RecordType.HUMAN_RESOURCE);
    }

    /**
     * Dates are stored as epoch milliseconds and BigDecimal amounts as doubles, with null kept as
     * null; an hourly rate of 12.50 is stored as 12.5.
     */
    private ContentValues toContentValues(WorkProfile workProfile) {
        ContentValues values = new ContentValues();
        values.put(BaseColumns._ID, workProfile.getId());
        values.put("removed", Optional.ofNullable(workProfile.getRemoved()).map(Date::getTime).orElse(null));
        values.put("name", workProfile.getName());
        values.put("job", workProfile.getJob());
        values.put("skill_level", workProfile.getSkillLevel());
        values.put("sector", workProfile.getSector());
        values.put("hourly_rate", Optional.ofNullable(workProfile.getHourlyRate()).map(BigDecimal::doubleValue).orElse(null));
        values.put("job_identification_number", workProfile.getJobIdentificationNumber());
        values.put("accounting_system_code", workProfile.getAccountingSystemCode());
        values.put("normal_day_duration", workProfile.getNormalDayDuration());
        values.put("hourly_cost", Optional.ofNullable(workProfile.getHourlyCost()).map(BigDecimal::doubleValue).orElse(null));
        values.put("hourly_revenue", Optional.ofNullable(workProfile.getHourlyRevenue()).map(BigDecimal::doubleValue).orElse(null));
        return values;
    }

    /**
     * Columns are read by name, so this serves both SELECT * and the join queries; a missing or
     * NULL column gives a null field.
     */
    private WorkProfile fromCursor(Cursor cursor) {
        PropertyReader reader = PropertyReader.from(cursor);
        WorkProfile profile = new WorkProfile();
        profile.setId(reader.getLong(BaseColumns._ID));
        profile.setName(reader.getString("name"));
        profile.setJob(reader.getString("job"));
        profile.setSkillLevel(reader.getString("skill_level"));
        profile.setSector(reader.getString("sector"));
        profile.setHourlyRate(reader.getBigDecimal("hourly_rate"));
        profile.setJobIdentificationNumber(reader.getString("job_identification_number"));
        profile.setAccountingSystemCode(reader.getString("accounting_system_code"));
        profile.setNormalDayDuration(reader.getLong("normal_day_duration"));
        profile.setHourlyCost(reader.getBigDecimal("hourly_cost"));
        profile.setHourlyRevenue(reader.getBigDecimal("hourly_revenue"));
        profile.setRemoved(reader.getDate("removed"));
        return profile;
    }


}
