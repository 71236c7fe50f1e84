package com.prilenex.android.service.connect.impl;

import com.prilenex.android.service.api.ApiLocation;

/**
 * The production location: the URL set in the system property connect.url (URL_PROPERTY), else
 * this fixed base URL.
 */
public class ApiLocationImpl implements ApiLocation {

    @Override
    public String getUrl() {
        return System.getProperty(URL_PROPERTY, "https://api.service.example");
    }

}
