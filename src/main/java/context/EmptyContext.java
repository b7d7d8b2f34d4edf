/*
 * The context with no elements, shared as a single instance: get finds nothing, minusKey and fold
 * hand back what they were given, and hashCode is fixed at 0. ContextElement.plus and PlusFold
 * test for emptiness by reference against this instance.
 */
package context;

import java.io.Serializable;

import p5.p_2;

public final class EmptyContext implements CoroutineContext, Serializable {
    public final static EmptyContext instance = new EmptyContext();

    @Override
    public final int hashCode() {
        return 0;
    }

    @Override
    public final <E extends Element> E get(CoroutineContext.ContextKey<E> key) {
        q5.d.e(key, "key");
        return((E) null);
    }

    @Override
    public final CoroutineContext minusKey(CoroutineContext.ContextKey<?> key) {
        q5.d.e(key, "key");
        return((CoroutineContext) this);
    }

    @Override
    public final <R> R fold(R initial, p_2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        // With no elements the operation is never called, so initial comes back unchanged.
        return((R) initial);
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }
}
