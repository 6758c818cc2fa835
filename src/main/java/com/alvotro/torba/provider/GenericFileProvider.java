/*
 * Subclasses the AndroidX FileProvider as is, adding no behaviour or state.
 */
package com.alvotro.torba.provider;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
