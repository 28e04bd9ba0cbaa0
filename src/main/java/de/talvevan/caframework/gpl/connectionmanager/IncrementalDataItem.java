/*
 * Plain holder for one stored row: its etag, its payload text and the etag's position in the
 * chain. The store fills it from a cursor and then reads the order and data back out.
 */
package de.talvevan.caframework.gpl.connectionmanager;

final class IncrementalDataItem {

    private int etagOrder;
    private String etag;
    private String data;

    public final String getData() {
        return data;
    }

    public final String getEtag() {
        return etag;
    }

    public final void setData(String data) {
        this.data = data;
    }

    public final void setEtag(String etag) {
        this.etag = etag;
    }

    public final void setEtagOrder(int etagOrder) {
        this.etagOrder = etagOrder;
    }

    public final int getEtagOrder() {
        return etagOrder;
    }
}
