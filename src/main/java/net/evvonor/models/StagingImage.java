package net.evvonor.models;

import android.net.Uri;

import java.util.Map;

/**
 * <p>A StagingImage is a unified, unambiguous representation of
 * an image. The StagingImage is linked to an ImageModel
 * which can be incomplete. It holds more information about data
 * sources than ImageModel.</p>
 * 
 */
public class StagingImage {
	
	/**
	 * ImageModel populated while parsing
	 */
	private final ImageModel mImage;
	
	/**
	 * Path to the ImageModel under the MapResource. Resolves the
	 * actual file from a MapResource TOC.
	 */
	private String mRelativePath;
	
	public StagingImage(ImageModel image) {
		mImage = image;
	}
	
	public ImageModel getImage() {
		return mImage;
	}
	
	public void setRelativePath(String relativePath) {
		mRelativePath = relativePath;
	}
	
	public String getRelativePath() {
		return mRelativePath;
	}
	
	public void resolvePath(ResourceModel mapResource, NodeModel parentNode) {
		if (mapResource.getZipToc() != null
			&& mImage != null) {
			Map<String, String> toc = mapResource.getZipToc();
			if (toc.containsValue(getRelativePath())) {
				String fileName = mapResource.reverseTocLookup(getRelativePath());
				if (fileName != null) {
					String fullPath = "file://" + mapResource.getWorkingDir() + fileName;
					Uri uri = Uri.parse(fullPath);
					mImage.setDataUri(uri, parentNode);
				}
			}
		}
	}
}
