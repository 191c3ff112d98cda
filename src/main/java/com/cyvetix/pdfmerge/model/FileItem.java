/*
 * Plain mutable record of one file entry, as held in AppState's fileItems list: name, URI, MIME
 * type, size text, status, task id and user id.
 */
package com.cyvetix.pdfmerge.model;

import androidx.annotation.NonNull;

public class FileItem implements Comparable<FileItem> {

    private int status;
    private String name;
    private String userId;
    private String sizeText;
    private String taskId;
    private String uri;
    private String mimeType;

    public void setStatus(int status) {
        this.status = status;
    }

    public void bindTitle(String name) {

    }

    public void bindSubtitle(String subtitle) {

    }

    public void bindIcon(String icon) {
        // Writes the same field as setMimeType, so whichever of the two is called last wins.
        this.mimeType = icon;
    }

    public void setSizeText(String sizeText) {
        this.sizeText = sizeText;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getSizeText() {
        return sizeText;
    }

    public String getUserId() {
        return userId;
    }

    public int getStatus() {
        return status;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public int compareTo(@NonNull FileItem o) {
        // Every pair compares equal, so a stable sort such as Collections.sort leaves the list in
        // its current order.
        return 0;
    }
}
