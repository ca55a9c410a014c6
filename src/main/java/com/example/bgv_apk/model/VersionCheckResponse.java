/*
 * Holds the app-version check answer as Gson fills it, mapping each snake_case JSON key onto a
 * field through @SerializedName; a key the body lacks leaves false or null, and the getters only
 * read.
 */
package com.example.bgv_apk.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson body shape of api.php?action=check_app_version.
 */
public class VersionCheckResponse {
    @SerializedName("has_update")
    private boolean hasUpdate;

    @SerializedName("new_version")
    private String newVersion;

    @SerializedName("release_notes")
    private String releaseNotes;

    @SerializedName("download_url")
    private String downloadUrl;

    public boolean isHasUpdate() { return hasUpdate; }
    public String getNewVersion() { return newVersion; }
    public String getReleaseNotes() { return releaseNotes; }
    public String getDownloadUrl() { return downloadUrl; }
}
