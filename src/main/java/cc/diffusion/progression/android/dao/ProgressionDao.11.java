package cc.diffusion.progression.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.ArrayOfCieConfig;
import cc.diffusion.progression.ws.mobile.auth.Cie;
import cc.diffusion.progression.ws.mobile.auth.CieConfig;
import cc.diffusion.progression.ws.mobile.auth.CieConfigKey;
import cc.diffusion.progression.ws.mobile.auth.EntityPermission;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.auth.Role;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.ArrayOfString;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.conf.MobileConf;
import cc.diffusion.progression.ws.mobile.product.ProductImage;
import cc.diffusion.progression.ws.mobile.product.ProductPriceList;
import cc.diffusion.progression.ws.mobile.resource.HumanResource;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceAttachment;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceSignature;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.workflow.Workflow;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.apache.log4j.Logger;

public class ProgressionDao {
    private static final Logger log = Logger.getLogger(ProgressionDao.class);

    /** Used to cache current profile for performances */
    private static Profile profile;

    /** Used to cache sessionId for profile */
    private static String profileSessionId;

    private Context ctx;

    private ProgressionDbWrapper db;


    /**
     * Save or replace a ProductPriceList into local DB.
     * @param productPriceList
     */
    private void saveProductPriceList(ProductPriceList productPriceList) {
        // Delete and insert run under the same lock, so other synchronized methods of this
        // instance never observe the gap between them.
        synchronized (this) {
            // If the id is already in the local DB, we delete it
            if (get(RecordType.PRODUCT_PRICE_LIST, productPriceList.getId()) != null) {
                db.delete(ProgressionDbHelper.PRODUCT_PRICE_LIST, "_id = ?", new String[] {String.valueOf(productPriceList .getId())});
            }

            // We add (or re-add) the ProductPriceList from the remote Web Service to the DB
            ContentValues cv = new ContentValues();
            cv.put("_id", productPriceList.getId());
            cv.put("label", productPriceList.getLabel());
            // The removed date is stored as epoch milliseconds, or NULL when the list is not
            // removed.
            cv.put("exclusive", productPriceList.isExclusive());
            if (productPriceList.getRemoved() != null) {
                cv.put("removed", productPriceList.getRemoved().getTime());
            } else {
                cv.putNull("removed");
            }

            db.insert(ProgressionDbHelper.PRODUCT_PRICE_LIST, null, cv);
        }
    }

    /**
     * Save or update a ProductImage into local DB. If the image data is set and no
     * filename is known yet, the data is written to a file first.
     * @param productImage
     */
    public void saveProductImage(ProductImage productImage) {
        synchronized (this) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("_id", productImage.getId());
                cv.put("name", productImage.getName());

                // Image data present without a file on disk must be saved in a file.
                if (productImage.getData() != null && productImage.getFilename() == null) {
                    File directory = new File(ctx.getExternalFilesDir(null).getAbsolutePath() + "/" + "productImages" + "/");
                    // External storage location
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }

                    // Slashes in the name are replaced so the name cannot create subdirectories.
                    // For example, id 12 and name "a/b.png" give "12-a_b.png", and a null id gives
                    // "0-a_b.png".
                    String filename =
                            String.format("%d-%s", productImage.getId() != null ? productImage.getId() : 0, productImage.getName()
                                    .replaceAll("/", "_"));
                    // The full path is recorded on the image, and it is this path that is stored
                    // in the filename column.
                    productImage.setFilename(String.format("%s/%s", directory.getAbsolutePath(), filename));

                    // Save the file
                    File f = new File(directory, filename);
                    FileOutputStream fileOutStream = new FileOutputStream(f);
                    fileOutStream.write(productImage.getData());
                    fileOutStream.close();

                    // Erase the data, now that is is saved as a file.
                    productImage.setData(null);
                }

                if (productImage.getFilename() != null)
                    cv.put("filename", productImage.getFilename());
                else
                    cv.putNull("filename");

                cv.put("size", productImage.getSize());
                cv.put("content_type", productImage.getContentType());

                // Chooses insert or update by whether a row with this id already exists.
                if (getProductImage(productImage.getId()) == null) {
                    db.insert(ProgressionDbHelper.PRODUCT_IMAGE, null, cv);
                } else {
                    db.update(ProgressionDbHelper.PRODUCT_IMAGE, cv, "_id=?", new String[] {String.valueOf(productImage.getId())});
                }
            } catch (Exception e) {
                log.error("An error occured saving ProductImage", e);
            }
        }//synchronized
    }


    /**
     * Retrieve a single WorkflowStep of the given workflow from the local DB by its logicId.
     * @return
     */
    private WorkflowStep getWorkflowStepByLogicId(long workflowId, int logicId) {
        synchronized (this) {
            // workflowId and logicId together select the step. transformCursorToWorkflowStep reads
            // from this cursor, which is closed afterwards.
            Cursor c = db.query(ProgressionDbHelper.WORKFLOW_STEP,
                    null,
                    "workflow_id = ? AND logic_id = ?",
                    new String[] {String.valueOf(workflowId), String.valueOf(logicId)},
                    null, null, null);

            WorkflowStep workflowStep = transformCursorToWorkflowStep(c);
            c.close();
            return workflowStep;
        }
    }

    /**
     * Retrieve a single WorkflowStep from local DB by its logicId for the Task given in parameter.
     * @return
     */
    public WorkflowStep getWorkflowStepByLogicId(Task task, int logicId) {
        synchronized (this) {
            Workflow workflow = getWorkflow(getTaskType(task.getTypeRef().getId()).getWorkflowRef().getId());

            // Returns the first step of the task type's workflow whose logicId matches, or null
            // when none does.
            for (Record record : workflow.getSteps().getRecord()) {
                WorkflowStep ws = (WorkflowStep) record;
                if (ws.getLogicId() == logicId) {
                    return ws;
                }
            }
        }

        return null;
    }

    /**
     * Retrieve a workflow and its steps by its id
     *
     * @return the workflow, or <code>null</code> if none was found
     */
    public Workflow getWorkflow(long workflowId) {
        synchronized (this) {
            Workflow workflow = null;
            Cursor c = db.query(ProgressionDbHelper.WORKFLOW,
                    null,
                    "_id=?",
                    new String[] {String.valueOf(workflowId)},
                    null, null, null);
            if (c.moveToNext()) {
                workflow = new Workflow();

                workflow.setId(workflowId);
                workflow.setLabel(c.getString(c.getColumnIndex("label")));
                // Only the id and type of the start transition are filled. The transition itself
                // is not loaded.
                workflow.setStartTransitionRef(new RecordRef());
                workflow.getStartTransitionRef().setType(RecordType.WORKFLOW_TRANSITION);
                workflow.getStartTransitionRef().setId(c.getLong(c.getColumnIndex("start_transition_id")));

                // The steps are attached only when the workflow row exists. Otherwise null is
                // returned and no step query runs.
                workflow.setSteps(new ArrayOfRecord());
                workflow.getSteps().getRecord().addAll(
                        getWorkflowStepQuery("workflow_id=?", new String[] {String.valueOf(workflowId)}));
            }
            c.close();
            return workflow;
        }
    }

    /**
     * Returns the profile from the local DB without the offline template and print configs
     *
     * @return
     */
    public Profile getProfileForPrintPreview() {
        // Uses a freshly built profile rather than the cached one, so removing the template and
        // print entries does not strip them from the cached profile.
        Profile profile = getProfileFromDB(false);
        if (profile != null && profile.getCie() != null && profile.getCie().getConfig() != null) {
            // List.remove matches with equals. An entry is dropped only if CieConfig equality
            // holds for an instance built from the key name alone.
            profile.getCie().getConfig().getCieConfig().remove(new CieConfig(CieConfigKey._KEY.tx_mobile_template_offline.toString()));
            profile.getCie().getConfig().getCieConfig().remove(new CieConfig(CieConfigKey._KEY.tx_mobile_template_offline_css.toString()));
            profile.getCie().getConfig().getCieConfig().remove(new CieConfig(CieConfigKey._KEY.tx_mobile_template_offline_preprocessor.toString()));
            profile.getCie().getConfig().getCieConfig().remove(new CieConfig(CieConfigKey._KEY.tx_mobile_print_offline.toString()));
        }
        return profile;
    }

    /**
     * Retrieve current Human Resource for the current Profile
     *
     * @return
     */
    public HumanResource getCurrentHumanResource() {
        Profile p = getProfile(false);
        if (p != null) {
            return p.getHumanResource();
        }
        return null;
    }

    /**
     * Retrieve current Human Resource id for the current Profile
     *
     * @return
     */
    public long getCurrentHumanResourceId() {
        // Returns 0 when there is no profile or it has no human resource.
        Profile p = getProfile(false);
        if (p != null) {
            HumanResource hr = p.getHumanResource();
            return hr != null ? hr.getId() : 0;
        }
        return 0;
    }

    /**
     * A task is owned when its human resource id equals the current one. With no current human
     * resource the comparison is against 0.
     */
    public boolean isCurrentHROwnsTask(String taskUid) {
        return getCurrentHumanResourceId() == getTaskByUID(taskUid).getHumanResourceRef().getId();
    }

    /**
     * Retrieves current Profile of current user
     *
     * @return Profile entity
     */
    public Profile getProfile() {
        return getProfile(false);
    }

    /**
     * Retrieves current Profile of current user
     *
     * @param full If the profile must be reloaded from the DB instead of using the cached one
     * @return
     */
    public Profile getProfile(boolean full) {
        // The cached profile is reused only when it was loaded under the same session id as the
        // stored UID preference. With no UID there is no profile, and the cache is left untouched.
        String sessionId = Utils.getPreference(ctx, ProgressionPreference.UID);
        if (sessionId == null) {
            return null;
        } else if (!full && profileSessionId != null && sessionId.equals(profileSessionId) && profile != null) {
            return profile;
        }

		/*
         * We reset the Profile's session so that we force ProgressionDao.getProfileFromDB() to create the Profile
		 * object again (case when a new user is logged-in for instance).
		 */
        profileSessionId = sessionId;
        // The cache is cleared before reloading, so an exception in getProfileFromDB cannot leave
        // the previous user's profile paired with the new session id.
        profile = null;
        // The cached profile is always loaded without attachments, even when full is true.
        profile = getProfileFromDB(false);
        return profile;
    }

    /**
     * Retrieve the mobileconf from the local DB
     *
     * @return the mobileconf object, or a default parsed one if the profile has none
     */
    public MobileConf getMobileConf() {
        // Falls back to a freshly parsed default conf when there is no profile or it has no mobile
        // conf.
        Profile p = getProfile();
        if (p != null && p.getMobileConf() != null) {
            return p.getMobileConf();
        } else {
            MobileConf conf = new MobileConf();
            conf.parse();
            return conf;
        }
    }

    /**
     * Retrieves the profile stored in the local DB
     *
     * @return the extracted profile
     */
    private Profile getProfileFromDB(boolean withAttachments) {
        // Builds a fresh Profile on every call. Callers may change the result without affecting
        // the static cache.
        synchronized (this) {
            // The mobile conf is parsed up front so that even the early return for an empty
            // PROFILE table carries default settings.
            Profile profile = new Profile();
            MobileConf mobileConf = new MobileConf();
            mobileConf.parse();
            profile.setMobileConf(mobileConf);

            HumanResource humanResource = null;
            Cie cie = null;
            Role role = null;
            Cursor c = null;
            try {
                c = db.query(ProgressionDbHelper.PROFILE, null, null, null, null, null, null);
                // Only the first PROFILE row is read. The local DB is expected to hold a single
                // profile.
                if (c.moveToNext()) {
                    profile.setId(c.getLong(c.getColumnIndex("_id")));
                    profile.setLanguage(c.getString(c.getColumnIndex("language")));

                    cie = new Cie();
                    cie.setId(c.getLong(c.getColumnIndex("cie_id")));

                    role = new Role();
                    role.setId(c.getLong(c.getColumnIndex("role_id")));

                    // A null hr_id reads as 0 through getLong, so both NULL and 0 mean the profile
                    // has no human resource.
                    if (c.getLong(c.getColumnIndex("hr_id")) > 0) {
                        humanResource = new HumanResource();
                        humanResource.setId(c.getLong(c.getColumnIndex("hr_id")));
                    }

                    // The user ref is set only when user_id is not NULL. Otherwise getUserRef()
                    // stays null.
                    if (!c.isNull(c.getColumnIndex("user_id"))) {
                        profile.setUserRef(new RecordRef(RecordType.USER, null, c.getLong(c.getColumnIndex("user_id"))));
                        profile.getUserRef().setLabel(c.getString(c.getColumnIndex("user")));
                    }

                } else {
                    // No stored profile: only the default mobile conf is set
                    return profile;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            Cursor cieCursor = db.query(ProgressionDbHelper.CIE, null, "_id=?", new String[] {String.valueOf(cie.getId())}, null,
                    null, null);
            // If no CIE row matches, the company keeps only its id and has no config. Modules are
            // still loaded below.
            if (cieCursor.moveToNext()) {
                cie.setId(cieCursor.getLong(cieCursor.getColumnIndex("_id")));
                cie.setName(cieCursor.getString(cieCursor.getColumnIndex("name")));
                cie.setDescription(cieCursor.getString(cieCursor.getColumnIndex("description")));
                cie.setDomain(cieCursor.getString(cieCursor.getColumnIndex("domain")));
                cie.setPushUrl(cieCursor.getString(cieCursor.getColumnIndex("push_url")));
                cie.setBillingAddress(cieCursor.getString(cieCursor.getColumnIndex("billing_address")));
                cie.setUseSpecificField(cieCursor.getInt(cieCursor.getColumnIndex("use_specific_fields")) == 1);
                cie.setDefaultLang(cieCursor.getString(cieCursor.getColumnIndex("default_lang")));

                if (!cieCursor.isNull(cieCursor.getColumnIndex("logo_filename"))) {
                    cie.setLogoFilename(cieCursor.getString(cieCursor.getColumnIndex("logo_filename")));
                }

                // Company config
                Cursor ciecCursor = db.query(ProgressionDbHelper.CIE_CONFIG, null, null, null, null, null, null);
                while (ciecCursor.moveToNext()) {
                    if (cie.getConfig() == null) {
                        cie.setConfig(new ArrayOfCieConfig());
                    }

                    CieConfig config = new CieConfig();
                    config.setName(ciecCursor.getString(ciecCursor.getColumnIndex("key")));
                    config.setValue(ciecCursor.getString(ciecCursor.getColumnIndex("value")));
                    config.setCieConfigKey(new CieConfigKey());
                    config.getCieConfigKey().setKey(ciecCursor.getString(ciecCursor.getColumnIndex("key")));
                    config.getCieConfigKey().setDefaultValue(ciecCursor.getString(ciecCursor.getColumnIndex("default_value")));
                    config.getCieConfigKey().setWidget(ciecCursor.getString(ciecCursor.getColumnIndex("widget")));

                    cie.getConfig().getCieConfig().add(config);
                }
                ciecCursor.close();
            }

            cieCursor.close();

            ArrayOfString modules = new ArrayOfString();
            Cursor moduleCursor = db.query(ProgressionDbHelper.MODULE, null, "cie_id=?", new String[] {String.valueOf(cie.getId())},
                    null, null, null);
            while (moduleCursor.moveToNext()) {
                modules.getValue().add(moduleCursor.getString(moduleCursor.getColumnIndex("name")));
            }
            moduleCursor.close();

            cie.setModules(modules);

            profile.setCie(cie);

            Cursor roleCursor = db.query(ProgressionDbHelper.ROLE, null, "_id=?", new String[] {String.valueOf(role.getId())}, null,
                    null, null);
            if (roleCursor.moveToNext()) {
                role.setLabel(roleCursor.getString(roleCursor.getColumnIndex("label")));
            }
            roleCursor.close();

            ArrayOfString perms = new ArrayOfString();
            Cursor permCursor = db.query(ProgressionDbHelper.PERMISSION, null, "role_id=?", new String[] {String.valueOf(role.getId())},
                    null, null, null);
            while (permCursor.moveToNext()) {
                perms.getValue().add(permCursor.getString(permCursor.getColumnIndex("name")));
            }
            permCursor.close();

            role.setPermissions(perms);

            List<EntityPermission> entityPermissions = new ArrayList<EntityPermission>();
            Cursor permEntCursor = db.query(ProgressionDbHelper.ENTITY_PERMISSION, null, "role_id=?", new String[] {String.valueOf(role
                    .getId())}, null, null, null);
            while (permEntCursor.moveToNext()) {
                EntityPermission perm = new EntityPermission();
                perm.setEntityName(permEntCursor.getString(permEntCursor.getColumnIndex("name")));
                perm.setCreate(permEntCursor.getInt(permEntCursor.getColumnIndex("createPerm")) == 1);
                perm.setRead(permEntCursor.getInt(permEntCursor.getColumnIndex("readPerm")) == 1);
                perm.setUpdate(permEntCursor.getInt(permEntCursor.getColumnIndex("updatePerm")) == 1);
                perm.setDelete(permEntCursor.getInt(permEntCursor.getColumnIndex("deletePerm")) == 1);
                entityPermissions.add(perm);
            }
            permEntCursor.close();

            role.setEntityPermissions(entityPermissions);
            profile.setRole(role);

            // Only the first MOBILE_CONF row is read. The settings query below uses whatever id
            // the conf holds afterwards.
            Cursor mobileConfCursor = db.query(ProgressionDbHelper.MOBILE_CONF, null, null, null, null, null, null);
            if (mobileConfCursor.moveToNext()) {
                mobileConf.setId(mobileConfCursor.getLong(mobileConfCursor.getColumnIndex("_id")));
                mobileConf.setLabel(mobileConfCursor.getString(mobileConfCursor.getColumnIndex("label")));
            }
            mobileConfCursor.close();

            // Mobile config settings
            mobileConf.setMobileSettings(new ArrayOfProperty());
            Cursor mobileSettingsCursor = db.query(ProgressionDbHelper.MOBILE_CONF_SETTINGS, null, "mobile_conf_id=?",
                    new String[] {String.valueOf(mobileConf.getId())}, null, null, null);
            while (mobileSettingsCursor.moveToNext()) {
                Property p = new Property();
                p.setName(mobileSettingsCursor.getString(mobileSettingsCursor.getColumnIndex("name")));
                p.setValue(mobileSettingsCursor.getString(mobileSettingsCursor.getColumnIndex("value")));
                mobileConf.setMobileSetting(p.getName(), (String) p.getValue());
                mobileConf.getMobileSettings().getProperty().add(p);
            }
            mobileSettingsCursor.close();

            // Parsed a second time so that the settings just loaded override the defaults from the
            // first parse.
            mobileConf.parse();

            if (humanResource != null) {
                Cursor hrCursor = db.query(ProgressionDbHelper.HUMAN_RESOURCE, null, "_id=?", new String[] {String.valueOf(humanResource
                        .getId())}, null, null, null);
                if (hrCursor.moveToNext()) {
                    humanResource.setLabel(hrCursor.getString(hrCursor.getColumnIndex("label")));
                    if (!hrCursor.isNull(hrCursor.getColumnIndex("disponibility_id"))) {
                        humanResource.setDisponibilityRef(RecordsUtils.createRecordRef(RecordType.DISPONIBILITY, hrCursor
                                .getInt(hrCursor.getColumnIndex("disponibility_id")), null));
                    }

                    // The signature ref can come from signature_uid, signature_id or both. When
                    // both are set they are merged into one ref, with the uid set first and the id
                    // added.
                    if (!hrCursor.isNull(hrCursor.getColumnIndex("signature_uid"))) {
                        humanResource.setSignatureRef(new RecordRef(RecordType.HUMAN_RESOURCE_SIGNATURE, hrCursor.getString(hrCursor
                                .getColumnIndex("signature_uid")), 0));
                    }

                    if (!hrCursor.isNull(hrCursor.getColumnIndex("signature_id"))) {
                        long signature_id = hrCursor.getLong(hrCursor.getColumnIndex("signature_id"));
                        if (humanResource.getSignatureRef() == null) {
                            humanResource.setSignatureRef(new RecordRef(RecordType.HUMAN_RESOURCE_SIGNATURE, null, signature_id));
                        } else {
                            humanResource.getSignatureRef().setId(signature_id);
                        }
                    }

                    if (!hrCursor.isNull(hrCursor.getColumnIndex("type_id"))) {
                        humanResource.setTypeRef(new RecordRef(RecordType.HUMAN_RESOURCE_TYPE, null, hrCursor.getInt(hrCursor
                                .getColumnIndex("type_id"))));
                    }
                    Cursor props = db.query(ProgressionDbHelper.HUMAN_RESOURCE_PROP, null, "hr_id = ?",
                            new String[] {String.valueOf(humanResource.getId())}, null, null, null);
                    while (props.moveToNext()) {
                        if (humanResource.getProperties() == null) {
                            humanResource.setProperties(new ArrayOfProperty());
                        }
                        humanResource.getProperties().getProperty().add(
                                new Property(props.getString(props.getColumnIndex("name")), props.getString(props
                                        .getColumnIndex("value"))));
                    }
                    props.close();
                }
                hrCursor.close();

                /* Human resource attachment */
                if (withAttachments) {
                    List<HumanResourceAttachment> humanResourceAttachments = getHumanResourceAttachments();
                    if (humanResourceAttachments != null) {
                        for (HumanResourceAttachment hra : humanResourceAttachments) {
                            if (humanResource.getAttachmentRefs() == null) {
                                humanResource.setAttachmentRefs(new ArrayOfRecordRef());
                            }
                            humanResource.getAttachmentRefs().getRecordRef().add(RecordsUtils.createRecordRef(hra));
                        }
                    }
                }
            }
            profile.setHumanResource(humanResource);
            return profile;
        }
    }


    /**
     * Retrieve all HumanResourceAttachment from local DB
     *
     * @return the attachments, or <code>null</code> if there are none
     */
    public List<HumanResourceAttachment> getHumanResourceAttachments() {
        synchronized (this) {
            Cursor c =
                    db.query(ProgressionDbHelper.HUMAN_RESOURCE_ATTACHMENT, null, null, null, null, null, null);
            List<HumanResourceAttachment> humanResourceAttachments = null;
            while (c.moveToNext()) {
                if (humanResourceAttachments == null) {
                    humanResourceAttachments = new ArrayList<HumanResourceAttachment>();
                }
                humanResourceAttachments.add(transformCursorToHumanResourceAttachment(c));
            }
            c.close();
            return humanResourceAttachments;
        } // synchronized
    }

    /**
     * Returns null rather than an empty list when the table has no rows.
     */
    public List<String> getHumanResourceAttachmentShortFilenames() {
        synchronized (this) {
            String[] columns = new String[] { "filename" };
            Cursor c = db.query(ProgressionDbHelper.HUMAN_RESOURCE_ATTACHMENT, columns, null, null, null, null, null);
            List<String> filenames = null;

            while (c.moveToNext()) {
                if (filenames == null) {
                    filenames = new ArrayList<String>();
                }

                // Index 0 is the only requested column. The temp directory prefix is stripped to
                // leave a short name.
                filenames.add(c.getString(0).replace(getFilePathTemp() + "/", ""));
            }
            c.close();
            return filenames;
        } // synchronized
    }

    /**
     * Reads the static cached profile directly. This returns null until getProfile has loaded it,
     * even if the DB has a signature.
     */
    public HumanResourceSignature getHumanResourceSignature() {
        if (profile != null && profile.getHumanResource() != null && profile.getHumanResource().getSignatureRef() != null) {
            return (HumanResourceSignature) get(profile.getHumanResource().getSignatureRef());
        } else {
            return null;
        }
    }

    /**
     * Returns names relative to the temp file path, or null when there are no attachments and no
     * signature.
     */
    public List<String> getFileToKeep() {
        List<String> filesToKeep = getHumanResourceAttachmentShortFilenames();
        HumanResourceSignature signature = getHumanResourceSignature();
        if (signature != null) {
            if (filesToKeep == null) {
                filesToKeep = new ArrayList<String>();
            }
            // For example, "<temp path>/sig.png" becomes "sig.png". A filename outside that
            // directory is kept whole.
            filesToKeep.add(signature.getFilename().replace(getFilePathTemp() + "/", ""));
        }

        return filesToKeep;
    }
}
