package com.prilenex.android.module.config;

/**
 * The first QE server. The code names no URL for it, so it uses LocalHostApiLocation's (this
 * machine), or the system property connect.url when set.
 */
public class QeAApiLocation extends LocalHostApiLocation {
}
