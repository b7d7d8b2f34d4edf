/*
 * A context element that is also a one-entry context: it keeps the key it was built with, answers
 * get and minusKey only for that key through the helpers in CoroutineContext.Element.ElementOps,
 * and combines with another context by folding that context with PlusFold as the step.
 */
package context;

import p5.p_2;

public abstract class ContextElement implements CoroutineContext.Element {
    private final CoroutineContext.ContextKey<?> key;

    /**
     * Adding the empty instance returns this element unchanged; any other context is folded with
     * this element as the starting accumulator, so PlusFold receives this element first and the
     * other context's elements afterwards.
     */
    public CoroutineContext plus(CoroutineContext context) {
        q5.d.e(context, "context");
        return context == EmptyContext.instance
                ? this
                : (CoroutineContext) context.fold(this, PlusFold.instance);
    }

    public ContextElement(CoroutineContext.ContextKey<?> key) {
        q5.d.e(key, "key");
        this.key = key;
    }

    @Override
    public <R> R fold(R initial, p_2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        q5.d.e(operation, "operation");
        // A lone element has nothing else to visit, so the operation is applied once, to the
        // initial value and this element.
        return operation.c(initial, this);
    }

    @Override
    public <E extends CoroutineContext.Element> E get(CoroutineContext.ContextKey<E> key) {
        return (E) CoroutineContext.Element.ElementOps.getOrNull(this, key);
    }

    @Override
    public CoroutineContext.ContextKey<?> getKey() {
        return this.key;
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.ContextKey<?> key) {
        return CoroutineContext.Element.ElementOps.minusKeyOf(this, key);
    }
}
