/*
 * Two operating modes, each with a fixed integer code: SANDBOX is 0 and DISTRIBUTION is 1.
 */
package de.talvevan.caframework;

public enum CAOperatingMode {
	SANDBOX(0), DISTRIBUTION(1);

	private final int mValue;
	CAOperatingMode(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}

}
