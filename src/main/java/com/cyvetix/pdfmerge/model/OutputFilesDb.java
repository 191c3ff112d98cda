/*
 * Stores output files in SQLite: one table, output_files, in database db.files at schema version
 * 1. The table has one column per persisted OutputFile field plus an autoincrement _id. fillValues
 * and readRow are the two mappings between an OutputFile and a row, and they must list the same
 * columns. Every write goes through fillValues except insertFromFile, which builds a row from a
 * file on disk. All public methods are synchronized on the single instance, so calls from
 * different threads run one at a time.
 */
package com.cyvetix.pdfmerge.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class OutputFilesDb extends SQLiteOpenHelper {
    private static OutputFilesDb instance = null;

    private OutputFilesDb(Context ctx) {
        super(ctx, "db.files", null, 1);
    }

    public static OutputFilesDb getInstance(Context ctx) {
        if (instance == null) {
            instance = new OutputFilesDb(ctx.getApplicationContext());
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The three millisecond columns default to 0. conversion_status is declared text, so the
        // number 4 written by insertFromFile is stored as the text "4".
        String create = "create table output_files (_id integer primary key autoincrement, " +
            "file_name text, " +
            "file_size text, " +
            "file_date text, " +
            "file_uri text, " +
            "task_id text, " +
            "file_status integer, " +
            "conversion_status text, " +
            "file_url text, " +
            "file_date_in_millis integer default 0, " +
            "conversion_started_at integer default 0, " +
            "download_started_at integer default 0" +
            ")";
        db.execSQL(create);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public synchronized boolean isTableEmpty() {
        SQLiteDatabase db = getWritableDatabase();
        // count(*) always yields exactly one row, so moveToFirst and getInt(0) are valid even on
        // an empty table.
        Cursor cursor = db.rawQuery("SELECT count(*) FROM output_files", null);
        cursor.moveToFirst();

        int count = cursor.getInt(0);
        if (count == 0) {
            cursor.close();
            return true;
        }

        cursor.close();
        return false;
    }

    /**
     * Every existing row is removed before any insert, so the new rows get fresh _id values in
     * list order.
     */
    public synchronized void replaceAll(ArrayList<OutputFile> files) {
        // Returning here keeps a null or empty list from wiping the table.
        if (files == null || files.size() == 0)
            return;

        SQLiteDatabase db = getWritableDatabase();
        db.delete("output_files", null, null);

        for (int i = 0; i < files.size(); i++) {
            ContentValues values = new ContentValues();
            fillValues(values, files.get(i));
            db.insert("output_files", null, values);
        }
    }

    /**
     * _id is left out so SQLite assigns it. Updates reuse this same column set, so an update
     * rewrites every persisted field, including the one used to find the row.
     */
    private void fillValues(ContentValues values, OutputFile file) {
        values.put("file_name", file.getName());
        values.put("file_size", file.getSize());
        values.put("file_status", file.getStatus());
        values.put("file_date", file.getDateText());
        values.put("file_uri", file.getUri());
        values.put("conversion_status", file.getConversionStatus());
        values.put("file_url", file.getFileUrl());
        values.put("file_date_in_millis", file.getDateMillis());
        values.put("conversion_started_at", file.getConversionStartedAt());
        values.put("download_started_at", file.getDownloadStartedAt());
        values.put("task_id", file.getTaskId());
    }

    /**
     * Columns are looked up by name, so their position in the table does not matter. Fields
     * without a column keep the values set by the OutputFile constructor.
     */
    private void readRow(OutputFile file, Cursor c) {
        file.setName(c.getString(c.getColumnIndex("file_name")));
        file.setDateText(c.getString(c.getColumnIndex("file_date")));
        file.setSize(c.getString(c.getColumnIndex("file_size")));
        file.setUri(c.getString(c.getColumnIndex("file_uri")));
        file.setStatus(c.getInt(c.getColumnIndex("file_status")));
        file.setFileUrl(c.getString(c.getColumnIndex("file_url")));
        file.setConversionStatus(c.getString(c.getColumnIndex("conversion_status")));
        file.setDateMillis(c.getLong(c.getColumnIndex("file_date_in_millis")));
        file.setConversionStartedAt(c.getLong(c.getColumnIndex("conversion_started_at")));
        file.setDownloadStartedAt(c.getLong(c.getColumnIndex("download_started_at")));
        file.setTaskId(c.getString(c.getColumnIndex("task_id")));
    }

    public synchronized ArrayList<OutputFile> getAllFiles() {
        ArrayList<OutputFile> files = new ArrayList<>();

        // With no rows, this returns the empty, non-null list without opening a cursor.
        if (isTableEmpty())
            return files;

        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM output_files", null);
        c.moveToFirst();

        while (!c.isAfterLast()) {
            // Each row becomes a new OutputFile, so the returned list shares no objects with the
            // lists from earlier calls.
            OutputFile of = new OutputFile();
            readRow(of, c);
            files.add(of);
            c.moveToNext();
        }
        c.close();
        return files;
    }

    public synchronized void deleteByName(OutputFile file) {
        if (file == null)
            return;

        String name = file.getName();

        SQLiteDatabase db = getWritableDatabase();
        // Matches all rows with this name, not just one.
        db.delete("output_files", "file_name = ?", new String[] {name});
    }

    public synchronized void deleteByTaskId(OutputFile file) {
        if (file == null)
            return;

        String taskId = file.getTaskId();

        SQLiteDatabase db = getWritableDatabase();
        db.delete("output_files", "task_id = ?", new String[] {taskId});
    }

    public synchronized void updateByName(OutputFile file, String name) {
        if (file == null)
            return;

        ContentValues values = new ContentValues();
        fillValues(values, file);

        SQLiteDatabase db = getWritableDatabase();
        // Rows are found by the name argument, not by file.getName(), so a new name set on file is
        // written over the old one.
        db.update("output_files", values, "file_name = ?", new String[] {name});
    }

    public synchronized void updateByTaskId(OutputFile file) {
        if (file == null)
            return;

        ContentValues values = new ContentValues();
        fillValues(values, file);

        SQLiteDatabase db = getWritableDatabase();
        // Matches on file's own task id, which fillValues also writes back unchanged.
        db.update("output_files", values, "task_id = ?", new String[] {file.getTaskId()});
    }

    public synchronized void insertFile(OutputFile file) {
        if (file == null)
            return;

        ContentValues values = new ContentValues();
        fillValues(values, file);

        SQLiteDatabase db = getWritableDatabase();
        db.insert("output_files", null, values);
    }

   public synchronized void insertFromFile(File file) {
        if (file == null)
            return;

       ContentValues values = new ContentValues();
       values.put("file_name", file.getName());
       values.put("file_size", FileUtils.formatFileSize(file.length()));
       // These fixed values mark a file found on disk: status 4, an empty task id, and conversion
       // and download times of 0. The last-modified time supplies both the date text and
       // file_date_in_millis.
       values.put("file_status", 4);
       Date date = new Date(file.lastModified());
       values.put("file_date", FileUtils.formatDate(date));
       values.put("file_uri", file.getPath());
       values.put("conversion_status", 4);
       values.put("file_url", " ");
       values.put("file_date_in_millis", file.lastModified());
       values.put("conversion_started_at", 0);
       values.put("download_started_at", 0);
       values.put("task_id", "");

       SQLiteDatabase db = getWritableDatabase();
       db.insert("output_files", null, values);
   }
}
