/*
 * Gson-mapped feed configuration holding a version number and a list of sections, read from the
 * JSON keys "Version" and "Sections" and exposed through getters only.
 */
package com.alvotro.torba.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FeedConfig {

    @SerializedName("Version")
    @Expose
    private Integer version;
    @SerializedName("Sections")
    @Expose
    private List<Section> sections;

    public FeedConfig(int version, List<Section> sections) {
        this.version = version;
        this.sections = sections;
    }

    public Integer getVersion() {
        return version;
    }

    public List<Section> getSections() {
        return sections;
    }
}
