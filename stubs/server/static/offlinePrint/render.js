// Fills {{path.to.value}} placeholders of the offline print template from the print data.
function render(template, data) {
  return template.replace(/\{\{\s*([\w.]+)\s*\}\}/g, function (match, path) {
    var value = path.split(".").reduce(function (o, key) { return o == null ? null : o[key]; }, data);
    return value == null ? "" : String(value).replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/>/g, "&gt;");
  });
}
