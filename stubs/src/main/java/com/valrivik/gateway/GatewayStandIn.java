// Stand-in for the gateway server, which is not part of this project (see README).
package com.valrivik.gateway;

import com.maverick.multiplex.MultiplexedConnection;
import com.maverick.multiplex.Request;
import com.maverick.multiplex.RequestHandler;
import com.maverick.util.ByteArrayWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the gateway server: answers the extensions' requests from the files of one folder.
 * <ul>
 * <li>pending: the ID of the pending device configuration job</li>
 * <li>ID/files/: the job's files, sent zipped; ID/manifest.xml: its manifest</li>
 * <li>sqlite3.exe: the SQLite program sent to the Firefox bookmark installer</li>
 * <li>rules: one rule a line, tab-separated: checker id, agent class, argument, parameter</li>
 * <li>verdict: allow or deny; without it the rule checking is not complete</li>
 * </ul>
 * The data of each ruleCheck is printed. {@link #send(String)} sends the agent a request typed as
 * "NAME [DATA]".
 */
public class GatewayStandIn implements RequestHandler {

    private static final String[] REQUESTS = { "getDeviceConfigurationId", "getDeviceConfigurationFiles",
            "getDeviceConfigurationManifest", "getDeviceConfigurationSQLiteExe", "getRules", "ruleCheck",
            "ruleCheckComplete" };

    private final File folder;
    private final MultiplexedConnection connection;

    public GatewayStandIn(File folder, MultiplexedConnection connection) {
        this.folder = folder;
        this.connection = connection;
        for (String name : REQUESTS) {
            connection.registerRequestHandler(name, this);
        }
    }

    public boolean send(String line) throws IOException {
        String[] parts = line.trim().split("\\s+", 2);
        byte[] data = parts.length > 1 ? parts[1].getBytes(StandardCharsets.UTF_8) : new byte[0];
        return connection.sendRequest(new Request(parts[0], data), false);
    }

    public boolean processRequest(Request request, MultiplexedConnection connection) {
        String data = new String(request.getRequestData(), StandardCharsets.UTF_8);
        try {
            request.setRequestData(answer(request.getRequestName(), data, request.getRequestData()));
            return true;
        } catch (IOException e) {
            System.out.println("gateway: " + request.getRequestName() + " failed: " + e);
            return false;
        }
    }

    public void postReply(MultiplexedConnection connection) {
    }

    private byte[] answer(String name, String data, byte[] bytes) throws IOException {
        ByteArrayWriter reply = new ByteArrayWriter();
        switch (name) {
        case "getDeviceConfigurationId":
            File pending = new File(folder, "pending");
            return pending.exists() ? read(pending).trim().getBytes(StandardCharsets.UTF_8) : new byte[0];
        case "getDeviceConfigurationFiles":
            return zip(new File(folder, data + "/files").toPath());
        case "getDeviceConfigurationManifest":
            return Files.readAllBytes(new File(folder, data + "/manifest.xml").toPath());
        case "getDeviceConfigurationSQLiteExe":
            return Files.readAllBytes(new File(folder, "sqlite3.exe").toPath());
        case "getRules":
            File rules = new File(folder, "rules");
            reply.writeString(rules.exists() ? "yes" : "no");
            for (String line : rules.exists() ? read(rules).split("\\r?\\n") : new String[0]) {
                if (line.trim().length() > 0) {
                    for (String field : line.split("\t", 4)) {
                        reply.writeString(field.trim());
                    }
                }
            }
            return reply.toByteArray();
        case "ruleCheck":
            System.out.println("gateway: ruleCheck" + show(bytes));
            return new byte[0];
        default:
            File verdict = new File(folder, "verdict");
            String value = verdict.exists() ? read(verdict).trim() : "";
            reply.writeBoolean(value.equals("allow") || value.equals("deny"));
            reply.writeBoolean(value.equals("deny"));
            return reply.toByteArray();
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] zip(Path dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) walk.filter(file -> !file.equals(dir))::iterator) {
                String name = dir.relativize(file).toString().replace(File.separatorChar, '/');
                zip.putNextEntry(new ZipEntry(Files.isDirectory(file) ? name + "/" : name));
                if (!Files.isDirectory(file)) {
                    Files.copy(file, zip);
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Shows the fields of the data: a string where a length that fits comes first, else a
     * boolean byte.
     */
    private static String show(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        StringBuilder fields = new StringBuilder();
        while (in.available() > 0) {
            in.mark(4);
            int length = in.available() >= 4 ? in.readInt() : -1;
            if (length >= 0 && length <= in.available()) {
                byte[] text = new byte[length];
                in.readFully(text);
                fields.append(" \"").append(new String(text, StandardCharsets.UTF_8)).append('"');
            } else {
                in.reset();
                fields.append(' ').append(in.readBoolean());
            }
        }
        return fields.toString();
    }
}
