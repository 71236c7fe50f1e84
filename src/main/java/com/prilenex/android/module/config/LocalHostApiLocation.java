package com.prilenex.android.module.config;

import com.prilenex.android.service.api.ApiLocation;

public class LocalHostApiLocation implements ApiLocation {

    /**
     * "localhost" resolves to the device running the app, not to another machine.
     */
    @Override
    public String getUrl() {
        return "http://localhost:8080/wildcat";
    }

}
