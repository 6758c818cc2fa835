/*
 * One named feed section with a path and a hidden flag, mapped by Gson from the keys "Name",
 * "Path" and "IsHidden" and listed in FeedConfig.
 */
package com.alvotro.torba.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class Section implements Serializable {
    @SerializedName("Name")
    @Expose
    private String name;
    @SerializedName("Path")
    @Expose
    private String path;
    /**
     * This is a Boolean rather than a boolean, so it can hold null; equals and hashCode handle
     * null through Objects.
     */
    @SerializedName("IsHidden")
    @Expose
    private Boolean isHidden;

    /**
     * Sections created with this constructor are not hidden, because the flag is set explicitly to
     * false.
     */
    public Section(String name, String path) {
        this(name, path, false);
    }

    public Section(String name, String path, Boolean isHidden) {
        this.name = name;
        this.path = path;
        this.isHidden = isHidden;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public Boolean getHidden() {
        return isHidden;
    }

    public void setHidden(Boolean hidden) {
        isHidden = hidden;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Section section = (Section) o;
        // Equality uses all three fields, so two sections with the same name and path but
        // different hidden flags are unequal.
        return Objects.equals(name, section.name)
                && Objects.equals(path, section.path)
                && Objects.equals(isHidden, section.isHidden);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, path, isHidden);
    }
}
