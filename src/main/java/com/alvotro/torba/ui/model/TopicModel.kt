/*
 * Holds paged topic lists keyed by page number in insertion order, along with paging info and the
 * selected topic. Each page write replaces that page's list and posts Ready. Reset empties
 * everything, sets pageInfo to null rather than a fresh PageInfo, and posts NotReady.
 */
package com.alvotro.torba.ui.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.alvotro.torba.entity.PageInfo
import com.alvotro.torba.entity.TopicInfo

const val PAGE_NUM_FIRST: Int = 1

open class TopicModel(
    var topics: LinkedHashMap<Int, List<TopicInfo>> = LinkedHashMap(),
    var pageInfo: PageInfo? = PageInfo(),
    var currentTopicInfo: TopicInfo? = null,
    var isLoadingMore: Boolean = false
) : ViewModel() {
    var cached = false
    /**
     * Void payload: observers get null, used only as a signal that the topics changed.
     */
    var modelUpdated: MutableLiveData<Void> = MutableLiveData()
    var readyStatus: MutableLiveData<ReadyStatus> = MutableLiveData()

    init {
        readyStatus.postValue(ReadyStatus.NotReady)
    }

    open fun startLoading() {
        readyStatus.postValue(ReadyStatus.Loading)
    }

    open fun setTopicsForPage(topicList: List<TopicInfo>, page: Int = PAGE_NUM_FIRST) {
        topics[page] = topicList
        readyStatus.postValue(ReadyStatus.Ready)
    }

    open fun reset() {
        topics.clear()
        pageInfo = null
        isLoadingMore = false
        currentTopicInfo = null
        cached = false
        readyStatus.postValue(ReadyStatus.NotReady)
    }

    /**
     * Clears detailedInfo on the first topic whose relativeUrl matches, scanning pages in
     * insertion order, and then stops; later duplicates are left alone.
     */
    open fun clearDetails(topicUrl: String) {
        for (page in topics.keys) {
            val topicList = topics[page]
            if (topicList == null) continue
            var index = 0
            for (item in topicList) {
                if (item.relativeUrl == topicUrl) {
                    topics[page]?.get(index)?.detailedInfo = null
                    modelUpdated.postValue(null)
                    return
                }
                index++
            }
        }
    }
}
