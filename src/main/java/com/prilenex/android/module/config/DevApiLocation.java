package com.prilenex.android.module.config;

/**
 * The developer's server: LocalHostApiLocation's URL, or the system property connect.url when set.
 */
public class DevApiLocation extends LocalHostApiLocation {
}
