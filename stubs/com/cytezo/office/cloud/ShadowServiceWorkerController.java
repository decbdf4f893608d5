/*
 * Stand-in for the system WebView's service-worker controller, which Robolectric does not shadow
 * (the real getInstance throws there). getInstance returns one controller whose settings keep what
 * is set; it is dropped between tests. Registered in robolectric.properties.
 */
package com.cytezo.office.cloud;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static ServiceWorkerController instance;

    @Implementation
    protected static synchronized ServiceWorkerController getInstance() {
        if (instance == null) instance = new Controller();
        return instance;
    }

    @Resetter
    public static synchronized void reset() {
        instance = null;
    }

    private static final class Controller extends ServiceWorkerController {
        private final ServiceWorkerWebSettings settings = new Settings();

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return settings;
        }

        /**
         * The client is discarded, whereas the real controller keeps it and passes service
         * workers' requests to its shouldInterceptRequest.
         */
        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
    }

    private static final class Settings extends ServiceWorkerWebSettings {
        private int cacheMode = WebSettings.LOAD_DEFAULT;
        private boolean allowContentAccess = true;
        private boolean allowFileAccess = true;
        private boolean blockNetworkLoads;

        @Override
        public void setCacheMode(int mode) {
            cacheMode = mode;
        }

        @Override
        public int getCacheMode() {
            return cacheMode;
        }

        @Override
        public void setAllowContentAccess(boolean allow) {
            allowContentAccess = allow;
        }

        @Override
        public boolean getAllowContentAccess() {
            return allowContentAccess;
        }

        @Override
        public void setAllowFileAccess(boolean allow) {
            allowFileAccess = allow;
        }

        @Override
        public boolean getAllowFileAccess() {
            return allowFileAccess;
        }

        @Override
        public void setBlockNetworkLoads(boolean block) {
            blockNetworkLoads = block;
        }

        @Override
        public boolean getBlockNetworkLoads() {
            return blockNetworkLoads;
        }
    }
}
