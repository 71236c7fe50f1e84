package com.prilenex.android.ui.event;

// user accepted the terms
public class OnConnectTermsAcceptedEvent {
}
