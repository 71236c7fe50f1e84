/*
 * Abstract base for tray providers that builds a TrayContentImpl from the given context and holds
 * it privately.
 */
package com.prilenex.android.mapping.tray.impl;

import android.content.Context;

import com.prilenex.android.mapping.tray.TrayContent;
import com.prilenex.android.mapping.tray.TrayProvider;

public abstract class BaseTrayProviderImpl implements TrayProvider {

    private final TrayContent content;

    public BaseTrayProviderImpl(Context context) {
        content = new TrayContentImpl(context);
    }

}
