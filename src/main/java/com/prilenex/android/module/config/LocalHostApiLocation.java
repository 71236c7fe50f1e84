package com.prilenex.android.module.config;

import com.prilenex.android.service.api.ApiLocation;

public class LocalHostApiLocation implements ApiLocation {

    /**
     * "localhost" resolves to the device running the app, not to another machine. The system
     * property connect.url (URL_PROPERTY), when set, replaces this URL.
     */
    @Override
    public String getUrl() {
        return System.getProperty(URL_PROPERTY, "http://localhost:8080/wildcat");
    }

}
