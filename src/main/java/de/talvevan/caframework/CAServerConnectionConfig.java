package de.talvevan.caframework;

public class CAServerConnectionConfig {

	/**
	 * These are Integer, not int, so they stay null when the Builder's timeouts() was never
	 * called.
	 */
	private final Integer mReadTimeout;
	private final Integer mConnectionTimeout;

	/**
	 * Values are copied from the builder, so later changes to the builder don't affect this
	 * object.
	 */
	private CAServerConnectionConfig(final Builder builder) {
		mReadTimeout = builder.mReadTimeout;
		mConnectionTimeout = builder.mConnectionTimeout;
	}

	/**
	 * @return the ConnectionTimeout
	 */
	public Integer getConnectionTimeout() {
		return mConnectionTimeout;
	}

	/**
	 * @return the readTimeout
	 */
	public Integer getReadTimeout() {
		return mReadTimeout;
	}

	/**
	 * Builder for {@link CAServerConnectionConfig}.
	 */
	public static class Builder {

		private Integer mReadTimeout;
		private Integer mConnectionTimeout;

		/**
		 * Set the timeout values
		 * @param readTimeout timeout for reading content
		 * @param connectionTimeout timeout for connection build up
		 * @return the Builder
		 */
		public Builder timeouts(Integer readTimeout, Integer connectionTimeout) {
			mReadTimeout = readTimeout;
			mConnectionTimeout = connectionTimeout;
			return this;
		}

		/**
		 * Build a configuration object with details from the Builder
		 * @return the new configuration
		 */
		public CAServerConnectionConfig build() {
			return new CAServerConnectionConfig(this);
		}

	}
}
