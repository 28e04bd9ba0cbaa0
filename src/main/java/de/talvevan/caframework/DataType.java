/*
 * Abstract recognized data type that exposes a name and a parser. Equality and hashing depend only
 * on the name, so equal objects share a hash code.
 */
package de.talvevan.caframework;

/**
 * Result for automatic recognition of data types. 
 */
public abstract class DataType {
	
	public abstract String getName();
	public abstract DataTypeParser getDataTypeParser();
	
	
	@Override
	public boolean equals(Object o) {
		// Instances of different subclasses with the same name count as equal, while null or a
		// non-DataType object gives false.
		if(o instanceof DataType) {
			return getName().equals(((DataType) o).getName());
		}
		return false;
	}
	@Override
	public int hashCode() {
		return getName().hashCode();
	}
}
