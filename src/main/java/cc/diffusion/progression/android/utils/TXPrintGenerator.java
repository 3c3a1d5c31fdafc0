/*
 * Builds a print preview for one task or a batch of tasks inside a WebView. loadPreview either
 * loads a server print page whose address getUrl builds, or, for offline print, assembles a local
 * HTML file. For the local file, print.html from the static directory gets its style, template,
 * preprocessor and JSON data placeholders replaced, and the result is written to the app's tmp
 * directory and loaded by file path. Template, CSS and preprocessor come from the task type first,
 * then a company config key; template and CSS finally fall back to bundled assets, and the
 * preprocessor falls back to empty. One Gson instance serializes everything, and in batch mode its
 * task-bound serializers are re-pointed at each task in turn.
 */
package cc.diffusion.progression.android.utils;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.gson.offlinePrint.AddressSerializer;
import cc.diffusion.progression.android.gson.offlinePrint.ArrayOfRecordRefSerializer;
import cc.diffusion.progression.android.gson.offlinePrint.ArrayOfRecordSerializer;
import cc.diffusion.progression.android.gson.offlinePrint.DateSerializer;
import cc.diffusion.progression.android.gson.offlinePrint.ExclusionStrategy;
import cc.diffusion.progression.android.gson.offlinePrint.HumanResourceSerializer;
import cc.diffusion.progression.android.gson.offlinePrint.RecordRefSerializer;
import cc.diffusion.progression.android.gson.offlinePrint.TaskArrayOfPropertySerializer;
import cc.diffusion.progression.android.gson.offlinePrint.TaskItemListSerializer;
import cc.diffusion.progression.android.gson.offlinePrint.TaskTypeSerializer;
import cc.diffusion.progression.ws.mobile.auth.CieConfig;
import cc.diffusion.progression.ws.mobile.auth.CieConfigKey;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.Address;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.resource.HumanResource;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceAttachment;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceSignature;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;
import cc.diffusion.progression.ws.mobile.task.TaskItemList;
import cc.diffusion.progression.ws.mobile.task.TaskSignature;
import cc.diffusion.progression.ws.mobile.task.TaskSignatureType;
import cc.diffusion.progression.ws.mobile.task.TaskType;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * Class to generate json for print template.
 *
 */

public class TXPrintGenerator {

    final private static Logger log = Logger.getLogger(TXPrintGenerator.class);

    private ProgressionActivity activity;
    private ProgressionDao dao;
    private WebView webView;
    /**
     * The single task to print; it is null in batch mode, where tasks is used instead, and getUrl
     * and getDesktopPrintUrl read it directly.
     */
    private Task task;
    private ArrayList<Task> tasks;
    private Profile profile;
    /**
     * Resolved together with profile on the first loadPreview call and reused on later calls.
     */
    private boolean offlinePrint;
    /**
     * When true, every console LOG message from the offline page is written to rendered.html so
     * the rendered output can be inspected.
     */
    private boolean debug;
    /**
     * Only set in loadPreview when task is non-null, so in batch mode it stays null and the
     * template, style and preprocessor lookups skip the task-type step.
     */
    private TaskType taskType;
    /**
     * Created only for batch printing; the batch branch of getJsonData depends on it being
     * non-null.
     */
    private Map<RecordRef, TaskType> cacheTaskType;


    /**
     * Default Constructor
     *
     * @param activity
     * @param dao
     * @param webView
     * @param task    task data
     * @param tasks   tasks to print together, or null for a single task
     */
    public TXPrintGenerator(ProgressionActivity activity, ProgressionDao dao, WebView webView, Task task, ArrayList<Task> tasks) {
        this.activity = activity;
        this.dao = dao;
        this.webView = webView;
        this.task = task;
        this.tasks = tasks;
        // parseBoolean yields false for anything but "true" (any case), so a missing or odd
        // preference leaves debug off.
        this.debug = Boolean.parseBoolean(Utils.getPreference(activity, ProgressionPreference.DEBUG, "false"));
        if (tasks != null) {
            this.cacheTaskType = new HashMap<RecordRef, TaskType>();
        }
    }

    /**
     * Load print preview in the web view, online or offline
     */
    public void loadPreview() {

        // The profile lookup and the online/offline decision run once; later calls to loadPreview
        // reuse them.
        if (profile == null) {
            this.profile = dao.getProfile(false);
            // Falls back to dao.getProfile(true) when the first lookup gives no profile or one
            // whose Cie is null.
            if (this.profile == null || this.profile.getCie() == null) {
                this.profile = dao.getProfile(true);
            }

            offlinePrint = Utils.isOfflinePrint(profile);
        }

        if (!offlinePrint) {
            String url = this.getUrl("print");
            if (log.isDebugEnabled()) log.debug("opening url  : " + url);
            webView.loadUrl(url);
        } else {
            // The type is looked up only for a single task; batch tasks resolve their types per
            // task in getJsonData.
            if (task != null) {
                this.taskType = (TaskType) dao.get(task.getTypeRef());
            }
            // Installed before the page loads so console output from the template's scripts is
            // captured: errors go to the log, and LOG messages go to a file when debug is on.
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR && StringUtils.isNotEmpty(cm.message())) {
                        log.error(cm.message());
                    }

                    // The file is opened with append false, so each LOG message overwrites the
                    // previous one and only the last survives.
                    if (debug && cm.messageLevel() == ConsoleMessage.MessageLevel.LOG) {
                        File dir = new File(activity.getExternalFilesDir(null).getAbsolutePath() + "/tmp/");
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        String filePath = String.format("%s/rendered.html", dir.getAbsolutePath());
                        try {
                            FileWriter fstream = new FileWriter(filePath, false);
                            BufferedWriter out = new BufferedWriter(fstream);
                            out.write(cm.message());
                            out.close();
                        } catch (Exception e) {
                            log.error("Problem during offline print", e);
                        }
                    }
                    return true;
                }
            });
            // The page is generated synchronously on this call, and the path it returns is loaded
            // as a file URL.
            webView.loadUrl("file://" + generateOfflinePrint());
        }
    }

    /**
     * Each replacement runs on the whole assembled page, in the order style, template,
     * preprocessor, data, and String.replace swaps every occurrence. A placeholder text appearing
     * inside inserted content is therefore also replaced by a later step. If print.html cannot be
     * read, the page starts empty and the replacements have nothing to act on.
     */
    private String generateOfflinePrint() {

        //Loading html to print
        StringBuilder html = new StringBuilder();
        try {
            File file = new File(Utils.getStaticDirectory(activity), "print.html");
            Scanner scanner = new Scanner(file);
            try {
                while (scanner.hasNextLine()) {
                    html.append(scanner.nextLine());
                    html.append("\n");
                }
            } finally {
                scanner.close();
            }
        } catch (Exception e) {
            log.error("Problem during offline print", e);
        }

        //Adding style
        String style = getStyle();
        // From here on the variable holds the whole page, not just the CSS.
        style = html.toString().replace("___STYLE___", style);

        //Adding template
        String template = getTemplate();
        // Trimming drops the trailing newline that getTemplate appends.
        template = template.trim();
        style = style.replace("___TEMPLATE___", template);

        //Adding preprocessor
        String preprocessor = getPreprocessor();
        style = style.replace("___PREPROCESSOR___", preprocessor);

        //Adding JSON data in Html
        String jsonData = getJsonData(
                template.indexOf("signatureFile") > -1,
                template.contains("signatureHRFile"),
                template.contains("signatureOtherFile"),
                template.contains("attachments")
        );
        // The data flags come from plain substring checks on the encoded template. For example, a
        // template that mentions "attachments" anywhere, even in a comment, makes getJsonData load
        // and emit task attachments.
        style = style.replace("___JSON_DATA___", jsonData);
        log.debug(style);

        // Saving result in file
        File dir = new File(activity.getFilesDir().getAbsolutePath() + "/tmp/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The file is named after the task code for a single task, or after the task count in
        // batch mode (three tasks give 3.html). It is overwritten on every preview.
        String filePath = String.format("%s/%s.html", dir.getAbsolutePath(), task != null ? task.getCode() : tasks.size());

        try {
            FileWriter fstream = new FileWriter(filePath, false);
            BufferedWriter out = new BufferedWriter(fstream);
            out.write(style);
            out.close();
        } catch (Exception e) {
            log.error("Problem during offline print", e);
        }

        // The path is returned even when writing failed; the error is only logged.
        return filePath;
    }

    /**
     * Template source priority: the task type's offline template, then the config value, then the
     * config key's default when the value is empty, and the bundled template.html only when no
     * config entry exists. Every line becomes a JavaScript string literal, and the literals are
     * joined with " + ", so the template can be placed in a script.
     */
    private String getTemplate() {

        Scanner scanner = null;

        if (taskType != null && StringUtils.isNotEmpty(taskType.getOfflineTemplate())) {
            scanner = new Scanner(taskType.getOfflineTemplate());
        } else {
            CieConfig cieConfig = RecordsUtils.getConfigKey(dao.getProfile(false), CieConfigKey._KEY.tx_mobile_template_offline);

            if (cieConfig != null) {
                if (StringUtils.isNotEmpty(cieConfig.getValue())) {
                    scanner = new Scanner(cieConfig.getValue());
                } else {
                    scanner = new Scanner(cieConfig.getCieConfigKey().getDefaultValue());
                }
            }
        }

        if (scanner == null) {
            try {
                scanner = new Scanner(activity.getAssets().open("template.html"));
            } catch (IOException e) {
                log.error("Problem during offline print", e);
            }

        }

        // Each template line becomes a quoted javascript string, joined with " + "
        StringBuilder template = new StringBuilder();
        if (scanner != null) {
            try {
                try {
                    while (scanner.hasNextLine()) {
                        String nextLine = scanner.nextLine();
                        if (template.length() > 0) {
                            template.append(" + \n");
                        }
                        template.append('"');
                        // Backslashes are doubled before quotes are escaped. Reversing the order
                        // would double the backslashes just added to quotes. A line a"b\c becomes
                        // "a\"b\\c".
                        template.append(nextLine.replace("\\", "\\\\").replace("\"", "\\\""));
                        template.append("\"");
                    }
                } finally {
                    scanner.close();
                }
                template.append("\n");
            } catch (Exception e) {
                log.error("Problem during offline print", e);
            }
        }

        return template.toString();
    }

    /**
     * This uses the same source order as getTemplate. The config value counts as missing when it
     * is blank or only whitespace (isBlankOrNull), while the task-type CSS only has to be
     * non-empty. The style.css asset is read only when there is no config entry at all.
     */
    private String getStyle() {

        if (taskType != null && StringUtils.isNotEmpty(taskType.getOfflineTemplateCss())) {
            return taskType.getOfflineTemplateCss();
        }

        CieConfig cieConfig = RecordsUtils.getConfigKey(dao.getProfile(false), CieConfigKey._KEY.tx_mobile_template_offline_css);
        if (cieConfig != null) {
            String style = cieConfig.getValue();
            if (GenericValidator.isBlankOrNull(style)) {
                style = cieConfig.getCieConfigKey().getDefaultValue();
            }
            return style;
        }

        StringBuilder style = new StringBuilder();

        try {
            Scanner scanner = new Scanner(activity.getAssets().open("style.css"));
            try {
                while (scanner.hasNextLine()) {
                    style.append(scanner.nextLine());
                    style.append("\n");
                }
            } finally {
                scanner.close();
            }
        } catch (Exception e) {
            log.error("Problem during offline print", e);
        }

        return style.toString();
    }

    /**
     * There is no asset fallback here; an empty result simply removes the ___PREPROCESSOR___
     * placeholder.
     */
    private String getPreprocessor() {
        if (taskType != null && StringUtils.isNotEmpty(taskType.getOfflineTemplatePreprocessor())) {
            return taskType.getOfflineTemplatePreprocessor();
        }

        CieConfig cieConfig = RecordsUtils.getConfigKey(dao.getProfile(false), CieConfigKey._KEY.tx_mobile_template_offline_preprocessor);
        if (cieConfig != null) {
            String script = cieConfig.getValue();
            if (GenericValidator.isBlankOrNull(script)) {
                script = cieConfig.getCieConfigKey().getDefaultValue();
            }
            return script;
        }
        return "";
    }

    /**
     * The JSON object is assembled by hand. A single task gives keys profile, task and taskType,
     * plus optional signature paths and attachments. A batch gives profile and a "tasks" array of
     * such per-task objects. The profile key is omitted when no print-preview profile exists.
     * serializeNulls makes null fields appear as null rather than vanish.
     */
    private String getJsonData(boolean signatureClient, boolean signatureHR, boolean signatureOther, boolean attachment) {
        GsonBuilder builder = new GsonBuilder();
        builder.serializeNulls();
        builder.addSerializationExclusionStrategy(new ExclusionStrategy());
        builder.registerTypeAdapter(Address.class, new AddressSerializer());
        // These three serializers keep a current task (and type), set here for the single-task
        // case; the batch loop resets them before each task is serialized.
        TaskArrayOfPropertySerializer arrayOfPropertySerializer = new TaskArrayOfPropertySerializer(activity, task, taskType);
        builder.registerTypeAdapter(ArrayOfProperty.class, arrayOfPropertySerializer);
        TaskItemListSerializer itemListSerializer = new TaskItemListSerializer(builder, activity, dao, task);
        builder.registerTypeAdapter(TaskItemList.class, itemListSerializer);
        TaskTypeSerializer taskTypeSerializer = new TaskTypeSerializer(activity, dao, task);
        builder.registerTypeAdapter(TaskType.class, taskTypeSerializer);
        builder.registerTypeAdapter(Date.class, new DateSerializer());
        builder.registerTypeAdapter(RecordRef.class, new RecordRefSerializer(activity, builder));
        builder.registerTypeAdapter(ArrayOfRecordRef.class, new ArrayOfRecordRefSerializer());
        builder.registerTypeAdapter(ArrayOfRecord.class, new ArrayOfRecordSerializer());
        builder.registerTypeAdapter(HumanResource.class, new HumanResourceSerializer(activity, dao));


        Gson gson = builder.create();

        StringBuilder jsonData = new StringBuilder();
        jsonData.append("{");

        Profile profile = dao.getProfileForPrintPreview();
        if (profile != null) {
            JsonElement profileJson = gson.toJsonTree(profile);
            // The profile's humanResource object is extended with the HR signature file name (null
            // when there is none) and the HR attachments.
            JsonElement hrJson = profileJson.getAsJsonObject().get("humanResource");

            HumanResourceSignature hrs = dao.getHumanResourceSignature();
            hrJson.getAsJsonObject().addProperty("signatureFile", hrs != null ? hrs.getFilename() : null);

            List<HumanResourceAttachment> attachments = dao.getHumanResourceAttachments();
            hrJson.getAsJsonObject().add("attachments",gson.toJsonTree(attachments));

            jsonData.append(" \"profile\": ");
            jsonData.append(profileJson);
            jsonData.append(",");
        }

        if (tasks == null) {
            // For a single task the item list is always reloaded from the DAO; the batch loop
            // loads it only when it is missing.
            task.setTaskItemList(dao.getTaskItemList(task));
            jsonData.append("\"task\": ");
            jsonData.append(gson.toJson(task));
            jsonData.append(", ");
            jsonData.append("\"taskType\": ");
            jsonData.append(gson.toJson(taskType));
            jsonData.append("");
            jsonData.append(getSignatureFileReference(signatureClient, task, TaskSignatureType.CLIENT, "signatureFile"));
            jsonData.append(getSignatureFileReference(signatureHR, task, TaskSignatureType.HUMAN_RESOURCE, "signatureHRFile"));
            jsonData.append(getSignatureFileReference(signatureOther, task, TaskSignatureType.OTHER, "signatureOtherFile"));
            addAttachment(attachment, gson, jsonData, task);
        } else {
            jsonData.append("\"tasks\": [");
            // The first element is preceded by a space and later ones by a comma, so two tasks
            // give "[ {..},{..}]".
            String separator = " ";
            for (Task task : tasks) {
                if (task.getTaskItemList() == null) {
                    task.setTaskItemList(dao.getTaskItemList(task));
                }
                // Tasks sharing a type reference hit the DAO once. A null lookup result is cached
                // as null, and get then returns null again, so that type is queried again for each
                // task.
                TaskType taskType = this.cacheTaskType.get(task.getTypeRef());
                if (taskType == null) {
                    taskType = (TaskType) dao.get(task.getTypeRef());
                    this.cacheTaskType.put(task.getTypeRef(), taskType);
                }

                // The serializers must point at this task and type before gson.toJson runs, or
                // properties and items would be rendered for the previous task.
                arrayOfPropertySerializer.setTask(task);
                arrayOfPropertySerializer.setType(taskType);
                itemListSerializer.setTask(task);
                taskTypeSerializer.setTask(task);

                jsonData.append(separator);
                jsonData.append("{");
                separator = ",";
                jsonData.append("\"task\": ");
                jsonData.append(gson.toJson(task));
                jsonData.append(",");
                jsonData.append("\"taskType\": ");
                jsonData.append(gson.toJson(taskType));
                jsonData.append(getSignatureFileReference(signatureClient, task, TaskSignatureType.CLIENT, "signatureFile"));
                jsonData.append(getSignatureFileReference(signatureHR, task, TaskSignatureType.HUMAN_RESOURCE, "signatureHRFile"));
                jsonData.append(getSignatureFileReference(signatureOther, task, TaskSignatureType.OTHER, "signatureOtherFile"));
                addAttachment(attachment, gson, jsonData, task);

                jsonData.append("}");
            }
            jsonData.append("]");
        }

        jsonData.append("}");

        log.debug(jsonData.toString());

        return jsonData.toString();
    }

    /**
     * Attachments without a file name or content type, or whose content type does not start with
     * "image", are removed in place through the iterator. If the DAO returns null, the key is
     * still written with the value null.
     */
    private void addAttachment(boolean attachment, Gson gson, StringBuilder jsonData, Task task) {
        if (attachment && task != null) {
            List<TaskAttachment> attachments = dao.getTaskAttachments(task.getUID());
            if (attachments != null) {
                for (ListIterator<TaskAttachment> iterator = attachments.listIterator(); iterator.hasNext(); ) {
                    TaskAttachment taskAttachment = iterator.next();
                    if (GenericValidator.isBlankOrNull(taskAttachment.getFilename()) || GenericValidator.isBlankOrNull(taskAttachment.getContentType()) || !taskAttachment.getContentType().startsWith("image")) {
                        iterator.remove();
                    }
                }
            }

            jsonData.append(", \"attachments\": ");
            jsonData.append(gson.toJson(attachments));
            jsonData.append("");
        }
    }

    /**
     * The result is either a fragment that begins with a comma, such as ,"signatureFile": "<png
     * path>", or an empty string. This lets callers append it straight after the taskType value.
     * The key is left out when the flag is off, the task has no signature of that type, or writing
     * the PNG failed.
     */
    private String getSignatureFileReference(boolean signatureAttribute, Task task, TaskSignatureType taskSignatureType, String jsonVariableName) {
        if (signatureAttribute && task.getSignatureRef(taskSignatureType) != null) {
            String signatureFile = writeTaskSignatureToFile(task, taskSignatureType);
            if (StringUtils.isNotEmpty(signatureFile)) {
                return String.format(",\"%s\": \"%s\"", jsonVariableName, signatureFile);
            }
        }
        return "";
    }

    /**
     * The PNG goes to the temp directory, named from the signature type's toString and the task
     * code, and is overwritten on each print. Empty or missing signature data returns "". A
     * decoding failure shows an error toast and also returns "".
     */
    private String writeTaskSignatureToFile(Task task, TaskSignatureType taskSignatureType) {
        TaskSignature taskSignature = (TaskSignature) dao.get(task.getSignatureRef(taskSignatureType));
        if (taskSignature != null && taskSignature.getData() != null && taskSignature.getData().length != 0) {
            String filenamePNG = String.format("%s/__signature%s__%s.png", Utils.getTempDirectory(activity).getAbsolutePath(), taskSignatureType.toString(), task.getCode());
            try {
                ProgressionSignatureDecoder.writeTaskSignatureToPng(taskSignature.getData(), filenamePNG);
            } catch (Exception e) {
                Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG).show();
                return "";
            }
            return filenamePNG;
        }
        return "";
    }

    /**
     * The session UID and task UID are URL-encoded as UTF-8, and the raw value is used if encoding
     * throws. The layout parameter is "large" or "normal" depending on the activity's layout.
     * Protocol defaults to http when the preference is unset.
     */
    public String getUrl(String path) {
        String url = Utils.getPreference(activity, ProgressionPreference.SERVER);
        String protocol = Utils.getPreference(activity, ProgressionPreference.PROTOCOL, "http");

        String uid;
        try {
            uid = URLEncoder.encode(Utils.getPreference(activity, ProgressionPreference.UID), "UTF-8");
        } catch (Exception e) {
            uid = Utils.getPreference(activity, ProgressionPreference.UID);
        }

        String txUid = null;
        try {
            txUid = URLEncoder.encode(task.getUID(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            txUid = task.getUID();
        }
        return String.format("%s://%s/web/exe/tx/mobile/%s.html?sessionUid=%s&txUid=%s&layout=%s",
                protocol,
                url,
                path,
                uid,
                txUid,
                activity.isLargeLayout() ? "large" : "normal");
    }

    /**
     * This builds the same parameters as getUrl, but for the PDF endpoint under the path, with
     * format=pdf and no layout parameter.
     */
    public String getDesktopPrintUrl(String path) {
        String url = Utils.getPreference(activity, ProgressionPreference.SERVER);
        String protocol = Utils.getPreference(activity, ProgressionPreference.PROTOCOL, "http");

        String uid;
        try {
            uid = URLEncoder.encode(Utils.getPreference(activity, ProgressionPreference.UID), "UTF-8");
        } catch (Exception e) {
            uid = Utils.getPreference(activity, ProgressionPreference.UID);
        }

        String txUid = null;
        try {
            txUid = URLEncoder.encode(task.getUID(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            txUid = task.getUID();
        }

        return protocol + "://" + url + "/web/exe/tx/" + path + ".pdf?" + "sessionUid=" + uid + "&txUid=" + txUid + "&format=pdf";
    }
}
