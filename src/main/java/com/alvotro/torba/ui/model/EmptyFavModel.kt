package com.alvotro.torba.ui.model

import com.alvotro.torba.entity.TopicInfo

/**
 * A FavModel that stores no pages and removes nothing, so topics keeps whatever it already held.
 */
class EmptyFavModel : FavModel() {
    override fun setTopicsForPage(topicList: List<TopicInfo>, page: Int) {
        //don't do anything
    }

    override fun removeTopic(selectedTopic: TopicInfo) {
        // also do nothing
    }
}
