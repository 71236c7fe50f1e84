/*
 * Collects pictures as tray items in one static list shared by every instance and by the
 * serializable results callback. Each picture path gets a random cameradevil identity uri, and its
 * file uri serves as both url and data.
 */
package com.prilenex.android.mapping.tray.impl;

import android.net.Uri;

import com.prilenex.android.mapping.tray.CameraDevil;
import com.prilenex.android.mapping.tray.TrayThing;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CameraDevilImpl implements CameraDevil {

    private static final String scheme = "cameradevil";
    /**
     * getItems returns this list itself, so callers see later additions and clears.
     */
    private static final List<TrayThing> items = new ArrayList<TrayThing>();

    @Override
    public void onPictureTaken(String url) {
        UUID id = UUID.randomUUID();
        Uri identityUri = Uri.parse(String.format("%s://%s", scheme, id.toString()));
        Uri uri = Uri.fromFile(new File(url));
        TrayThing addedThing = new TrayThingImpl(identityUri, uri, uri, scheme);
        items.add(addedThing);
    }

    @Override
    public List<TrayThing> getItems() {
        return items;
    }

    @Override
    public void clearItems() {
        items.clear();
    }

    @Override
    public GetResultsCallback getResultsCallback() {
        return new GetResultsSerializableCallback();
    }


    /**
     * Holds no fields of its own; it reads and clears the same static list as the outer class.
     */
    private static class GetResultsSerializableCallback implements CameraDevil.GetResultsCallback {
        private static final long serialVersionUID = -4694903149317371862L;

        @Override
        public List<TrayThing> getResults() {
            return items;
        }

        @Override
        public void clearResults() {
            items.clear();
        }
    }

}
