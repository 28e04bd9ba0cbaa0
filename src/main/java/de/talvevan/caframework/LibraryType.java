/*
 * The two library categories that each library reports through getLibraryType.
 */
package de.talvevan.caframework;

public enum LibraryType {
	GPL,
	SFL
}
