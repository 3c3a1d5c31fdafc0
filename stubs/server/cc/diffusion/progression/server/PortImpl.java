// Stands in for the company server: its mobile web service, working on the stand-in server's store.
package cc.diffusion.progression.server;

import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.ProgressionWebServiceFault;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.ArrayOfLong;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordField;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Position;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.location.Location;
import cc.diffusion.progression.ws.mobile.message.*;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.product.ProductPrice;
import cc.diffusion.progression.ws.mobile.task.AcknowledgeType;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskComment;
import cc.diffusion.progression.ws.mobile.task.Payment;
import cc.diffusion.progression.ws.mobile.task.TaskItemList;
import cc.diffusion.progression.ws.mobile.task.TaskState;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.workflow.Workflow;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowTransition;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static cc.diffusion.progression.server.Store.get;
import static cc.diffusion.progression.server.Store.with;

/**
 * The operations of ProgressionPortType the app calls. Faults carry "ExceptionName: detail" messages
 * as the app parses them; a missing or unknown session answers INVALID_SESSION.
 */
public class PortImpl implements ProgressionPortType {
    final Store store;
    /** Open sessions: session id to user. */
    final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<>();

    public PortImpl(Store store) {
        this.store = store;
    }

    static ProgressionWebServiceFault fault(FaultType type, String message) {
        return new ProgressionWebServiceFault(message, with(new cc.diffusion.progression.ws.mobile.message.ProgressionWebServiceFault(), "type", type));
    }

    Map<String, Object> user(Object request) throws ProgressionWebServiceFault {
        Credentials c = get(request, "credentials");
        Map<String, Object> user = c == null || c.getSessionID() == null ? null : sessions.get(c.getSessionID());
        if (user == null) {
            throw fault(FaultType.INVALID_SESSION, "InvalidSessionException: no open session for this id");
        }
        if (get(c, "firebaseRegistrationToken") != null) {
            user.put("firebaseRegistrationToken", get(c, "firebaseRegistrationToken"));
        }
        return user;
    }

    Profile profile(Map<String, Object> user) {
        return (Profile) store.all(RecordType.PROFILE).stream()
                .filter(p -> ((Profile) p).getUserRef() != null && String.valueOf(((Profile) p).getUserRef().getId()).equals(String.valueOf(user.get("id"))))
                .findFirst().orElse(null);
    }

    long hrId(Map<String, Object> user) {
        Profile p = profile(user);
        return p == null || p.getHumanResource() == null ? -1 : p.getHumanResource().getId();
    }

    Record found(RecordRef ref) throws ProgressionWebServiceFault {
        Record r = store.find(ref);
        if (r == null) {
            throw fault(null, "RecordNotFoundException: " + ref);
        }
        return r;
    }

    static <T> List<T> page(List<T> list, SearchLimit limit) {
        return limit == null ? list : list.stream().skip(limit.getOffset()).limit(limit.getCount() > 0 ? limit.getCount() : Long.MAX_VALUE).collect(Collectors.toList());
    }

    static void touch(Record r) {
        r.setUpdated(new Date());
    }

    @Override
    public synchronized LoginResponse login(LoginRequest request) throws ProgressionWebServiceFault {
        Credentials c = get(request, "credentials");
        Map<String, Object> user = c == null ? null : store.user("username", c.getUsername());
        if (user == null || !Objects.equals(user.get("password"), get(c, "password"))) {
            throw fault(null, "AuthenticationException: invalid user name or password");
        }
        if (Boolean.TRUE.equals(user.get("locked"))) {
            throw fault(null, "UserLockedException: user " + c.getUsername() + " is locked");
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        Credentials answer = new Credentials(session);
        answer.setUsername(c.getUsername());
        answer.setDeviceID(c.getDeviceID() + "-" + user.get("id"));
        return with(new LoginResponse(), "credentials", answer, "debugMode", Boolean.TRUE.equals(user.get("debugMode")),
                "passwordExpired", Boolean.TRUE.equals(user.get("passwordExpired")));
    }

    @Override
    public synchronized void logout(LogoutRequest request) throws ProgressionWebServiceFault {
        user(request);
        sessions.remove(((Credentials) get(request, "credentials")).getSessionID());
    }

    @Override
    public synchronized void changePassword(ChangePasswordRequest request) throws ProgressionWebServiceFault {
        Map<String, Object> user = user(request);
        String oldPassword = get(request, "oldPassword"), newPassword = get(request, "newPassword");
        if (!Objects.equals(user.get("password"), oldPassword)) {
            throw fault(null, "InvalidPasswordException: the current password is wrong");
        }
        if (newPassword == null || newPassword.length() < 4 || newPassword.equals(oldPassword)) {
            throw fault(null, "InvalidNewPasswordException: the new password must differ and have at least 4 characters");
        }
        user.put("password", newPassword);
        user.put("passwordExpired", false);
    }

    @Override
    public synchronized EchoResponse echo(EchoRequest request) throws ProgressionWebServiceFault {
        user(request);
        return with(new EchoResponse(), "outputString", get(request, "inputString"));
    }

    @Override
    public synchronized GetMyProfileResponse getMyProfile(GetMyProfileRequest request) throws ProgressionWebServiceFault {
        return with(new GetMyProfileResponse(), "profile", profile(user(request)));
    }

    @Override
    public synchronized GetRecordResponse getRecord(GetRecordRequest request) throws ProgressionWebServiceFault {
        user(request);
        return with(new GetRecordResponse(), "record", store.find(request.getRecordRef()));
    }

    @Override
    public synchronized GetRecordsResponse getRecords(GetRecordsRequest request) throws ProgressionWebServiceFault {
        user(request);
        ArrayOfRecordRef refs = get(request, "recordRefs");
        List<Record> list = refs == null ? new ArrayList<>()
                : refs.getRecordRef().stream().map(store::find).filter(Objects::nonNull).collect(Collectors.toList());
        return with(new GetRecordsResponse(), "records", new ArrayOfRecord(list));
    }

    @Override
    public synchronized SearchRecordsResponse searchRecords(SearchRecordsRequest request) throws ProgressionWebServiceFault {
        user(request);
        String query = get(request, "query");
        Predicate<Record> filter = Store.parse(query, get(request, "parameters"));
        // records marked removed are left out unless the query itself asks about removed
        boolean removed = query != null && query.matches("(?is).*\\bremoved\\b.*");
        SearchLocation location = get(request, "location");
        List<Record> found = store.all(get(request, "recordType")).stream().filter(filter).filter(r -> removed || r.getRemoved() == null)
                .map(r -> location == null ? r : near(r, location)).filter(Objects::nonNull).collect(Collectors.toList());
        boolean total = Boolean.TRUE.equals(get(request, "fetchTotal"));
        return with(new SearchRecordsResponse(), "records", new ArrayOfRecord(page(found, request.getLimit())),
                "total", total ? (Long) (long) found.size() : null, "timestamp", System.currentTimeMillis());
    }

    /**
     * A copy of the record with its distance from the search point in meta __DISTANCE_IN_METRES__,
     * or null when its address has no position or lies beyond the search radius.
     */
    private static Record near(Record r, SearchLocation location) {
        Position p = (Position) Store.resolve(r, "address.position");
        if (p == null) {
            return null;
        }
        double metres = Store.distance(p, location.getPosition());
        if (metres > location.getRadiusInMetres()) {
            return null;
        }
        ArrayOfProperty metas = new ArrayOfProperty(r.getMetas() == null ? List.of() : r.getMetas().getProperty());
        return with((Record) Store.copy(r), "metas", Store.put(metas, "__DISTANCE_IN_METRES__", String.valueOf(Math.round(metres))));
    }

    @Override
    public synchronized SearchRecordRefsResponse searchRecordRefs(SearchRecordRefsRequest request) throws ProgressionWebServiceFault {
        user(request);
        Predicate<Record> like = Store.parse("removed IS NULL AND label LIKE :txt", Store.put(null, "txt", get(request, "searchText")));
        List<RecordRef> refs = store.all(RecordType.getRecordType(get(request, "entityName"))).stream().filter(like).map(Store::ref)
                .collect(Collectors.toList());
        return with(new SearchRecordRefsResponse(), "recordRefs", new ArrayOfRecordRef(page(refs, get(request, "limit"))));
    }

    /** Tasks of the user's human resource (and those it helps on), not removed; unsent ones only unless asked. */
    List<Record> myTasks(GetMyTasksRequest request) throws ProgressionWebServiceFault {
        long hr = hrId(user(request));
        boolean sent = get(request, "includeAlreadySentTasks"), helper = get(request, "includeHelperTasks");
        return store.all(RecordType.TASK).stream().map(r -> (Task) r).filter(t -> t.getRemoved() == null)
                .filter(t -> (t.getHumanResourceRef() != null && t.getHumanResourceRef().getId() == hr)
                        || (helper && t.getHelpersRefs() != null && t.getHelpersRefs().getRecordRef().stream().anyMatch(h -> h.getId() == hr)))
                .filter(t -> sent || t.getSent() == null).collect(Collectors.toList());
    }

    @Override
    public synchronized GetMyTasksResponse getMyTasks(GetMyTasksRequest request) throws ProgressionWebServiceFault {
        return with(new GetMyTasksResponse(), "tasks", new ArrayOfRecord(page(myTasks(request), get(request, "limit"))),
                "debugMode", Boolean.TRUE.equals(user(request).get("debugMode")));
    }

    @Override
    public synchronized GetMyTaskRefsResponse getMyTaskRefs(GetMyTasksRequest request) throws ProgressionWebServiceFault {
        List<RecordRef> refs = page(myTasks(request), get(request, "limit")).stream().map(Store::ref).collect(Collectors.toList());
        return with(new GetMyTaskRefsResponse(), "taskRefs", new ArrayOfRecordRef(refs));
    }

    @Override
    public synchronized GetRecordsResponse getMyTasksComments(GetMyTasksCommentsRequest request) throws ProgressionWebServiceFault {
        GetMyTasksRequest all = with(new GetMyTasksRequest(), "credentials", get(request, "credentials"), "includeAlreadySentTasks", true);
        List<Long> tasks = myTasks(all).stream().map(Record::getId).collect(Collectors.toList());
        List<Record> comments = store.all(RecordType.TASK_COMMENT).stream().filter(c -> c.getRemoved() == null)
                .filter(c -> ((TaskComment) c).getParentRecordRef() != null && tasks.contains(((TaskComment) c).getParentRecordRef().getId()))
                // like the real server, the task reference carries the task's uid
                .map(c -> with((TaskComment) Store.copy(c), "parentRecordRef", Store.ref(store.find(((TaskComment) c).getParentRecordRef()))))
                .collect(Collectors.toList());
        return with(new GetRecordsResponse(), "records", new ArrayOfRecord(comments));
    }

    @Override
    public synchronized GetRecordsResponse getProductPrices(GetProductPricesRequest request) throws ProgressionWebServiceFault {
        user(request);
        RecordRef list = get(request, "productPriceListRef");
        ArrayOfLong ids = get(request, "productIds");
        List<Record> prices = store.all(RecordType.PRODUCT_PRICE).stream().map(r -> (ProductPrice) r)
                .filter(p -> p.getRemoved() == null && p.getProductPriceListRef() != null && p.getProductPriceListRef().getId() == list.getId())
                .filter(p -> ids != null && p.getProductRef() != null && ids.getValue().contains(p.getProductRef().getId()))
                .collect(Collectors.toList());
        return with(new GetRecordsResponse(), "records", new ArrayOfRecord(prices));
    }

    @Override
    public synchronized SearchRecordsResponse searchProducts(SearchProductsRequest request) throws ProgressionWebServiceFault {
        user(request);
        String text = get(request, "searchText");
        Long category = get(request, "productCategoryId");
        long list = get(request, "productPriceListId");
        boolean barcode = get(request, "barcodeScanning");
        String like = "%" + (text == null ? "" : text) + "%";
        Predicate<Record> match = Store.parse(barcode ? "code = :txt OR externalId = :txt" : "code LIKE :like OR label LIKE :like OR description LIKE :like",
                Store.put(Store.put(null, "txt", text), "like", like));
        List<Record> found = new ArrayList<>();
        for (Record r : store.all(RecordType.PRODUCT)) {
            Product p = (Product) r;
            if (p.getRemoved() != null || !match.test(p) || (category != null && category > 0
                    && (p.getProductCategoryRef() == null || p.getProductCategoryRef().getId() != category))) {
                continue;
            }
            Product answer = (Product) Store.copy(p);
            answer.setActualPrice(store.all(RecordType.PRODUCT_PRICE).stream().map(x -> (ProductPrice) x)
                    .filter(x -> x.getRemoved() == null && x.getProductRef() != null && x.getProductRef().getId() == p.getId()
                            && x.getProductPriceListRef() != null && x.getProductPriceListRef().getId() == list)
                    .map(ProductPrice::getPrice).findFirst().orElse(p.getPrice()));
            found.add(answer);
        }
        return with(new SearchRecordsResponse(), "records", new ArrayOfRecord(page(found, get(request, "limit"))),
                "total", (Long) (long) found.size(), "timestamp", get(request, "timestamp"));
    }

    @Override
    public synchronized GetRecordsResponse getFilesData(GetFilesDataRequest request) throws ProgressionWebServiceFault {
        user(request);
        long max = get(request, "maxSize");
        List<Record> files = new ArrayList<>();
        for (Record r : getRecords(with(new GetRecordsRequest(), "credentials", get(request, "credentials"), "recordRefs", get(request, "recordRefs")))
                .getRecords().getRecord()) {
            byte[] data = get(r, "data");
            files.add(data != null && max > 0 && data.length > max ? with((Record) Store.copy(r), "data", null) : r);
        }
        return with(new GetRecordsResponse(), "records", new ArrayOfRecord(files));
    }

    @Override
    public synchronized CreateTaskResponse createTask(CreateTaskRequest request) throws ProgressionWebServiceFault {
        Map<String, Object> user = user(request);
        Task task = get(request, "task");
        String prefix = get(request, "codePrefix");
        if (Boolean.TRUE.equals(get(request, "generateCode"))) {
            String p = prefix == null ? "" : prefix;
            long n = store.all(RecordType.TASK).stream().map(t -> ((Task) t).getCode())
                    .filter(c -> c != null && c.startsWith(p) && c.substring(p.length()).matches("\\d+"))
                    .mapToLong(c -> Long.parseLong(c.substring(p.length()))).max().orElse(0) + 1;
            task.setCode(p + n);
        }
        if (task.getCurrentState() == null) {
            WorkflowStep initial = steps(task).stream().filter(s -> s.getLogicId() == 200).findFirst().orElse(null);
            if (initial != null) {
                task.setCurrentState(state(initial, new Date()));
            }
        }
        if (task.getTaskItemList() == null) {
            task.setTaskItemList(new TaskItemList());
        }
        task.setCreatorRef(new RecordRef(RecordType.USER, null, ((Number) user.get("id")).longValue()));
        store.index(task);
        touch(task);
        return with(new CreateTaskResponse(), "taskRef", Store.ref(task), "code", task.getCode(), "taskItemListRef", Store.ref(task.getTaskItemList()));
    }

    @Override
    public synchronized CreateRecordResponse createRecord(CreateRecordRequest request) throws ProgressionWebServiceFault {
        Map<String, Object> user = user(request);
        Record record = get(request, "record");
        Record parent = request.getParentRecordRef() == null ? null : found(request.getParentRecordRef());
        if (parent instanceof Task && record instanceof Payment && ((Task) parent).getTaskItemList() != null) {
            parent = ((Task) parent).getTaskItemList(); // a task's payments are kept in its item list
        }
        Record existing = record.getUID() == null ? null : store.byUid.get(record.getUID());
        if (existing != null) {
            return with(new CreateRecordResponse(), "recordRef", Store.ref(existing));
        }
        record.setCreatorRef(new RecordRef(RecordType.USER, null, ((Number) user.get("id")).longValue()));
        store.index(record);
        touch(record);
        if (parent != null) {
            Store.attach(parent, record);
            touch(parent);
        }
        return with(new CreateRecordResponse(), "recordRef", Store.ref(record));
    }

    @Override
    public synchronized void updateRecord(UpdateRecordRequest request) throws ProgressionWebServiceFault {
        user(request);
        Record record = get(request, "record");
        Record existing = found(new RecordRef(record.getRecordType(), record.getUID(), record.getId() == null ? 0 : record.getId()));
        Date created = existing.getCreated();
        Long id = existing.getId();
        Store.copyInto(existing, record);
        existing.setCreated(created);
        existing.setId(id);
        store.index(existing);
        touch(existing);
    }

    void setField(Record record, RecordField field) {
        String name = field.getName();
        Object value = field.getValue();
        switch (field.getType()) {
            case PROPERTY:
                record.setProperties(Store.put(record.getProperties(), name, value));
                break;
            case META:
                record.setMetas(Store.put(record.getMetas(), name, value));
                break;
            case SIGNATURE:
                Record signature = (Record) value;
                store.index(signature);
                touch(signature);
                value = Store.ref(signature);
                name = name + "Ref";
                // fall through: the task keeps the reference
            default:
                Field f = Store.memberField(record, name);
                if (f == null) {
                    throw new IllegalArgumentException("No field " + name + " in " + record.getRecordType());
                }
                if (value instanceof List && f.getType() == ArrayOfRecordRef.class) {
                    value = new ArrayOfRecordRef((List<RecordRef>) value);
                } else if (value instanceof Number && (f.getType() == long.class || f.getType() == Long.class)) {
                    value = ((Number) value).longValue();
                }
                with(record, f.getName(), value);
        }
        touch(record);
    }

    @Override
    public synchronized void updateRecordField(UpdateRecordFieldRequest request) throws ProgressionWebServiceFault {
        user(request);
        setField(found(get(request, "recordRef")), get(request, "recordField"));
    }

    @Override
    public synchronized void updateRecordFields(UpdateRecordFieldsRequest request) throws ProgressionWebServiceFault {
        user(request);
        Record record = found(get(request, "recordRef"));
        for (RecordField f : ((ArrayOfRecordField) get(request, "recordFields")).getRecordField()) {
            setField(record, f);
        }
    }

    @Override
    public synchronized void updateRecordsFields(UpdateRecordsFieldsRequest request) throws ProgressionWebServiceFault {
        user(request);
        for (UpdateRecordsFieldsRequest.RecordFields fields : (List<UpdateRecordsFieldsRequest.RecordFields>) get(request, "recordsFields")) {
            Record record = found(fields.getRecordRef());
            for (RecordField f : fields.getRecordFields().getRecordField()) {
                setField(record, f);
            }
        }
    }

    @Override
    public synchronized void deleteRecord(DeleteRecordRequest request) throws ProgressionWebServiceFault {
        user(request);
        Record record = found(get(request, "recordRef"));
        record.setRemoved(new Date());
        touch(record);
    }

    void acknowledge(Record record, AcknowledgeType type) {
        String name = record instanceof TaskComment ? "readTime" : type == AcknowledgeType.RECEIVED ? "received" : "opened";
        if (Store.field(record, name) != null && get(record, name) == null) {
            with(record, name, new Date());
            touch(record);
        }
        // a task the device confirmed is sent: getMyTasks leaves it out unless already-sent tasks are asked for
        if (record instanceof Task && type == AcknowledgeType.RECEIVED && ((Task) record).getSent() == null) {
            with(record, "sent", new Date());
        }
    }

    @Override
    public synchronized void acknowledge(AcknowledgeRequest request) throws ProgressionWebServiceFault {
        user(request);
        acknowledge(found(get(request, "recordRef")), get(request, "acknowledgeType"));
    }

    @Override
    public synchronized void acknowledgeTasks(AcknowledgeTasksRequest request) throws ProgressionWebServiceFault {
        user(request);
        for (RecordRef ref : ((ArrayOfRecordRef) get(request, "taskRefs")).getRecordRef()) {
            acknowledge(found(ref), get(request, "acknowledgeType"));
        }
    }

    /** The steps of the workflow of the task's type. */
    List<WorkflowStep> steps(Task task) {
        TaskType type = (TaskType) store.find(task.getTypeRef());
        Workflow workflow = type == null ? null : (Workflow) store.find(type.getWorkflowRef());
        return workflow == null || workflow.getSteps() == null ? new ArrayList<>()
                : workflow.getSteps().getRecord().stream().map(s -> (WorkflowStep) s).collect(Collectors.toList());
    }

    TaskState state(WorkflowStep step, Date datetime) {
        TaskState state = new TaskState();
        RecordRef stepRef = Store.ref(step);
        stepRef.setLabel(step.getStatusLabel());
        state.setWorkflowStepRef(stepRef);
        state.setDatetime(datetime == null ? new Date() : datetime);
        store.index(state);
        return state;
    }

    @Override
    public synchronized ProgressTaskResponse progressTask(ProgressTaskRequest request) throws ProgressionWebServiceFault {
        Map<String, Object> user = user(request);
        Task task = (Task) found(get(request, "taskRef"));
        long target = request.getTaskState().getWorkflowStepRef().getId();
        List<WorkflowStep> steps = steps(task);
        WorkflowStep step = steps.stream().filter(s -> s.getId() == target).findFirst()
                .orElseThrow(() -> fault(null, "InvalidWorkflowStepException: step " + target + " is not in the workflow of task " + task.getCode()));
        TaskState current = task.getCurrentState();
        if (current != null && current.getWorkflowStepRef() != null && current.getWorkflowStepRef().getId() != target) {
            WorkflowStep from = steps.stream().filter(s -> s.getId() == current.getWorkflowStepRef().getId()).findFirst().orElse(null);
            boolean allowed = from == null || from.getTransitions() == null || Stream.of(from.getTransitions().getRecord().toArray())
                    .anyMatch(t -> ((WorkflowTransition) t).getToStepRef() != null && ((WorkflowTransition) t).getToStepRef().getId() == target);
            if (!allowed) {
                throw fault(null, "InvalidTransitionException: no transition from step " + from.getId() + " to step " + target);
            }
        }
        task.setCurrentState(state(step, request.getTaskState().getDatetime()));
        touch(task);
        Location location = get(request, "location");
        if (location != null) {
            store.locations.put(hrId(user), location);
        }
        Profile profile = profile(user);
        return with(new ProgressTaskResponse(), "taskStateRef", Store.ref(task.getCurrentState()),
                "disponibilityRef", profile == null || profile.getHumanResource() == null ? null : profile.getHumanResource().getDisponibilityRef());
    }

    @Override
    public synchronized void sendPrint(SendPrintRequest request) throws ProgressionWebServiceFault {
        user(request);
        found(request.getRecordRef());
        if (request.getRecipient() == null || request.getRecipient().trim().isEmpty() || request.getMode() == null) {
            throw fault(null, "InvalidRecipientException: a mode and a recipient are needed");
        }
        store.prints.add(request);
    }

    @Override
    public synchronized void updateMyLocation(UpdateMyLocationRequest request) throws ProgressionWebServiceFault {
        store.locations.put(hrId(user(request)), get(request, "location"));
    }

    @Override
    public synchronized void changeDisponibility(ChangeDisponibilityRequest request) throws ProgressionWebServiceFault {
        Profile profile = profile(user(request));
        Record disponibility = found(get(request, "disponibilityRef"));
        profile.getHumanResource().setDisponibilityRef(Store.ref(disponibility));
        touch(profile.getHumanResource());
    }
}
