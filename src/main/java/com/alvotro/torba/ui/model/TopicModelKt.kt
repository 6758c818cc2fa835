package com.alvotro.torba.ui.model

/**
 * Number of the first page, and the default page for setTopicsForPage.
 */
const val PAGE_NUM_FIRST: Int = 1
