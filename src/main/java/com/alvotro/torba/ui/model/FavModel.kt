/*
 * Keeps bookmarked topics with each page sorted by the raw bookmark value read as an Int, largest
 * first, and removes a topic from every page that contains it.
 */
package com.alvotro.torba.ui.model

import com.alvotro.torba.entity.TopicInfo

open class FavModel : TopicModel() {
    override fun setTopicsForPage(topicList: List<TopicInfo>, page: Int) {
        val sortedTopicList = topicList.sortedByDescending { it.bookmarkDateRaw.toInt() }
        super.setTopicsForPage(sortedTopicList, page)
    }

    open fun removeTopic(selectedTopic: TopicInfo) {
        for ((page, pageList) in topics) {
            if (!pageList.contains(selectedTopic)) continue

            val newList = pageList.toMutableList()
            newList.remove(selectedTopic)
            // Signals observers once for each page that held the topic.
            modelUpdated.postValue(null)
            topics[page] = newList
        }
    }
}
