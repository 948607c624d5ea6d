/*
 * Callback handed the connected engine of type I, or a disconnect notice.
 */
package com.cylazo.stt.SDK;

public interface onServiceConnectedListenner<I> {
    public void onServiceConnected(I engine);

    public void onServiceDisconnected();
}
