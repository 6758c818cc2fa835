/*
 * Carries the sections loaded for the feed configuration, along with any exception from loading
 * them.
 */
package com.alvotro.torba.tasks.result;

import com.alvotro.torba.entity.Section;

import java.util.ArrayList;

public class FeedConfigResult extends TaskResult {
    private ArrayList<Section> sections;

    public ArrayList<Section> getSections() {
        return sections;
    }

    /**
     * Both values are stored as given, so an error result may still carry sections.
     */
    public FeedConfigResult(Exception ex, ArrayList<Section> sections) {
        super(ex);
        this.sections = sections;
    }
}
