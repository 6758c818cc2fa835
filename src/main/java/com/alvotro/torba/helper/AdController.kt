/*
 * Turns native and banner ads on or off from the cached or default server settings, picking the ad
 * entry for this build's variant.
 */
package com.alvotro.torba.helper

import com.alvotro.torba.App
import com.alvotro.torba.tasks.GetServerSettingsTask

class AdController {
    private var isStore: Boolean = CommonHelper.isStoreVersion(App.get())

    fun isNativeOn(): Boolean {
        // Missing settings, ads list or matching variant yields false.
        return GetServerSettingsTask.getSettingsInCacheOrDefault()?.ads?.firstOrNull {
            it.adVariant == if (isStore) "ad_variant_market" else "ad_variant_apk"
        }?.isNativeOn() ?: return false
    }

    fun isBannerOn(): Boolean {
        return GetServerSettingsTask.getSettingsInCacheOrDefault()?.ads?.firstOrNull {
            it.adVariant == if (isStore) "ad_variant_market" else "ad_variant_apk"
        }?.isBannerOn() ?: return false
    }

}
