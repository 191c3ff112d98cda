/*
 * Keeps UI and conversion state in memory for the whole process: flags, progress, names, an output
 * path and two file lists. The single instance is built on first request from the application
 * context. The output-file list is read from the database once through AppPreferences and then
 * handed out by reference. The polling job and the conversion handler therefore see and change the
 * same list objects. This class never writes that list back to the database.
 */
package com.cyvetix.pdfmerge.model;

import android.content.Context;

import java.util.ArrayList;

public class AppState {
    private static AppState instance = null;

    private boolean visible;
    private boolean busy;
    private boolean converting;
    private boolean ready;
    private String uploadFileNumber;
    private String targetName;
    private ArrayList<OutputFile> outputFiles;
    private ArrayList<FileItem> fileItems;
    private int progress;
    private String outputPath;

    private AppPreferences prefs;

    private AppState(Context context) {
        this.prefs = new AppPreferences(context.getApplicationContext());
    }

    public static AppState getInstance(Context context) {
        if (instance == null) {
            // Building from the application context keeps the singleton from holding on to an
            // Activity or Service.
            instance = new AppState(context.getApplicationContext());
        }

        return instance;
    }

    public void setFileItems(ArrayList<FileItem> fileItems) {
        this.fileItems = fileItems;
    }

    public ArrayList<OutputFile> getOutputFiles() {
        if (outputFiles == null) {
            // Loads only while the cached list is null. Later database changes are not seen here
            // unless setOutputFiles replaces the list.
            this.outputFiles = prefs.getOutputFiles();
        }

        return outputFiles;
    }

    public ArrayList<FileItem> getFileItems() {
        if (fileItems == null) {
            // Never returns null: a missing list is replaced by a new empty one, which is then
            // kept.
            this.fileItems = new ArrayList<>();
        }

        return fileItems;
    }

    public String getUploadFileNumber() {
        return uploadFileNumber;
    }

    public String getTargetName() {
        return targetName;
    }

    public boolean isBusy() {
        return busy;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isConverting() {
        return converting;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setUploadFileNumber(String uploadFileNumber) {
        this.uploadFileNumber = uploadFileNumber;
    }

    public void setConverting(boolean converting) {
        this.converting = converting;
    }

    public void setOutputFiles(ArrayList<OutputFile> outputFiles) {
        this.outputFiles = outputFiles;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }
}
