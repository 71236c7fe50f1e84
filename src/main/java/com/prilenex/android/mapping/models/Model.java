package com.prilenex.android.mapping.models;

/**
 * Empty abstract base shared by model classes such as ShiftModel.
 */
public abstract class Model {
	/**
	 * base of model classes
	 */
}
