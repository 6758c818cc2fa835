package com.alvotro.torba.helper

import android.content.Intent
import android.util.SparseArray
import android.view.MenuItem
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlin.jvm.internal.Ref

/**
 * Gives each tab of the bottom bar its own NavHostFragment (one per graph, all in containerId):
 * the selected tab's host is attached and the others detached. Every graph's id must equal its
 * menu item id. The first tab is the fixed start: other tabs are opened in a back stack entry
 * above it, so Back returns to it. Reselecting a tab pops it to its start destination.
 * The returned LiveData holds the NavController of the selected tab.
 */
fun BottomNavigationView.setupWithNavController(
        navGraphIds: List<Int>,
        fragmentManager: FragmentManager,
        containerId: Int,
        intent: Intent,
        listener: BottomNavigationView.OnNavigationItemSelectedListener
): LiveData<NavController> {
    val graphIdToTagMap = SparseArray<String>()
    val selectedNavController = MutableLiveData<NavController>()
    var firstFragmentGraphId = 0

    navGraphIds.forEachIndexed { index, navGraphId ->
        val fragmentTag = getFragmentTag(index)
        val navHostFragment = obtainNavHostFragment(fragmentManager, fragmentTag, navGraphId, containerId)
        val graphId = navHostFragment.navController.graph.id
        if (index == 0) {
            firstFragmentGraphId = graphId
        }
        graphIdToTagMap.put(graphId, fragmentTag)

        if (selectedItemId == graphId) {
            selectedNavController.value = navHostFragment.navController
            attachNavHostFragment(fragmentManager, navHostFragment, index == 0)
        } else {
            detachNavHostFragment(fragmentManager, navHostFragment)
        }
    }

    val selectedItemTag = Ref.ObjectRef<String>()
    selectedItemTag.element = graphIdToTagMap.get(selectedItemId)
    val firstFragmentTag = graphIdToTagMap.get(firstFragmentGraphId)
    val isOnFirstFragment = Ref.BooleanRef()
    isOnFirstFragment.element = selectedItemTag.element == firstFragmentTag

    setOnNavigationItemSelectedListener(NavigationItemListener(listener, fragmentManager, graphIdToTagMap,
            selectedItemTag, firstFragmentTag, isOnFirstFragment, selectedNavController))
    setupItemReselected(graphIdToTagMap, fragmentManager)
    setupDeepLinks(navGraphIds, fragmentManager, containerId, intent)

    // Back out of the entry above the start tab selects the start tab again.
    fragmentManager.addOnBackStackChangedListener {
        if (!isOnFirstFragment.element && !fragmentManager.isOnBackStack(firstFragmentTag)) {
            selectedItemId = firstFragmentGraphId
        }
        // A controller left without a destination by the pop starts its graph again.
        selectedNavController.value?.let { controller ->
            if (controller.currentDestination == null) {
                controller.navigate(controller.graph.id)
            }
        }
    }
    return selectedNavController
}

/**
 * The bottom bar's selection handler (called through NavigationItemListener). The caller's
 * listener is told of each selection, then the newly selected tab's host is shown and the
 * others detached. graphIdToTagMap maps graph ids to host tags, selectedItemTag holds the
 * selected tag, firstFragmentTag is the start tab's tag, isOnFirstFragment tells whether the
 * start tab is selected and selectedNavController gets the selected NavController.
 */
fun handleNavigationItemSelected(listener: BottomNavigationView.OnNavigationItemSelectedListener,
                                 manager: FragmentManager,
                                 graphIdToTagMap: SparseArray<String>,
                                 selectedItemTag: Ref.ObjectRef<String>,
                                 firstFragmentTag: String,
                                 isOnFirstFragment: Ref.BooleanRef,
                                 selectedNavController: MutableLiveData<NavController>,
                                 item: MenuItem): Boolean {
    // Nothing may change once the state has been saved.
    if (manager.isStateSaved) {
        return false
    }
    listener.onNavigationItemSelected(item)

    val newlySelectedItemTag = graphIdToTagMap.get(item.itemId)
    if (selectedItemTag.element == newlySelectedItemTag) {
        return false
    }

    // Leave only the start tab, then put the new tab in one entry above it.
    manager.popBackStack(firstFragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    val selectedFragment = manager.findFragmentByTag(newlySelectedItemTag) as NavHostFragment
    if (firstFragmentTag != newlySelectedItemTag) {
        val transaction = manager.beginTransaction()
                .attach(selectedFragment)
                .setPrimaryNavigationFragment(selectedFragment)
        for (i in 0 until graphIdToTagMap.size()) {
            val tag = graphIdToTagMap.valueAt(i)
            if (tag != newlySelectedItemTag) {
                transaction.detach(manager.findFragmentByTag(tag)!!)
            }
        }
        transaction.addToBackStack(firstFragmentTag)
                .setReorderingAllowed(true)
                .commit()
    }

    selectedItemTag.element = newlySelectedItemTag
    isOnFirstFragment.element = newlySelectedItemTag == firstFragmentTag
    selectedNavController.value = selectedFragment.navController
    return true
}

private fun BottomNavigationView.setupItemReselected(graphIdToTagMap: SparseArray<String>,
                                                     fragmentManager: FragmentManager) {
    setOnNavigationItemReselectedListener { item ->
        val selectedFragment = fragmentManager.findFragmentByTag(graphIdToTagMap.get(item.itemId)) as NavHostFragment
        val navController = selectedFragment.navController
        navController.popBackStack(navController.graph.startDestination, false)
    }
}

private fun BottomNavigationView.setupDeepLinks(navGraphIds: List<Int>,
                                                fragmentManager: FragmentManager,
                                                containerId: Int,
                                                intent: Intent) {
    navGraphIds.forEachIndexed { index, navGraphId ->
        val navHostFragment = obtainNavHostFragment(fragmentManager, getFragmentTag(index), navGraphId, containerId)
        // The tab whose graph takes the link is selected.
        if (navHostFragment.navController.handleDeepLink(intent)
                && selectedItemId != navHostFragment.navController.graph.id) {
            selectedItemId = navHostFragment.navController.graph.id
        }
    }
}

private fun detachNavHostFragment(fragmentManager: FragmentManager, navHostFragment: NavHostFragment) {
    fragmentManager.beginTransaction()
            .detach(navHostFragment)
            .commitNow()
}

private fun attachNavHostFragment(fragmentManager: FragmentManager,
                                  navHostFragment: NavHostFragment,
                                  isPrimaryNavFragment: Boolean) {
    val transaction = fragmentManager.beginTransaction().attach(navHostFragment)
    if (isPrimaryNavFragment) {
        transaction.setPrimaryNavigationFragment(navHostFragment)
    }
    transaction.commitNow()
}

/**
 * Finds the host left by an earlier setup (after recreation) or adds a new one.
 */
private fun obtainNavHostFragment(fragmentManager: FragmentManager,
                                  fragmentTag: String,
                                  navGraphId: Int,
                                  containerId: Int): NavHostFragment {
    val existingFragment = fragmentManager.findFragmentByTag(fragmentTag) as NavHostFragment?
    existingFragment?.let { return it }

    val navHostFragment = NavHostFragment.create(navGraphId)
    fragmentManager.beginTransaction()
            .add(containerId, navHostFragment, fragmentTag)
            .commitNow()
    return navHostFragment
}

private fun FragmentManager.isOnBackStack(backStackName: String): Boolean {
    for (index in 0 until backStackEntryCount) {
        if (getBackStackEntryAt(index).name == backStackName) {
            return true
        }
    }
    return false
}

private fun getFragmentTag(index: Int) = "bottomNavigation#$index"
