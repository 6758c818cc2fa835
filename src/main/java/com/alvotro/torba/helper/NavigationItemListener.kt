/*
 * Lets a bottom navigation view pass item selections to a shared handler function along with its
 * state. The Ref holders are mutable boxes, so whatever the handler writes to the selected tag or
 * first-fragment flag stays visible to their creator and to later selections.
 */
package com.alvotro.torba.helper

import android.util.SparseArray
import android.view.MenuItem
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlin.jvm.internal.Ref

// Forwards bottom navigation selections to the handler in NavigationExtensions together with the captured state.
class NavigationItemListener(val listener: BottomNavigationView.OnNavigationItemSelectedListener,
                             val manager: FragmentManager,
                             val graphIdToTagMap: SparseArray<String>,
                             val selectedItemTag: Ref.ObjectRef<String>,
                             val firstFragmentTag: String,
                             val isOnFirstFragment: Ref.BooleanRef,
                             val selectedNavController: MutableLiveData<NavController>) :
        BottomNavigationView.OnNavigationItemSelectedListener {
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // The handler's result becomes the selection result, which tells the view whether to show
        // the item as selected.
        return handleNavigationItemSelected(listener, manager, graphIdToTagMap, selectedItemTag, firstFragmentTag, isOnFirstFragment, selectedNavController, item)
    }

}
