// Stand-in for PayPal Magnes' collectAndSubmit result (the registry refuses the Magnes SDK, a payment risk service).
package lib.android.paypal.com.magnessdk;

public final class MagnesResult {

    private final String paypalClientMetaDataId;

    MagnesResult(String paypalClientMetaDataId) {
        this.paypalClientMetaDataId = paypalClientMetaDataId;
    }

    public String getPaypalClientMetaDataId() {
        return paypalClientMetaDataId;
    }
}
