/*
 * Stand-in for the evidence-preservation cloud service, which can't be had here: a reply.
 */
package opencloud.standin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Reply {
    static final ObjectMapper JSON = new ObjectMapper();

    final int status;
    final String contentType;
    final byte[] body;
    final Map<String, String> headers = new LinkedHashMap<>();

    Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /** A JSON object from key, value, key, value, ... */
    public static Reply json(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json(map);
    }

    public static Reply json(Map<String, ?> map) {
        return json(200, map);
    }

    static Reply json(int status, Object value) {
        try {
            return new Reply(status, "application/json;charset=UTF-8", JSON.writeValueAsBytes(value));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    static Reply error(ApiError error) {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("error", error.code);
        body.put("error_code", error.getMessage());
        return json(error.status, body);
    }

    /** A download: the content as an attachment with its name, range and length. */
    public static Reply file(String name, byte[] content) {
        Reply reply = new Reply(200, "application/octet-stream", content);
        reply.headers.put("Content-Disposition", "attachment;filename=" + name);
        reply.headers.put("Content-Range", "bytes 0-" + (content.length - 1) + "/" + content.length);
        return reply;
    }

    /** A small HTML page with a title and a list of facts. */
    public static Reply page(String title, Map<String, String> facts, String extraHtml) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>")
                .append(escape(title)).append("</title></head><body><h1>").append(escape(title)).append("</h1><dl>");
        facts.forEach((key, value) -> html.append("<dt>").append(escape(key)).append("</dt><dd>")
                .append(escape(value)).append("</dd>"));
        html.append("</dl>").append(extraHtml == null ? "" : extraHtml).append("</body></html>");
        return new Reply(200, "text/html;charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A plain-text stand-in document: its title, then one "name: value" line per fact. */
    public static byte[] document(String title, Map<String, ?> facts) {
        StringBuilder text = new StringBuilder(title).append('\n');
        facts.forEach((name, value) -> text.append(name).append(": ").append(value).append('\n'));
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A real zip holding the entries in their order. */
    public static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
        return bytes.toByteArray();
    }

    public static Reply redirect(String location) {
        Reply reply = new Reply(302, "text/plain", new byte[0]);
        reply.headers.put("Location", location);
        return reply;
    }

    public static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
