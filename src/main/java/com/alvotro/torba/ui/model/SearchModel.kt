/*
 * Topic model plus the search query and saved sort and order, blanked on reset.
 */
package com.alvotro.torba.ui.model

class SearchModel : TopicModel() {
    var searchQuery = ""
    var sortSavedPref = ""
    var orderSavedPref = ""

    override fun reset() {
        searchQuery = ""
        sortSavedPref = ""
        orderSavedPref = ""
        super.reset()
    }
}
