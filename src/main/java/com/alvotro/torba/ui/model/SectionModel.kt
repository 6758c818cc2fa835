/*
 * Keeps an editable list of sections and tells observers what changed. Assigning a whole list
 * posts Ready, while each edit changes the list in place and posts a change type on wasChanged.
 * Removals carry the affected index, and reorders carry both indices.
 */
package com.alvotro.torba.ui.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.orhanobut.logger.Logger
import com.alvotro.torba.entity.Section
import com.alvotro.torba.helper.ChangeType
import com.alvotro.torba.helper.RemoveType
import com.alvotro.torba.helper.ReorderType
import com.alvotro.torba.helper.SingleLiveEvent
import java.util.Collections

class SectionModel(
    var readyStatus: MutableLiveData<ReadyStatus> = MutableLiveData(),
    var wasChanged: MutableLiveData<ChangeType> = SingleLiveEvent(),
    var currentSelectedIndex: Int? = null
) : ViewModel() {

    var sections: ArrayList<Section> = ArrayList()
        set(value) {
            field = value
            readyStatus.postValue(ReadyStatus.Ready)
        }

    fun reset() {
        sections.clear()
        currentSelectedIndex = null
        readyStatus.postValue(ReadyStatus.NotReady)
    }

    fun remove(item: Section) {
        // Looks the item up by Section equality; a missing item is logged and ignored, and no
        // event is posted.
        val index = sections.indexOf(item)
        if (index < 0) {
            Logger.w("SectionModel:remove - wrong index to remove: $index")
            return
        }
        sections.remove(item)
        wasChanged.postValue(RemoveType(index))
    }

    fun reorder(from: Int, to: Int) {
        // Swaps the two positions rather than moving one item; for example, from 0 to 2 on A, B, C
        // gives C, B, A.
        Collections.swap(sections, from, to)
        wasChanged.postValue(ReorderType(from, to))
    }

    fun insert(item: Section) {
        sections.add(item)
        currentSelectedIndex = sections.size - 1
        wasChanged.postValue(ChangeType())
    }

    fun update(index: Int, newSection: Section) {
        sections[index] = newSection
        wasChanged.postValue(ChangeType())
    }
}
