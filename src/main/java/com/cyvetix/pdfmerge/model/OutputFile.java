/*
 * Mutable record linking a service task id to a conversion's local result and the text shown for
 * it. OutputFilesDb maps it to a table row and back. OnePollJob reads status and
 * conversionStartedAt to choose the handler call. status is a plain int whose meaning callers set:
 * the poll acts on 2, and rows built from files on disk get 4.
 */
package com.cyvetix.pdfmerge.model;

import androidx.annotation.NonNull;

import app.results.ResultsFragment.ResultViewHolder;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One output file and its conversion state. Only the fields written in OutputFilesDb.fillValues
 * survive a reload. processedAt, mimeType, note, extraInfo and viewHolder live only in memory.
 */
public class OutputFile implements Comparable<OutputFile> {

    private int status;
    /**
     * Epoch milliseconds. OnePollJob counts a file as stuck once this is 179 whole minutes in the
     * past, and the database default of 0 counts as long past.
     */
    private long conversionStartedAt;
    private long downloadStartedAt;
    private long processedAt;
    private String taskId;
    private String name;
    private String dateText;
    private String size;
    private String extraInfo;
    private String conversionStatus;
    private String uri;
    private String mimeType;
    private String note;
    private ResultViewHolder viewHolder;
    private String fileUrl;
    /**
     * Epoch milliseconds of creation, set together with dateText in the constructor. A reload from
     * the database overwrites both with the stored values.
     */
    private long dateMillis;

    public OutputFile() {
        // The pattern gives an unpadded day, the full month name and a four-digit year in the
        // default locale. The result is stored as text and is not re-formatted when read.
        SimpleDateFormat dateformat = new SimpleDateFormat("d MMMM yyyy");
        Date now = new Date();
        // The clock is read twice, once for now and once here, so dateMillis and dateText come
        // from moments a little apart.
        dateMillis = System.currentTimeMillis();
        dateText = dateformat.format(now);
        // Starts empty rather than null. This field is not persisted, so files rebuilt from the
        // database also get the empty string from here.
        extraInfo = "";
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setConversionStatus(String conversionStatus) {
        this.conversionStatus = conversionStatus;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setDateMillis(long dateMillis) {
        this.dateMillis = dateMillis;
    }

    public void setProcessedAt(long processedAt) {
        this.processedAt = processedAt;
    }

    public void setConversionStartedAt(long conversionStartedAt) {
        this.conversionStartedAt = conversionStartedAt;
    }

    public void setDownloadStartedAt(long downloadStartedAt) {
        this.downloadStartedAt = downloadStartedAt;
    }

    public long getDownloadStartedAt() {
        return downloadStartedAt;
    }

    public long getConversionStartedAt() {
        return conversionStartedAt;
    }

    public long getProcessedAt() {
        return processedAt;
    }

    public long getDateMillis() {
        return dateMillis;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public String getDateText() {
        return dateText;
    }

    public String getSize() {
        return size;
    }

    public String getConversionStatus() {
        return conversionStatus;
    }

    public int getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public String getTaskId() {
        return taskId;
    }

    public ResultViewHolder getViewHolder() {
        return viewHolder;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setViewHolder(ResultViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    @Override
    public int compareTo(@NonNull OutputFile outputFile) {
        // Every pair compares equal, so a stable sort keeps these files in their current order.
        return 0;
    }
}
