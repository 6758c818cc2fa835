/*
 * Holds per-tab scroll, offset and shadow state for the main screen and works out the preferences
 * tab badge. Each of the three event methods sets one flag and then recounts, so the badge is 0, 1
 * or 2: for example, an update plus an unseen premium version gives 2, and marking premium as seen
 * drops it to 1.
 */
package com.alvotro.torba.ui.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.util.HashMap

class MainModel : ViewModel() {
    @JvmField
    var tabScrollMap = HashMap<Int, Boolean>()
    @JvmField
    val tabOffsetMap = HashMap<Int, Int>()
    @JvmField
    var tabShadowMap = HashMap<Int, Boolean>()
    @JvmField
    var currentTabId = 0
    @JvmField
    var currentOffsetY = 0

    @JvmField
    var badgePrefTabCount = MutableLiveData(0)
    private var isPremiumAvailableAndNotSeen = false
    private var isUpdateAvailable = false

    fun onUpdateAvailable() {
        isUpdateAvailable = true
        updatePrefTabBadgeNumber()
    }

    fun onPremiumVerAvailable() {
        isPremiumAvailableAndNotSeen = true
        updatePrefTabBadgeNumber()
    }

    fun onPremiumWasMarkedAsSeen() {
        isPremiumAvailableAndNotSeen = false
        updatePrefTabBadgeNumber()
    }

    //TODO: perhaps move this business logic into another layer
    private fun updatePrefTabBadgeNumber() {
        var badgeCount = 0
        if (isPremiumAvailableAndNotSeen) badgeCount++
        if (isUpdateAvailable) badgeCount++
        badgePrefTabCount.postValue(badgeCount)
    }
}
