/*
 * Callbacks that a ReferencesCounter runs when it starts and stops holding an object.
 */
package com.zalvotix.ads;

public interface ReferencesCounterInterface {
    void onRetain();
    void onRelease();
}
