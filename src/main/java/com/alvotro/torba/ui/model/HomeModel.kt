/*
 * Tracks the home screen's section list and keeps one topic model per section, created the first
 * time it is requested. Setting sections posts true to readyStatus; reset clears the list, resets
 * and drops every topic model, and posts -1 and false.
 */
package com.alvotro.torba.ui.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.alvotro.torba.entity.Section
import com.alvotro.torba.helper.SingleLiveEvent

class HomeModel(
    private val modelBySection: LinkedHashMap<Section, TopicModel> = LinkedHashMap(),
    var readyStatus: MutableLiveData<Boolean> = MutableLiveData()
) : ViewModel() {

    var activePage = SingleLiveEvent<Int>()
    var sections: ArrayList<Section> = ArrayList()
        set(value) {
            field = value
            readyStatus.postValue(true)
        }

    init {
        activePage.value = -1
        readyStatus.value = false
    }

    fun getModel(section: Section): TopicModel {
        // Keyed by Section equality, so an equal Section reuses the same model.
        if (!modelBySection.containsKey(section))
            modelBySection[section] = TopicModel()

        return modelBySection[section]!!
    }

    fun reset() {
        sections.clear()
        for (model in modelBySection.values)
            model.reset()
        modelBySection.clear()
        activePage.postValue(-1)
        readyStatus.postValue(false)
    }
}
