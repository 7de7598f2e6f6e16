package app.bluetooth;

/**
 * The host screen of the stop, invoice and item lists (MDex implements it); the fragments cast it
 * to MDex for their calls.
 */
public interface InvoiceStateListener {
}
