/*
 * Static helpers for the app's PDF merging screens. They format sizes, dates and status codes for
 * display, copy and search lists of OutputFile records, and pick names that don't collide in the
 * documents directory that PdfServiceClient provides. They also read a picked Uri into a FileItem,
 * build the conversion failure notification and map in-app product ids. Status codes are an
 * integer convention shared by these helpers: statusText turns them into text, markMissingFiles
 * changes 4 (shown as "Ready") to 6 (file not found), and fileInfoFromUri starts new items at 1.
 * The class has no fields, and several methods need a Context for resources, the content resolver
 * or the documents directory.
 */
package com.cyvetix.pdfmerge.model;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.network.PdfServiceClient;

import com.cyvetix.pdfmerge.R;
import com.cyvetix.pdfmerge.activities.MainActivityTemp;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class FileUtils {

    /**
     * Returns human readable file size.
     *
     * @param fileSize size in bytes
     * @return filesize in human readable format (bytes/kb/mb)
     */
    public static String formatFileSize(long fileSize) {
        // Thresholds use binary units and integer division, so the value is truncated: 1023 gives
        // "1023 bytes", 1536 gives "1 KB" and 5767168 gives "5 MB". Negative sizes fall into the
        // bytes branch.
        if (fileSize < 1024) {
            return fileSize + " bytes";
        } else if (1024 <= fileSize && fileSize < 1048576) {
            return fileSize / 1024 + " KB";
        }
        return fileSize / 1048576 + " MB";
    }

    /**
     * Copy provided ArrayList of OutputFiles.
     *
     * @param a array to copy
     * @return array copy
     */
    public static ArrayList<OutputFile> copyItemList(ArrayList<OutputFile> a) {
        // A null or empty input returns null, not an empty list, so callers must null-check the
        // result. Each element is copied into a new OutputFile through copyItem, so setting fields
        // on a copy does not change the original. A null element produces a blank OutputFile.
        if (a != null && a.size() > 0) {
            ArrayList<OutputFile> b = new ArrayList<>();
            for (int i = 0; i < a.size(); i++) {
                OutputFile file = new OutputFile();
                copyItem(a.get(i), file);
                b.add(file);
            }
            return b;
        } else {
            return null;
        }
    }

    /**
     * Return proper message about lifetime in-app purchase status depending on purchased plan.
     *
     * @param purchased purchased identifier
     * @param context   required application context
     * @return message string
     */
    public static String lifetimeStatusMessage(String purchased, Context context) {
        // Sixteen ids are accepted: the bare lifetime id plus suffixes 1 through 15. Every id that
        // lifetimeProductId can return is in this set. purchased must be non-null because equals
        // is called on it.
        String lifetime = "com.cyvetix.pdfmerge.lifetime";
        String lifetime1 = "com.cyvetix.pdfmerge.lifetime_1";
        String lifetime2 = "com.cyvetix.pdfmerge.lifetime_2";
        String lifetime3 = "com.cyvetix.pdfmerge.lifetime_3";
        String lifetime4 = "com.cyvetix.pdfmerge.lifetime_4";
        String lifetime5 = "com.cyvetix.pdfmerge.lifetime_5";
        String lifetime6 = "com.cyvetix.pdfmerge.lifetime_6";
        String lifetime7 = "com.cyvetix.pdfmerge.lifetime_7";
        String lifetime8 = "com.cyvetix.pdfmerge.lifetime_8";
        String lifetime9 = "com.cyvetix.pdfmerge.lifetime_9";
        String lifetime10 = "com.cyvetix.pdfmerge.lifetime_10";
        String lifetime11 = "com.cyvetix.pdfmerge.lifetime_11";
        String lifetime12 = "com.cyvetix.pdfmerge.lifetime_12";
        String lifetime13 = "com.cyvetix.pdfmerge.lifetime_13";
        String lifetime14 = "com.cyvetix.pdfmerge.lifetime_14";
        String lifetime15 = "com.cyvetix.pdfmerge.lifetime_15";

        if (purchased.equals(lifetime) || purchased.equals(lifetime1) ||
                purchased.equals(lifetime2) || purchased.equals(lifetime3) ||
                purchased.equals(lifetime4) || purchased.equals(lifetime5) ||
                purchased.equals(lifetime6) || purchased.equals(lifetime7) ||
                purchased.equals(lifetime8) || purchased.equals(lifetime9) ||
                purchased.equals(lifetime10) || purchased.equals(lifetime11) ||
                purchased.equals(lifetime12) || purchased.equals(lifetime13) ||
                purchased.equals(lifetime14) || purchased.equals(lifetime15)) {
            return context.getString(R.string.fast_conversions_enabled);
        } else {
            return context.getString(R.string.oops_wroing);
        }
    }

    /**
     * @param timestamp date to format
     * @return formatted date
     */
    public static String formatDate(Date timestamp) {
        // Uses the default locale and prints the day without padding, the full month name and a
        // four-digit year. A new formatter is built on each call, so no formatter instance is
        // shared between callers.
        return new SimpleDateFormat("d MMMM yyyy").format(timestamp);
    }


    /**
     * Return current file status based on status code.
     *
     * @param status  status code
     * @param context required context
     * @return status string
     */
    public static String statusText(int status, Context context) {
        // Codes 1 to 9 map, in order, to uploading, converting, downloading, ready, failed, not
        // found, cancelled, upload failed and download failed. Code 4 returns the fixed English
        // text "Ready" rather than a resource. Any other code, or a null application context,
        // gives an empty string.
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            switch (status) {
                case 1:
                    return appContext.getString(R.string.file_is_uploading);
                case 2:
                    return appContext.getString(R.string.file_is_converting);
                case 3:
                    return appContext.getString(R.string.file_is_downloading);
                case 4:
                    return "Ready";
                case 5:
                    return appContext.getString(R.string.conversion_failed_c);
                case 6:
                    return appContext.getString(R.string.file_not_found);
                case 7:
                    return appContext.getString(R.string.conversion_cancelled);
                case 8:
                    return appContext.getString(R.string.upload_failed);
                case 9:
                    return appContext.getString(R.string.download_failed_c);
                default:
                    return "";
            }
        }
        return "";
    }

    /**
     * @return generate random UUID and return string value.
     */
    public static String randomId() {
        // Returns the 36-character hyphenated form of a random (version 4) UUID.
        return UUID.randomUUID().toString();
    }


    /**
     * Initialize Crashlytics and URL-encode the file name.
     *
     * @param fileName file name to encode
     * @param context  required context
     * @return URL-encoded form of file name
     */
    public static String sanitizeFileName(String fileName, Context context) {
        // Crashlytics is initialised through Fabric on every call, before any logging below can
        // happen.
        Fabric.with(context, new Crashlytics());
        String entity;
        String fixedFileName;
        // Null, empty or single-space names become "unknown", so the encoder always receives a
        // value.
        if (fileName == null || fileName.equals("") || fileName.equals(" ")) {
            fileName = "unknown";
        }

        // Slashes are removed before encoding, so "a/b.pdf" becomes "ab.pdf" instead of carrying
        // an encoded %2F.
        if (fileName.contains("/")) {
            fileName = fileName.replaceAll("/", "");
        }

        try {
            entity = URLEncoder.encode(fileName, "UTF-8");
            // URLEncoder uses form encoding, which turns spaces into "+". So "my file.pdf" first
            // becomes "my+file.pdf" and then "my%20file.pdf". A literal "+" in the input was
            // already encoded as "%2B" and is not touched by this replace.
            fixedFileName = entity.replace("+", "%20");
            return fixedFileName;
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this path is not expected. If it runs, the
            // slash-stripped name is returned unencoded.
            Crashlytics.logException(e);
        }
        return fileName;
    }

    /**
     * Copy all file information from one instance to another.
     *
     * @param a source for replica
     * @param b target for replica
     */
    public static void copyItem(OutputFile a, OutputFile b) {
        // Copies fifteen fields one at a time. A field added to OutputFile must also be added
        // here, or copies made by copyItemList will lose it. If either argument is null, nothing
        // happens.
        if (a != null && b != null) {
            b.setStatus(a.getStatus());
            b.setFileUrl(a.getFileUrl());
            b.setConversionStatus(a.getConversionStatus());
            b.setUri(a.getUri());
            b.setDateText(a.getDateText());
            b.setSize(a.getSize());
            b.setExtraInfo(a.getExtraInfo());
            b.setTaskId(a.getTaskId());
            b.setName(a.getName());
            b.setDateMillis(a.getDateMillis());
            b.setProcessedAt(a.getProcessedAt());
            b.setConversionStartedAt(a.getConversionStartedAt());
            b.setDownloadStartedAt(a.getDownloadStartedAt());
            b.setMimeType(a.getMimeType());
            b.setNote(a.getNote());
        }
    }

    /**
     * Check for name collisions in PDF Merge folder. If there is such file - return new name, else - return the
     * initial name.
     *
     * @param fileName file name to check
     * @param offline  array where to check
     * @return unique file name
     */
    public static String uniqueFileName(String fileName, ArrayList<OutputFile> offline, Context context) {
        Crashlytics.log("Utils: checkForNameCollision().");

        String newFileName = fileName;
        boolean nameModified = true;
        int count = 1;
        // fileName must contain a '.'; otherwise lastIndexOf returns -1 and substring throws.
        // Every generated candidate ends in ".pdf", whatever the original extension was.
        String baseName = fileName.substring(0, fileName.lastIndexOf('.'));

        File pdfMergeFolderDir = PdfServiceClient.getDocumentsDirectory(context.getApplicationContext());

        // Without a documents directory no check is possible, so null is returned and callers must
        // handle it.
        if (pdfMergeFolderDir == null) return null;

        File[] pdfMergeFolderFiles = pdfMergeFolderDir.listFiles();
        ArrayList<String> fileNames = new ArrayList<>();

        // Names found on disk and names in the offline list are merged into one list, so a name
        // counts as taken if either source holds it. Duplicate entries do no harm.
        if (pdfMergeFolderFiles != null && pdfMergeFolderFiles.length != 0) {
            for (int i = 0; i < pdfMergeFolderFiles.length; i++) {
                fileNames.add(pdfMergeFolderFiles[i].getName());
            }
        }

        if (offline != null && offline.size() > 0) {
            for (int i = 0; i < offline.size(); i++) {
                fileNames.add(offline.get(i).getName());
            }
        }

        // Each pass scans the whole list and may rename more than once; passes repeat until one
        // finds no match. Example: "a.pdf" against ["a.pdf", "a(1).pdf"]. The first pass matches
        // "a.pdf" and makes "a(1).pdf", then matches "a(1).pdf" later in the same pass and makes
        // "a(2).pdf". The second pass finds nothing, so "a(2).pdf" is returned. count only grows,
        // so the loop ends.
        while (nameModified) {
            nameModified = false;
            for (int i = 0; i < fileNames.size(); i++) {
                if (newFileName.equals(fileNames.get(i))) {
                    newFileName = baseName + "(" + count + ").pdf";
                    count++;
                    nameModified = true;
                }
            }
        }
        return newFileName;
    }

    /**
     * @param name    name to lookup
     * @param context context
     * @return boolean
     */
    public static boolean fileExists(String name, Context context) {
        boolean exists = false;
        // ".pdf".toUpperCase() is evaluated before the concatenation, so this is name + ".PDF"
        // with name unchanged. Matching is exact and case-sensitive, so only "name.pdf" and
        // "name.PDF" count.
        String fileUpperCase = name + ".pdf".toUpperCase();
        String fileName = name + ".pdf";

        File proFolder = PdfServiceClient.getDocumentsDirectory(context.getApplicationContext());
        // A missing directory or a failed listing returns false.
        if (proFolder == null) return exists;


        File[] files = proFolder.listFiles();
        if (files == null) return exists;


        for (int x = 0; x < files.length; x++) {
            if (fileName.equals(files[x].getName()) || fileUpperCase.equals(files[x].getName())) {
                exists = true;
                break;
            }
        }

        return exists;
    }

    /**
     * Check if offline file really exists.
     *
     * @param offline array to check
     */
    public static boolean markMissingFiles(ArrayList<OutputFile> offline) {
        // Only items with status 4 and a non-null uri are checked, and their uri is treated as a
        // file-system path. Any that is no longer a regular file is set to status 6. Returns true
        // if at least one item changed; a null list returns false.
        if (offline == null) return false;

        boolean missing = false;
        for (int i = 0; i < offline.size(); i++) {
            if (offline.get(i).getStatus() == 4) {
                if (offline.get(i).getUri() != null && !new File(offline.get(i).getUri()).isFile()) {
                    offline.get(i).setStatus(6);
                    missing = true;
                }
            }
        }
        return missing;
    }

    /**
     * @param extraInfo value to match
     * @return item
     */
    public static OutputFile findItemById(String extraInfo, ArrayList<OutputFile> offlineFiles) {
        // Linear search that returns the first item whose extraInfo equals the key. A null key, a
        // null list or no match gives null.
        if (extraInfo != null && offlineFiles != null && offlineFiles.size() > 0) {
            for (int i = 0; i < offlineFiles.size(); i++) {
                if (offlineFiles.get(i).getExtraInfo().equals(extraInfo)) {
                    return offlineFiles.get(i);
                }
            }
        }
        return null;
    }

    /**
     * @param uri     file URI address
     * @param context required context
     * @return file item
     */
    public static FileItem fileInfoFromUri(Uri uri, Context context) {
        if (uri != null) {
            ContentResolver cR = context.getContentResolver();
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String displayName = null;
            // The type comes from the content resolver, and the extension is derived from that
            // type. If that gives no extension, it falls back to the URL's suffix, and a missing
            // type is then looked up from that extension.
            String type = cR.getType(uri);
            String extension = mime.getExtensionFromMimeType(type);

            if (extension == null) {
                extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            }
            if (type == null && extension != null) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }

            // The item starts at status 1 with a random UUID title. Icon and subtitle are set from
            // the current guesses and are reset below if the query finds better values.
            FileItem item = new FileItem();
            item.setStatus(1);
            item.bindIcon(type);
            item.bindSubtitle(extension);
            item.setUri(uri.toString());
            item.bindTitle(UUID.randomUUID().toString());

            Cursor cursor = null;
            try {
                // The query supplies the display name and size. A null cursor means the provider
                // returned nothing, and the finally block then rebuilds the name from the uri.
                cursor = context.getContentResolver().query(uri, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    item.setName(displayName);
                    String size;
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    // Example: a size of "2048" becomes "2 KB". If the value cannot be parsed as a
                    // long, the raw string is kept; a null size shows "Unknown".
                    if (!cursor.isNull(sizeIndex)) {
                        size = cursor.getString(sizeIndex);
                        try {
                            size = formatFileSize(Long.valueOf(size));
                        } catch (Exception ignore) {
                        }
                    } else {
                        size = "Unknown";
                    }
                    item.setSizeText(size);

                    // When the MIME lookups gave no extension, it is taken from the display name
                    // after the last dot, so "report.PDF" gives "PDF". If the type is still
                    // missing, it is looked up from that extension.
                    if (extension == null || extension.equals("")) {
                        extension = displayName.substring(displayName.lastIndexOf('.') + 1, displayName.length());
                        item.bindSubtitle(extension);
                        if (type == null) {
                            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            item.bindIcon(type);
                        }
                    }
                }
            } finally {
                // This block runs even if the query throws, so the cursor is always closed; the
                // exception still propagates afterwards.
                if (cursor != null) {
                    cursor.close();
                } else {
                    // Fallback name: the last path segment, with "%20" turned into spaces and its
                    // suffix replaced by ".pdf". So ".../my%20doc.bin" becomes "my doc.pdf" and
                    // ".../scan" becomes "scan.pdf".
                    String providedName = uri.toString();
                    providedName = providedName.substring(providedName.lastIndexOf('/') + 1);
                    providedName = providedName.replaceAll("%20", " ");
                    if (providedName.contains(".")) {
                        providedName = providedName.substring(0, providedName.lastIndexOf("."));
                        providedName = providedName + ".pdf";
                    } else {
                        providedName = providedName + ".pdf";
                    }
                    item.setName(providedName);
                    displayName = providedName;
                }
                // Validation only shows toasts. The item is returned either way, so a caller still
                // gets an item after "try again" or "wrong input" is shown.
                if (displayName == null || (extension == null && type == null) || extension.equals("")) {
                    Toast.makeText(context, context.getString(R.string.try_again), Toast.LENGTH_LONG).show();
                } else {
                    if (extension == null) {
                        if (type.equals("application/pdf")) {
                            extension = ".pdf";
                        } else {
                            extension = "mismatch";
                        }
                    }
                    // A missing type is derived from the extension, accepting "pdf" only in
                    // all-lowercase or all-uppercase; anything else becomes the marker "mismatch".
                    if (type == null) {
                        if (extension.equals("pdf") || extension.equals("pdf".toUpperCase())) {
                            type = "application/pdf";
                        } else {
                            type = "mismatch";
                        }
                    }
                    // A file that is a PDF by extension or by type gets ".pdf" appended when its
                    // name lacks that exact lowercase text, so "scan" becomes "scan.pdf".
                    if (extension.equals("pdf") || extension.equals("pdf".toUpperCase()) ||
                            type.equals("application/pdf")) {
                        if (!displayName.contains(".pdf")) {
                            String newTitle = displayName + ".pdf";
                            item.setName(newTitle);
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();
                    }
                }
            }
            return item;
        } else {
            // A null uri shows a toast and returns null.
            Toast.makeText(context, context.getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
        }
        return null;
    }

    /**
     * @param context  required context
     * @param fileName file name
     * @param error    error message
     * @return notification
     */
    public static Notification buildFailureNotification(Context context, String fileName, String error) {
        // Tapping the notification opens MainActivityTemp and auto-cancel dismisses it. Request
        // code 0 with FLAG_UPDATE_CURRENT means every call shares one PendingIntent. The
        // notification posts to the "Conversions" channel id, with the error as its title and the
        // file name plus a fixed suffix as its body.
        Intent intent = new Intent(context, MainActivityTemp.class);
        PendingIntent pending = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(context, "Conversions")
                .setSmallIcon(R.drawable.ic_notifications_white)
                .setColor(ContextCompat.getColor(context, R.color.red))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.big_icon))
                .setTicker(context.getString(R.string.conversion_failed_c))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setContentTitle(error)
                .setContentText(fileName + " " + context.getString(R.string.failed_to_convert))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
    }

    public static boolean isAvailable(Context context) {
        // Reads the currently active network. If there is none, or it is not connected, the result
        // is false.
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }


    public static String deviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }


    /**
     * The first pair is always added, even with null values. The second pair is added only when
     * both key and value are non-null, so the bundle holds one or two strings.
     */
    public static Bundle buildBundle(String param1, String value1, String param2, String value2) {
        Bundle bundle = new Bundle();
        bundle.putString(param1, value1);
        if (param2 != null && value2 != null) {
            bundle.putString(param2, value2);
        }
        return bundle;
    }


    /**
     * @param i item
     * @return product id
     */
    public static String lifetimeProductId(int i) {
        // Indexes 1 to 15 map to the id with the same suffix. Index 0 and any out-of-range index
        // both map to lifetime_10, so that id is the fallback.
        String productId;
        switch (i) {
            case 0:
                productId = "com.cyvetix.pdfmerge.lifetime_10";
                break;
            case 1:
                productId = "com.cyvetix.pdfmerge.lifetime_1";
                break;
            case 2:
                productId = "com.cyvetix.pdfmerge.lifetime_2";
                break;
            case 3:
                productId = "com.cyvetix.pdfmerge.lifetime_3";
                break;
            case 4:
                productId = "com.cyvetix.pdfmerge.lifetime_4";
                break;
            case 5:
                productId = "com.cyvetix.pdfmerge.lifetime_5";
                break;
            case 6:
                productId = "com.cyvetix.pdfmerge.lifetime_6";
                break;
            case 7:
                productId = "com.cyvetix.pdfmerge.lifetime_7";
                break;
            case 8:
                productId = "com.cyvetix.pdfmerge.lifetime_8";
                break;
            case 9:
                productId = "com.cyvetix.pdfmerge.lifetime_9";
                break;
            case 10:
                productId = "com.cyvetix.pdfmerge.lifetime_10";
                break;
            case 11:
                productId = "com.cyvetix.pdfmerge.lifetime_11";
                break;
            case 12:
                productId = "com.cyvetix.pdfmerge.lifetime_12";
                break;
            case 13:
                productId = "com.cyvetix.pdfmerge.lifetime_13";
                break;
            case 14:
                productId = "com.cyvetix.pdfmerge.lifetime_14";
                break;
            case 15:
                productId = "com.cyvetix.pdfmerge.lifetime_15";
                break;
            default:
                productId = "com.cyvetix.pdfmerge.lifetime_10";
        }
        return productId;
    }
}
