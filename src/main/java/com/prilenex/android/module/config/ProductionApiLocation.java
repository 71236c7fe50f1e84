package com.prilenex.android.module.config;

import com.prilenex.android.service.connect.impl.ApiLocationImpl;

/**
 * The production server: ApiLocationImpl's URL, or the system property connect.url when set.
 */
public class ProductionApiLocation extends ApiLocationImpl {
}
