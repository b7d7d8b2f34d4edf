/*
 * A key placed under a base key that keeps the tryCast function it was given, used by cast. topKey
 * holds the first key in the chain that is not an ElementKey, so nesting does not lengthen it.
 */
package context;

import p5.l_2;

public abstract class ElementKey<B extends CoroutineContext.Element, E extends B> implements CoroutineContext.ContextKey<E> {
    public final l_2<CoroutineContext.Element, E> tryCast;
    public final CoroutineContext.ContextKey<?> topKey;

    public ElementKey(CoroutineContext.ContextKey<B> baseKey, l_2<? super CoroutineContext.Element, ? extends E> tryCast) {
        q5.d.e(baseKey, "baseKey");
        this.tryCast = (l_2<CoroutineContext.Element, E>) tryCast;
        // For base key K, an ElementKey built on K gets topKey K, and one built on that ElementKey
        // also gets K.
        this.topKey = baseKey instanceof ElementKey<?, ?> ? ((ElementKey<?, ?>) baseKey).topKey : baseKey;
    }

    public final E cast(CoroutineContext.Element element) {
        q5.d.e(element, "element");
        return (E) this.tryCast.d(element);
    }
}
