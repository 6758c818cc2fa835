/*
 * Immutable holder tying a title string and an icon resource id to a TopicAction; all three are
 * set once in the constructor and only read back through getters.
 */
package com.alvotro.torba.ui.fragment.misc;

public class PopupMenuAction {

    private final TopicAction action;
    private final String title;
    private final int iconRes;

    public PopupMenuAction(String title, int iconRes, TopicAction action) {
        this.title = title;
        this.action = action;
        this.iconRes = iconRes;
    }

    public TopicAction getAction() {
        return action;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }
}
