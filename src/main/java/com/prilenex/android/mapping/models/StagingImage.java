/*
 * Holds an image parsed from a map file with the path it was referenced by, and later turns that
 * path into a file URI inside the map resource's working directory and hands it to the image for
 * its node.
 */
package com.prilenex.android.mapping.models;

import android.net.Uri;

import java.util.Map;

public class StagingImage {
	
	private String mRelativePath;
	private final ImageModel mImage;
	
	public StagingImage(ImageModel image) {
		mImage = image;
	}
	
	public ImageModel getImage() {
		return mImage;
	}

	public void setRelativePath(final String path) {
		mRelativePath = path;
	}
	
	public String getRelativePath() {
		return mRelativePath;
	}
	
	/**
	 * Does nothing unless the resource has a zip table of contents and an image is present. The
	 * stored path must appear as a value in that table; the matching key is then used to build the
	 * URI.
	 */
	public void resolvePath(final ResourceModel mapResource, final NodeModel parentNode) {
		if (mapResource.getZipToc() != null && mImage != null) {
			final Map<String, String> toc = mapResource.getZipToc();
            if (toc.containsValue(getRelativePath())) {
                final String value = mapResource.reverseTocLookup(getRelativePath());
                if (value != null) {
                	final String dataPath = "file://"+mapResource.getWorkingDir()+value;
                	final Uri data = Uri.parse(dataPath);
                	mImage.setDataUri(data, parentNode);
                }
            }
		}
	}

}
