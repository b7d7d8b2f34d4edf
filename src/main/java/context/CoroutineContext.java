/*
 * Declares a keyed context: fold accumulates a value over its elements, get looks one up by key,
 * and minusKey returns the context without that key. An Element is itself a context, and
 * ElementOps holds the single-element lookup and removal that ContextElement delegates to.
 */
package context;

import p5.p_2;

public interface CoroutineContext {
    <R> R fold(R initial, p_2<? super R, ? super Element, ? extends R> operation);

    <E extends Element> E get(ContextKey<E> key);

    CoroutineContext minusKey(ContextKey<?> key);

    public interface ContextKey<E extends Element> {

    }

    public interface Element
            extends CoroutineContext {
        @Override
        <E extends CoroutineContext.Element> E get(CoroutineContext.ContextKey<E> key);

        CoroutineContext.ContextKey<?> getKey();

        final class ElementOps {
            public static <E extends CoroutineContext.Element> E getOrNull(CoroutineContext.Element element, CoroutineContext.ContextKey<E> key) {
                q5.d.e(key, "key");
                // A single element has nothing else to search, so the result is either this
                // element itself or null.
                return !q5.d.a(element.getKey(), key) ? null : (E) element;
            }

            public static CoroutineContext minusKeyOf(CoroutineContext.Element element, CoroutineContext.ContextKey<?> key) {
                q5.d.e(key, "key");
                // The single-element context becomes the shared EmptyContext when its key is
                // removed, which PlusFold then detects by reference.
                return q5.d.a(element.getKey(), key) ? EmptyContext.instance : element;
            }
        }
    }
}
