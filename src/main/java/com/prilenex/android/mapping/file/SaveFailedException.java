/*
 * Checked exception that map packaging throws to signal a failed save.
 */
package com.prilenex.android.mapping.file;

public class SaveFailedException extends Exception {

}
