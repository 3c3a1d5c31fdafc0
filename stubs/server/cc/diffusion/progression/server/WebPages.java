// Stands in for the company server's web pages the app opens or downloads: the task print page
// (HTML, or printer data for the cloud printer drivers), mobile reports, the dispatch dashboard, and the static files.
package cc.diffusion.progression.server;

import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.report.Report;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

class WebPages {
    private final PortImpl port;
    private final Path staticDir;

    WebPages(PortImpl port, Path staticDir) {
        this.port = port;
        this.staticDir = staticDir;
    }

    /** GET /static/...: a file of the static directory. */
    void staticFile(HttpExchange exchange) throws IOException {
        Path file = staticDir.resolve(exchange.getRequestURI().getPath().substring("/static/".length())).normalize();
        boolean found = file.startsWith(staticDir) && Files.isRegularFile(file);
        send(exchange, found ? 200 : 404, found ? Files.readAllBytes(file) : new byte[0],
                file.toString().endsWith(".js") ? "application/javascript" : "text/html; charset=utf-8");
    }

    /** GET /web/...: pages opened with the session id as a parameter. */
    void web(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        Map<String, Object> user = port.sessions.get(String.valueOf(q.containsKey("sessionUid") ? q.get("sessionUid") : q.get("uid")));
        if (user == null) {
            send(exchange, 401, "InvalidSessionException: no open session".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        synchronized (port) {
            // the page name is free: the app asks print.html for the preview and <task code>.html for the printer data
            if (path.startsWith("/web/exe/tx/mobile/") && path.endsWith(".html")) {
                Record task = port.store.find(new RecordRef(RecordType.TASK, q.get("txUid"), 0));
                if (task == null) {
                    send(exchange, 404, new byte[0], "text/plain");
                } else if ("download".equals(q.get("mode"))) {
                    printerData(exchange, (Task) task, q.get("format"));
                } else {
                    StringBuilder html = new StringBuilder("<html><body class=\"" + q.get("layout") + "\">");
                    document((Task) task).forEach(line -> html.append("<p>").append(escape(line)).append("</p>"));
                    send(exchange, 200, html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
                }
            } else if (path.equals("/web/mobile/reports/generate")) {
                report(exchange, user, q);
            } else if (path.equals("/web/mobile/dashboard")) {
                dashboard(exchange);
            } else {
                send(exchange, 404, new byte[0], "text/plain");
            }
        }
    }

    /** The lines of a task's printed document. */
    private List<String> document(Task task) {
        List<String> lines = new ArrayList<>();
        lines.add(task.getCode() + " - " + task.getSummary());
        lines.add("Client: " + (task.getClientRef() == null ? "" : task.getClientRef().getLabel()));
        if (task.getNodeRef() != null) {
            lines.add("Site: " + task.getNodeRef().getLabel());
        }
        if (task.getDescription() != null) {
            lines.add(task.getDescription());
        }
        if (task.getTaskItemList() != null && task.getTaskItemList().getTaskItems() != null) {
            for (Record r : task.getTaskItemList().getTaskItems().getRecord()) {
                TaskItem item = (TaskItem) r;
                lines.add(item.getQuantity() + " x " + item.getLabel() + " @ " + item.getPrice() + " = " + item.getTotal());
            }
            lines.add("Total: " + task.getTaskItemList().getTotal());
        }
        if (task.getSignatureText() != null) {
            lines.add("Signed by: " + task.getSignatureText());
        }
        return lines;
    }

    /** The document in the language of the printer driver: PCL (HP drivers) or ESC/P (Epson drivers). */
    private void printerData(HttpExchange exchange, Task task, String format) throws IOException {
        String start, end;
        switch (String.valueOf(format)) {
            case "deskjet": case "laserjet": case "ljet3": case "pcl3":
                start = "\u001BE";
                end = "\f\u001BE";
                break;
            case "epson": case "escp":
                start = "\u001B@";
                end = "\f";
                break;
            default:
                send(exchange, 415, ("Unsupported printer format " + format).getBytes(StandardCharsets.UTF_8), "text/plain");
                return;
        }
        String data = start + String.join("\r\n", document(task)) + "\r\n" + end;
        send(exchange, 200, data.getBytes(StandardCharsets.ISO_8859_1), "application/octet-stream");
    }

    /** A report visible to the user's role: the user's tasks with an appointment in [from, to]. */
    private void report(HttpExchange exchange, Map<String, Object> user, Map<String, String> q) throws IOException {
        Profile profile = port.profile(user);
        Record report = port.store.find(new RecordRef(RecordType.REPORT, null, Long.parseLong(q.get("reportId"))));
        if (report == null || !Store.parse("permissions.role.id = :role AND permissions.visibility > 0",
                Store.put(null, "role", profile.getRole().getId())).test(report)) {
            send(exchange, 403, "PermissionException: report not visible".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        long hr = port.hrId(user);
        taskTable(exchange, ((Report) report).getName(), t -> t.getHumanResourceRef() != null && t.getHumanResourceRef().getId() == hr
                && t.getRv() != null && within(t.getRv(), q.get("from"), q.get("to")), t -> Arrays.asList(t.getCode(), t.getSummary()));
    }

    /** The dispatch dashboard: the tasks with their technician and status. */
    private void dashboard(HttpExchange exchange) throws IOException {
        taskTable(exchange, "Dispatch", t -> true, t -> Arrays.asList(t.getCode(), t.getSummary(),
                t.getHumanResourceRef() == null ? null : t.getHumanResourceRef().getLabel(),
                t.getCurrentState() == null ? null : t.getCurrentState().getWorkflowStepRef().getLabel()));
    }

    /** A page titled so, with a row of the given cells for each task not removed that is shown. */
    private void taskTable(HttpExchange exchange, String title, Predicate<Task> shown, Function<Task, List<String>> cells) throws IOException {
        StringBuilder html = new StringBuilder("<html><body><h1>" + escape(title) + "</h1><table>");
        for (Record r : port.store.all(RecordType.TASK)) {
            Task t = (Task) r;
            if (t.getRemoved() == null && shown.test(t)) {
                html.append("<tr>");
                cells.apply(t).forEach(cell -> html.append("<td>").append(escape(cell)).append("</td>"));
                html.append("</tr>");
            }
        }
        send(exchange, 200, html.append("</table></body></html>").toString().getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    private static boolean within(Date date, String from, String to) {
        String d = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
        return (from == null || from.isEmpty() || d.compareTo(from) >= 0) && (to == null || to.isEmpty() || d.compareTo(to) <= 0);
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
