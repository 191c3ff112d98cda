package com.cyvetix.pdfmerge.model;

import androidx.annotation.NonNull;

import java.util.Comparator;

/**
 * One selectable input file with its display texts. All fields start as null and status starts at
 * 0 until set.
 */
public class FileItem implements Comparable<FileItem> {

    private int status;
    private String name;
    private String sizeText;
    private String dateText;
    private String folder;
    private String thumbnailUri;
    private String mimeType;

    static {
        new Comparator<FileItem>() {
            @Override
            public int compare(FileItem first, FileItem second) {
                return second.getName().compareToIgnoreCase(first.getName());
            }
        };
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void bindTitle(String name) {

    }

    public void bindSubtitle(String subtitle) {

    }

    public void bindIcon(String icon) {
        this.mimeType = icon;
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getDateText() {
        return dateText;
    }

    public String getSizeText() {
        return sizeText;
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

    public void setSizeText(String sizeText) {
        this.sizeText = sizeText;
    }

    public String getName() {
        return name;
    }

    /**
     * The label is kept in the folder field, and getLabel and setLabel are its only accessors.
     */
    public String getLabel() {
        return folder;
    }

    public void setLabel(String label) {
        this.folder = label;
    }

    public String getThumbnailUri() {
        return thumbnailUri;
    }

    public void setThumbnailUri(String thumbnailUri) {
        this.thumbnailUri = thumbnailUri;
    }

    @Override
    public int compareTo(@NonNull FileItem o) {
        return 0;
    }
}
