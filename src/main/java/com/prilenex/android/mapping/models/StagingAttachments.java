package com.prilenex.android.mapping.models;

import android.net.Uri;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StagingAttachments  {

	/**
	 * A set, so adding the same attachment twice keeps one entry.
	 */
	private final Set<AttachmentModel> attachments = new HashSet<AttachmentModel>();

	/**
	 * relative path of staging area
	 */
	private String mRelativePath;

	public Set<AttachmentModel> getAttachments() {
		return attachments;
	}
	
	public void setRelativePath(final String tmp) {
		this.mRelativePath = tmp;
	}
	
	public String getRelativePath() {
		return this.mRelativePath;
	}

	/**
	 * Resolve the staged attachments against the table of contents of the given
	 * resource and set their data uris.
	 * 
	 * @param mapResource which holds the table of contents
	 */
	public void resolvePath(ResourceModel mapResource) {

		// getZipToc never returns null and attachments is final, so this check always passes.
		// Calling it also creates the toc and working directory if missing.
		if (mapResource.getZipToc() != null && attachments != null) {
			Map<String, String> toc = mapResource.getZipToc();
			for (AttachmentModel attachment : attachments) {
				if (toc.containsValue(attachment.getRelativePath())) {
					final String value = mapResource.reverseTocLookup(attachment.getRelativePath());
					if (value != null) {
						String dataPath = "file://" + mapResource.getWorkingDir() + value;
						Uri data = Uri.parse(dataPath);
						attachment.setDataUri(data, null);
					}
				}
			}
		}
	}

	/** 
	 * Add an attachment to the staging area
	 * 
	 * @param attachment
	 */
	public void addAttachemnt(final AttachmentModel attachment) {
		attachments.add(attachment);
	}
}
