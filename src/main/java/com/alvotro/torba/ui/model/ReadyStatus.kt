/*
 * States that topic and section models post through readyStatus LiveData.
 */
package com.alvotro.torba.ui.model

enum class ReadyStatus {
    NotReady, Ready, Error, Loading
}
