package com.prilenex.android.module.config;

/**
 * The second QE server. The code names no URL for it, so it uses LocalHostApiLocation's (this
 * machine), or the system property connect.url when set.
 */
public class QeBApiLocation extends LocalHostApiLocation {
}
