package com.prilenex.android.module.config;

import com.prilenex.android.service.api.ApiLocation;

public class MacHostApiLocation implements ApiLocation {

    /**
     * This uses a fixed address on port 8080, with the same "/wildcat" path as
     * LocalHostApiLocation.
     */
    @Override
    public String getUrl() {
        return "http://203.0.113.30:8080/wildcat";
    }

}
