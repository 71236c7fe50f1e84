/*
 * Holds thirteen independent boolean flags, one per named aspect: text, notes, offset, shape, fill
 * colour, line colour, text colour, collapsed state, icons, text style, link, task and image. All
 * of them start false, and each has its own getter and setter. The copy constructor takes a
 * snapshot of another instance, and setAll sets or clears every flag at once. The class holds no
 * other state and does no checks, so callers alone decide when each flag is set and reset.
 */
package net.evvonor.models;

public class DirtyModel {
	/**
	 * Every flag starts false, so an instance built with the no-argument constructor reports
	 * nothing dirty until a setter or setAll runs.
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
	
	public DirtyModel() {
		
	}
	
	/**
	 * Copies all thirteen flags through the getters into new fields, so later changes to either
	 * object do not affect the other.
	 */
	public DirtyModel(DirtyModel copyFrom) {
		mTextDirty = copyFrom.isTextDirty();
		mNotesDirty = copyFrom.isNotesDirty();
		mOffsetDirty = copyFrom.isOffsetDirty();
		mShapeDirty = copyFrom.isShapeDirty();
		mShapeColorFillDirty = copyFrom.isShapeColorFillDirty();
		mShapeColorLineDirty = copyFrom.isShapeColorLineDirty();
		mTextColorDirty = copyFrom.isTextColorDirty();
		mCollapsedDirty = copyFrom.isCollapsedDirty();
		mIconsDirty = copyFrom.isIconsDirty();
		mTextStyleDirty = copyFrom.isTextStyleDirty();
		mLinkDirty = copyFrom.isLinkDirty();
		mTaskDirty = copyFrom.isTaskDirty();
		mImageDirty = copyFrom.isImageDirty();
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
	 * Sets the notes flag that isNotesDirty reads back; this flag is also covered by setAll and by
	 * the copy constructor.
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
		mTextStyleDirty = textStyleDirty;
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
		this.mTaskDirty  = taskDirty;
	}

	public void setImageDirty(boolean dirty) {
		mImageDirty = dirty;
	}

	public boolean isImageDirty() {
		return mImageDirty;
	}

	/**
	 * Writes the same value into all thirteen flags: setAll(true) makes every is...Dirty getter
	 * return true, and setAll(false) returns the object to the state of a freshly built instance.
	 */
	public void setAll(boolean dirty) {
		mTextDirty = dirty;
		mNotesDirty = dirty;
		mOffsetDirty = dirty;
		mShapeDirty = dirty;
		mShapeColorFillDirty = dirty;
		mShapeColorLineDirty = dirty;
		mTextColorDirty = dirty;
		mCollapsedDirty = dirty;
		mIconsDirty = dirty;
		mTextStyleDirty = dirty;
		mLinkDirty = dirty;
		mTaskDirty = dirty;
		mImageDirty = dirty;		
	}

}
