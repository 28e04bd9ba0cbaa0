/*
 * Keeps a fixed-length window of the latest n classification results, oldest first, and
 * synchronizes every access on the instance.
 */
package de.talvevan.caframework.gpl.sensormanager

class ClassificationRegistry internal constructor(n: Int) {
    private var values = MutableList<ClassificationRegistryItem?>(n) { null }

    fun addItem(item: ClassificationRegistryItem) {
        synchronized(this) {
            // Dropping the oldest entry before appending keeps the size at n. With n=3,
            // [null,null,A] plus B gives [null,A,B].
            values.removeFirst()
            values.add(item)
        }
    }

    fun complete(): List<ClassificationRegistryItem?> {
        return synchronized(this) { values.toMutableList() }
    }

    fun get(): ClassificationRegistryItem? {
        return synchronized(this) { values.last() }
    }
}
