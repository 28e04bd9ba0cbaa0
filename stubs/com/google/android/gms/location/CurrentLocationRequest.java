// Stand-in for Play services location's CurrentLocationRequest (play-services-location needs the Play services program on
// the device). A known fix no older than maxUpdateAgeMillis answers at once; otherwise the next fix, or null once
// durationMillis has passed. The priority has no LocationManager counterpart and is accepted as it is.
package com.google.android.gms.location;

public final class CurrentLocationRequest {

    final long maxUpdateAgeMillis;
    final long durationMillis;

    private CurrentLocationRequest(Builder builder) {
        maxUpdateAgeMillis = builder.maxUpdateAgeMillis;
        durationMillis = builder.durationMillis;
    }

    public static final class Builder {

        private long maxUpdateAgeMillis = 60_000;
        private long durationMillis = Long.MAX_VALUE;

        public Builder setPriority(int priority) {
            return this;
        }

        public Builder setMaxUpdateAgeMillis(long maxUpdateAgeMillis) {
            this.maxUpdateAgeMillis = maxUpdateAgeMillis;
            return this;
        }

        public Builder setDurationMillis(long durationMillis) {
            this.durationMillis = durationMillis;
            return this;
        }

        public CurrentLocationRequest build() {
            return new CurrentLocationRequest(this);
        }
    }
}
