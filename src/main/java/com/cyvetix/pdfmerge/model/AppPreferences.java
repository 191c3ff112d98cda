/*
 * Provides one access point for two stores. Output-file rows are forwarded to the OutputFilesDb
 * singleton, and app settings are kept in the default SharedPreferences under fixed string keys.
 * Each getter reads the preferences anew and falls back to its own default when the key is
 * missing. Each setter writes one key. Setters that use commit write to disk before returning;
 * those that use apply return at once and write in the background. Both update the in-memory
 * preferences immediately, so a read in the same process sees the new value.
 */
package com.cyvetix.pdfmerge.model;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;

public class AppPreferences {
    private Context context;
    private OutputFilesDb db;

    public AppPreferences(Context context) {
        this.context = context;
        // The database helper is a process-wide singleton, so every AppPreferences instance shares
        // it and its synchronized methods.
        db = OutputFilesDb.getInstance(context);
    }

    public ArrayList<OutputFile> getOutputFiles() {
        // Builds a fresh list from the table on each call; AppState keeps the first result instead
        // of calling again.
        return db.getAllFiles();
    }

    public void saveOutputFiles(ArrayList<OutputFile> outputFiles) {
        // Clears the table and rewrites each given file as a new row. A null or empty list leaves
        // the table as it is, so this cannot be used to empty it.
        db.replaceAll(outputFiles);
    }

    public void deleteOutputFileByName(OutputFile file) {
        // Removes every row whose file name equals this file's name, so two stored files with the
        // same name are both removed.
        db.deleteByName(file);
    }

    public void updateOutputFileByName(OutputFile file, String name) {
        // name is the stored name used to find the rows. Those rows then receive all persisted
        // fields of file, including its own name, so a rename is saved by passing the old name
        // here.
        db.updateByName(file, name);
    }

    public void deleteOutputFileByTaskId(OutputFile file) {
        // Removes every row with this file's task id. Rows added from disk all store an empty task
        // id, so they match one another.
        db.deleteByTaskId(file);
    }

    public void insertOutputFile(OutputFile file) {
        // Adds a row without checking for an existing one with the same name or task id.
        db.insertFile(file);
    }

    public void updateOutputFile(OutputFile file) {
        // Overwrites the rows found by the file's own task id; if no row has that id, nothing is
        // written.
        db.updateByTaskId(file);
    }

    public void saveDownloadedFile(File file) {
        // Records a file that is already on disk as a row with fixed values;
        // OutputFilesDb.insertFromFile sets them.
        db.insertFromFile(file);
    }

    public String getFToken() {
        // Returns null, not an empty string, when no token has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("f_token", null);
    }

    public void setFToken(String fToken) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("f_token", fToken).apply();
    }

    public String getStoreCurrency() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("store_currency", "");
    }

    public void setStoreCurrency(String storeCurrency) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("store_currency", storeCurrency).apply();
    }

    public boolean isPlayServicesAvailable() {
        // Defaults to false, like every boolean getter here except isShowFastConversionsEnabled,
        // isShowRateAppDialog, isGetFilesFromDirectory and isGetConfigurationForMl, which default
        // to true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("play_services_available", false);
    }

    public void setPlayServicesAvailable(boolean playServicesAvailable) {
        // commit writes synchronously, so the flag is on disk before this returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("play_services_available", playServicesAvailable).commit();
    }

    public boolean isInstanceIdStored() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("instance_id_stored", false);
    }

    public void setInstanceIdStored(boolean instanceIdStored) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("instance_id_stored", instanceIdStored).apply();
    }

    public int getCounterRateUsDialog() {
        // Starts at 7 when nothing is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("counter_rate_us_dialog", 7);
    }

    public void setCounterRateUsDialog(int counter) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("counter_rate_us_dialog", counter).apply();
    }

    public void setFileInProcess(boolean fileInProcess) {
        // The key is spelled file_in_proccess, and any reader of this flag must use that exact
        // spelling.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("file_in_proccess", fileInProcess).commit();
    }

    public void setStoreExtensionVersionMl(String storeExtensionVersionMl) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("store_extension_version_ml", storeExtensionVersionMl).apply();
    }

    public void setFileCanceled(boolean fileCanceled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("file_canceled", fileCanceled).commit();
    }

    public boolean isShowFastConversionsEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_fast_conversions_enabled", true);
    }

    public void setShowFastConversionsEnabled(boolean showFastConversionsEnabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_fast_conversions_enabled", showFastConversionsEnabled).commit();
    }

    public boolean isUserSubscribed() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("user_subscribed", false);
    }

    public void setSubscribedFlag(boolean userSubscribed) {
        // Writes the same user_subscribed key as setUserSubscribed, also with commit, so the two
        // methods have the same effect.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("user_subscribed", userSubscribed).commit();
    }

    public void setUserSubscribed(boolean userSubscribed) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("user_subscribed", userSubscribed).commit();
    }

    public boolean isShowRateAppDialog() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_rate_app_dialog", true);
    }

    public void setShowRateAppDialog(boolean showRateAppDialog) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_rate_app_dialog", showRateAppDialog).commit();
    }

    public boolean isNetworkNotificationShown() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("network_notification_shown", false);
    }

    public void setNetworkNotificationShown(boolean networkNotificationShown) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("network_notification_shown", networkNotificationShown).commit();
    }

    public String getInstanceId() {
        // The fallback from FileUtils.randomId() is computed on every call and never saved. Until
        // setInstanceId stores a value, separate calls need not return the same id.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("instance_id", FileUtils.randomId());
    }

    public void setInstanceId(String instanceId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("instance_id", instanceId).apply();
    }

    public int getReviewStars() {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("review_stars", 0);
    }

    public void setReviewStars(int reviewStars) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("review_stars", reviewStars).apply();
    }

    public String getReviewDescription() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("review_description", "");
    }

    public void setReviewDescription(String reviewDescription) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("review_description", reviewDescription).apply();
    }

    public String getStoreExtensionVersionMl() {
        // Falls back to the string "10", the same default as getStoreLifetimeVersionMl.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("store_extension_version_ml", "10");
    }

    public String getStoreUserDeviceModel() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("store_user_device_model", "");
    }

    public void setStoreUserDeviceModel(String storeUserDeviceModel) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("store_user_device_model", storeUserDeviceModel).apply();
    }

    public String getStoreOfferTypeMl() {
        // Falls back to the string "1" when no offer type is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("store_offer_type_ml", "1");
    }

    public void setStoreOfferTypeMl(String storeOfferTypeMl) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("store_offer_type_ml", storeOfferTypeMl).apply();
    }

    public String getStoreLifetimeVersionMl() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("store_lifetime_version_ml", "10");
    }

    public void setStoreLifetimeVersionMl(String storeLifetimeVersionMl) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("store_lifetime_version_ml", storeLifetimeVersionMl).apply();
    }

    public boolean isShowTips() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_tips", false);
    }

    public void setShowTips(boolean showTips) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_tips", showTips).apply();
    }

    public boolean isGetFilesFromDirectory() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("get_files_from_directory", true);
    }

    public void setGetFilesFromDirectory(boolean getFilesFromDirectory) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("get_files_from_directory", getFilesFromDirectory).commit();
    }

    public boolean isConfigurationSuccessful() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_configuration_successful", false);
    }

    public void setConfigurationSuccessful(boolean configurationSuccessful) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("is_configuration_successful", configurationSuccessful).apply();
    }

    public boolean isGetConfigurationForMl() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("get_configuration_for_ml", true);
    }

    public void setGetConfigurationForMl(boolean getConfigurationForMl) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("get_configuration_for_ml", getConfigurationForMl).apply();
    }

    public String getStoreOsVersion() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("store_os_version", "");
    }

    public void setStoreOsVersion(String storeOsVersion) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("store_os_version", storeOsVersion).apply();
    }

    public String getStoreIpAddressMl() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("store_ip_address_ml", "203.0.113.1");
    }

    public void setStoreIpAddressMl(String storeIpAddressMl) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("store_ip_address_ml", storeIpAddressMl).apply();
    }
}
