package app.network;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.NotificationCompat;

import com.cyvetix.pdfmerge.R;
import com.cyvetix.pdfmerge.activities.MainActivityTemp;
import com.cyvetix.pdfmerge.model.AppPreferences;
import com.cyvetix.pdfmerge.model.FileItem;
import com.cyvetix.pdfmerge.model.FileUtils;
import com.cyvetix.pdfmerge.model.OutputFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Client of the merge server, whose address is the server_url setting. Plain HTTP: a task is
 * registered (reply "userId\ntaskId"), its parts are uploaded in order, the merge is asked for,
 * its status is polled (reply "taskId\nSTATUS") and the merged PDF is fetched.
 */
public class PdfServiceClient {
    private static final int NETWORK_NOTIFICATION_ID = 1000;

    private final Context context;
    private final String serverUrl;

    public PdfServiceClient(Context context) {
        this.context = context;
        this.serverUrl = context.getString(R.string.server_url);
    }

    /**
     * @return [userId, taskId], or null when the server cannot be reached
     */
    public ArrayList<String> registerNewTask(String fToken) {
        String reply = call("POST", "tasks?token=" + encode(fToken), null);
        return reply == null ? null : new ArrayList<>(Arrays.asList(reply.split("\n")));
    }

    /**
     * Sends the picked document as part `index` of the file's task, for the file's user id.
     */
    public boolean uploadFile(FileItem file, int index) {
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(file.getUri()))) {
            return call("POST", "tasks/" + encode(file.getTaskId()) + "/parts/" + index
                    + "?user=" + encode(file.getUserId()), in) != null;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean merge(String userId, String taskId, String mimeTypes, String oneHour) {
        return call("POST", "tasks/" + encode(taskId) + "/merge?user=" + encode(userId)
                + "&mimeTypes=" + encode(mimeTypes) + "&oneHour=" + encode(oneHour), null) != null;
    }

    /**
     * @return [taskId, REQUESTED | PROCESSING | SUCCEED | FAILED], or null on failure
     */
    public ArrayList<String> getTaskStatus(String taskId) {
        String reply = call("GET", "tasks/" + encode(taskId) + "/status", null);
        return reply == null ? null : new ArrayList<>(Arrays.asList(reply.split("\n")));
    }

    /**
     * Saves the merged PDF in the documents folder under the file's name, from the URL a push gave
     * or else from the file's task, and broadcasts the progress for the file's row.
     */
    public boolean downloadFile(OutputFile file) {
        File dir = getDocumentsDirectory(context);
        if (dir == null) return false;
        String url = file.getFileUrl() != null && file.getFileUrl().trim().length() > 0
                ? file.getFileUrl() : serverUrl + "tasks/" + encode(file.getTaskId()) + "/file";
        File target = new File(dir, file.getName());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                onCallFailed();
                return false;
            }
            long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int percent = 0;
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0 && done * 100 / total > percent) {
                        percent = (int) (done * 100 / total);
                        Intent progress = new Intent("com.cyvetix.pdfmerge.ACTION_DOWNLOAD_PROGRESS");
                        progress.putExtra("progress_status_download", String.valueOf(percent));
                        progress.putExtra("progress_job_id", file.getTaskId());
                        context.sendBroadcast(progress, "com.cyvetix.pdfmerge.PRIVATE");
                    }
                }
            }
            file.setUri(target.getPath());
            file.setSize(FileUtils.formatFileSize(target.length()));
            return true;
        } catch (IOException e) {
            target.delete();
            onCallFailed();
            return false;
        }
    }

    /**
     * The app's PDF folder in the shared Documents folder, made when missing; null when storage is
     * not available.
     */
    public static File getDocumentsDirectory(Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return null;
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                context.getString(R.string.app_name));
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }

    /**
     * @return the reply's text for HTTP 200, else null
     */
    private String call(String method, String path, InputStream body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setChunkedStreamingMode(0);
                try (OutputStream out = connection.getOutputStream()) {
                    copy(body, out);
                }
            }
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    copy(in, reply);
                }
                return reply.toString("UTF-8");
            }
            connection.disconnect();
        } catch (IOException e) {
            // handled below like any other failed call
        }
        onCallFailed();
        return null;
    }

    /**
     * Without a connection the user is told once, until AppPreferences.setNetworkNotificationShown
     * resets it; the results list takes the broadcast while it shows, else
     * NetworkNotificationReceiver posts the notification.
     */
    private void onCallFailed() {
        AppPreferences prefs = new AppPreferences(context);
        if (FileUtils.isAvailable(context) || prefs.isNetworkNotificationShown()) return;
        prefs.setNetworkNotificationShown(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("Conversions", "Conversions",
                    NotificationManager.IMPORTANCE_HIGH));
        }
        PendingIntent pending = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivityTemp.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(context, "Conversions")
                .setSmallIcon(R.drawable.ic_notifications_white)
                .setContentTitle(context.getString(R.string.no_connection))
                .setContentText(context.getString(R.string.no_connection_text))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();

        Intent intent = new Intent("com.cyvetix.pdfmerge.ACTION_SHOW_NETWORK_NOTIFICATION");
        intent.putExtra("REQUEST_CODE", NETWORK_NOTIFICATION_ID);
        intent.putExtra("NOTIFICATION", notification);
        context.sendOrderedBroadcast(intent, "com.cyvetix.pdfmerge.PRIVATE", null, null,
                Activity.RESULT_OK, null, null);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
    }
}
