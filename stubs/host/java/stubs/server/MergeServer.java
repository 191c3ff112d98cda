// Stand-in for the merge server, which can't be had: a small working replacement that runs on this
// machine. It speaks app.network.PdfServiceClient's plain HTTP protocol, keeps the uploaded parts
// in memory and merges them in part order into one PDF with Apache PDFBox.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.multipdf.PDFMergerUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * POST /tasks?token=T registers a task and answers "userId\ntaskId"; POST
 * /tasks/ID/parts/N?user=U keeps part N; POST /tasks/ID/merge?user=U&mimeTypes=..&oneHour=..
 * merges (oneHour is only accepted); GET /tasks/ID/status answers "ID\nSTATUS", where STATUS is
 * REQUESTED, PROCESSING, SUCCEED or FAILED (a part that is not a PDF); GET /tasks/ID/file serves
 * the merged PDF.
 */
public class MergeServer {
    /** The port of the app's server_url setting (src/main/res/values/strings.xml). */
    public static final int PORT = 8731;

    private static final class Task {
        final String userId = UUID.randomUUID().toString();
        final Map<Integer, byte[]> parts = new TreeMap<>();
        volatile String status = "REQUESTED";
        volatile byte[] merged;
    }

    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    public MergeServer(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/tasks", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new MergeServer(port);
        System.out.println("Merge server stand-in listening on http://localhost:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        if (path.length == 2) {
            String taskId = UUID.randomUUID().toString();
            Task task = new Task();
            tasks.put(taskId, task);
            reply(exchange, 200, (task.userId + "\n" + taskId).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Task task = tasks.get(path[2]);
        String action = path.length > 3 ? path[3] : "";
        if (task == null) {
            reply(exchange, 404, new byte[0]);
        } else if (action.equals("status")) {
            reply(exchange, 200, (path[2] + "\n" + task.status).getBytes(StandardCharsets.UTF_8));
        } else if (action.equals("file")) {
            byte[] merged = task.merged;
            reply(exchange, merged == null ? 404 : 200, merged == null ? new byte[0] : merged);
        } else if (!query.contains("user=" + task.userId)) {
            reply(exchange, 403, new byte[0]);
        } else if (action.equals("parts")) {
            byte[] part = exchange.getRequestBody().readAllBytes();
            synchronized (task) {
                task.parts.put(Integer.parseInt(path[4]), part);
            }
            reply(exchange, 200, new byte[0]);
        } else if (action.equals("merge")) {
            task.status = "PROCESSING";
            new Thread(() -> merge(task)).start();
            reply(exchange, 200, new byte[0]);
        } else {
            reply(exchange, 404, new byte[0]);
        }
    }

    private static void merge(Task task) {
        try {
            PDFMergerUtility merger = new PDFMergerUtility();
            synchronized (task) {
                for (byte[] part : task.parts.values()) {
                    merger.addSource(new RandomAccessReadBuffer(part));
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            merger.setDestinationStream(out);
            merger.mergeDocuments(IOUtils.createMemoryOnlyStreamCache());
            task.merged = out.toByteArray();
            task.status = "SUCCEED";
        } catch (IOException | RuntimeException e) {
            task.status = "FAILED";
        }
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
