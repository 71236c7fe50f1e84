package com.prilenex.android.service.connect.impl;

/**
 * Empty marker class with no fields or methods of its own.
 */
public class RequestConnectLogoutEvent {

}
