/*
 * Callback invoked with a data type once it becomes available.
 */
package de.talvevan.caframework;

public interface OnDataTypeListener {
	public void onDataTypeAvailable (DataType dataType);
}
