/*
 * Calls onRetain on the wrapped object once at construction, and calls onRelease when the garbage
 * collector finalizes this wrapper.
 */
package com.zalvotix.ads;

public class ReferencesCounter<T extends ReferencesCounterInterface> {

    private T referent;

    public ReferencesCounter(T object) {
        object.onRetain();
        referent = object;
    }

    public T get() {
        return referent;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            referent.onRelease();
        } catch(Throwable t) {
            throw t;
        } finally {
            super.finalize();
        }
    }
}
