/*
 * Holds the popup menu actions and the topic that a context menu works on; both start empty and
 * can be replaced only through the two setter methods.
 */
package com.alvotro.torba.ui.model

import androidx.lifecycle.ViewModel
import com.alvotro.torba.entity.TopicInfo
import com.alvotro.torba.ui.fragment.misc.PopupMenuAction

class ContextMenuViewModel : ViewModel() {
    var menuActions: List<PopupMenuAction> = emptyList()
        private set
    var topicInfo: TopicInfo = TopicInfo()
        private set

    fun onSetMenuActions(menuActions: List<PopupMenuAction>) {
        this.menuActions = menuActions
    }

    fun onSetTopicInfo(topicInfo: TopicInfo) {
        this.topicInfo = topicInfo
    }
}
