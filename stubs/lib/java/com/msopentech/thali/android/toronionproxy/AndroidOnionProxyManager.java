package com.msopentech.thali.android.toronionproxy;

import android.content.Context;

import com.msopentech.thali.toronionproxy.OnionProxyManager;

/**
 * Stand-in for the Tor onion proxy library's Android manager (network/tor/TorService creates it).
 * No Tor files are installed, so the context and the working directory name are not needed; all
 * work is done by the local SOCKS relay of OnionProxyManager.
 */
public class AndroidOnionProxyManager extends OnionProxyManager {

    public AndroidOnionProxyManager(Context context, String workingSubDirectoryName) {
        super();
    }
}
