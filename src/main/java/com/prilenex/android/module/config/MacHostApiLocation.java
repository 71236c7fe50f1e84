package com.prilenex.android.module.config;

import com.prilenex.android.service.api.ApiLocation;

public class MacHostApiLocation implements ApiLocation {

    /**
     * This uses a fixed address on port 8080, with the same "/wildcat" path as
     * LocalHostApiLocation. The system property connect.url (URL_PROPERTY), when set, replaces
     * this URL.
     */
    @Override
    public String getUrl() {
        return System.getProperty(URL_PROPERTY, "http://203.0.113.30:8080/wildcat");
    }

}
