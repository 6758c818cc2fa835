/*
 * Callback that performs an operation on one TopicInfo passed in.
 */
package com.alvotro.torba.ui.fragment.misc;

import com.alvotro.torba.entity.TopicInfo;

public interface TopicAction {
    void processTopic(TopicInfo topic);
}
