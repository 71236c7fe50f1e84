/*
 * Holds fourteen independent change flags for a node's properties, such as text, notes, shape
 * colours, icons, link, task, image and attachments. Every flag starts false and each has its own
 * getter and setter. The copy constructor duplicates all of them, and setAll assigns one value to
 * all at once, so a caller can mark a node wholly changed or wholly clean.
 */
package com.prilenex.android.mapping.models;

/**
 * Tracks which properties of a node have changed
 *
 */
public class DirtyModel {

	/**
	 * All flags start false, so a new DirtyModel reports no pending change.
	 */
	private boolean mTextDirty = false;
	private boolean mNotesDirty = false;
	private boolean mOffsetDirty = false;
	private boolean mShapeDirty = false;
	private boolean mShapeColorFillDirty = false;
	private boolean mShapeColorLineDirty = false;
	private boolean mTextColorDirty = false;
	private boolean mCollapsedDirty = false;
	private boolean mIconsDirty = false;
	private boolean mTextStyleDirty = false;
	private boolean mLinkDirty = false;
	private boolean mTaskDirty = false;
	private boolean mImageDirty = false;
	private boolean mAttachmentsDirty = false;
	
	public DirtyModel() {}
	
	/**
	 * Copies each flag through the source's getters. The flags are primitives, so later changes to
	 * either object do not affect the other.
	 */
	public DirtyModel(DirtyModel src) {
		mTextDirty = src.isTextDirty();
		mNotesDirty = src.isNotesDirty();
		mOffsetDirty = src.isOffsetDirty();
		mShapeDirty = src.isShapeDirty();
		mShapeColorFillDirty = src.isShapeColorFillDirty();
		mShapeColorLineDirty = src.isShapeColorLineDirty();
		mTextColorDirty = src.isTextColorDirty();
		mCollapsedDirty = src.isCollapsedDirty();
		mIconsDirty = src.isIconsDirty();
		mTextStyleDirty = src.isTextStyleDirty();
		mLinkDirty = src.isLinkDirty();
		mTaskDirty = src.isTaskDirty();
		mImageDirty = src.isImageDirty();
		mAttachmentsDirty = src.isAttachmentsDirty();
	}
	
	public boolean isTextDirty() {
		return mTextDirty;
	}
	public void setTextDirty(boolean textDirty) {
		mTextDirty = textDirty;
	}
	public boolean isNotesDirty() {
		return mNotesDirty;
	}
	/**
	 * The notes flag's setter is named setNotes rather than following the setXDirty pattern of the
	 * others.
	 */
	public void setNotes(boolean notes) {
		mNotesDirty = notes;
	}
	public boolean isOffsetDirty() {
		return mOffsetDirty;
	}
	public void setOffsetDirty(boolean offsetDirty) {
		mOffsetDirty = offsetDirty;
	}
	public boolean isShapeDirty() {
		return mShapeDirty;
	}
	public void setShapeDirty(boolean shapeDirty) {
		mShapeDirty = shapeDirty;
	}

	public boolean isShapeColorFillDirty() {
		return mShapeColorFillDirty;
	}

	public void setShapeColorFillDirty(boolean shapeColorFillDirty) {
		mShapeColorFillDirty = shapeColorFillDirty;
	}

	public boolean isShapeColorLineDirty() {
		return mShapeColorLineDirty;
	}

	public void setShapeColorLineDirty(boolean shapeColorLineDirty) {
		mShapeColorLineDirty = shapeColorLineDirty;
	}

	public boolean isTextColorDirty() {
		return mTextColorDirty;
	}

	public void setTextColorDirty(boolean textColorDirty) {
		mTextColorDirty = textColorDirty;
	}

	public boolean isCollapsedDirty() {
		return mCollapsedDirty;
	}

	public void setCollapsedDirty(boolean collapsedDirty) {
		mCollapsedDirty = collapsedDirty;
	}

	public boolean isIconsDirty() {
		return mIconsDirty;
	}

	public void setIconsDirty(boolean iconsDirty) {
		mIconsDirty = iconsDirty;
	}

	public void setTextStyleDirty(boolean textStyleDirty) {
		this.mTextStyleDirty = textStyleDirty;
	}

	public boolean isTextStyleDirty() {
		return mTextStyleDirty;
	}

	public boolean isLinkDirty() {
		return mLinkDirty;
	}

	public void setLinkDirty(boolean linkDirty) {
		mLinkDirty = linkDirty;
		
	}

	public boolean isTaskDirty() {
		return mTaskDirty;
	}

	public void setTaskDirty(boolean taskDirty) {
		mTaskDirty = taskDirty;
	}

	public void setImageDirty(boolean dirty) {
		mImageDirty = dirty;
	}

	public boolean isImageDirty() {
		return mImageDirty;
	}
	
	
	/**
	 * Assigns the same value to all fourteen flags. A new flag has to be added here and in the
	 * copy constructor, or setAll and copies will skip it.
	 */
	public void setAll(boolean val) {
		mTextDirty = val;
		mNotesDirty = val;
		mOffsetDirty = val;
		mShapeDirty = val;
		mShapeColorFillDirty = val;
		mShapeColorLineDirty = val;
		mTextColorDirty = val;
		mCollapsedDirty = val;
		mIconsDirty = val;
		mTextStyleDirty = val;	
		mLinkDirty = val;
		mTaskDirty = val;
		mImageDirty = val;
		mAttachmentsDirty = val;
	}

	/**
	 * The attachments flag sits after setAll but is still covered by it and by the copy
	 * constructor.
	 */
	public boolean isAttachmentsDirty() {
		return mAttachmentsDirty;
	}

	public void setAttachmentsDirty(boolean dirty) {
		mAttachmentsDirty = dirty;
	}
	
	

}
