/*
 * Common contract for a library: its type, its name, its initialization status, and releasing it.
 */
package de.talvevan.caframework;

public interface LibraryInterface {

	LibraryType getLibraryType();

    String getName();

    CAStatus isInitialized();

    void release();

}
