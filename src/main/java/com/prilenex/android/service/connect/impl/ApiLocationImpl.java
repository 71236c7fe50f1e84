package com.prilenex.android.service.connect.impl;

import com.prilenex.android.service.api.ApiLocation;

/**
 * Every call returns the same fixed base URL.
 */
public class ApiLocationImpl implements ApiLocation {

    @Override
    public String getUrl() {
        return "https://api.service.example";
    }

}
