/*
 * Converts any Iterable into a Set that keeps first-seen order and drops duplicates. Empty input
 * returns k5.i_2.a and one distinct element returns Collections.singleton. Anything larger becomes
 * a LinkedHashSet. Collections are sized before copying; other iterables are copied first and the
 * resulting size picks the form.
 */
package app.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CollectionConversions extends CollectionBase {
    public static final <T> Set<T> toSet(Iterable<? extends T> iterable) {
        Set singleton;
        if (iterable instanceof Collection) {
            Collection collection = (Collection) iterable;
            int size = collection.size();
            if (size != 0) {
                if (size == 1) {
                    T next;
                    if (iterable instanceof List) {
                        next = ((List<? extends T>) iterable).get(0);
                    } else {
                        next = iterable.iterator().next();
                    }
                    singleton = Collections.singleton(next);
                    return singleton;
                }
                // The initial capacity comes from q4.a_2.S applied to the collection's size.
                LinkedHashSet linkedHashSet = new LinkedHashSet(q4.a_2.S(collection.size()));
                addAllTo(iterable, linkedHashSet);
                return linkedHashSet;
            }
            singleton = k5.i_2.a;
            return singleton;
        }
        LinkedHashSet collected = new LinkedHashSet();
        singleton = collected;
        addAllTo(iterable, collected);
        int size2 = singleton.size();
        if (size2 != 0) {
            if (size2 == 1) {
                // Duplicates count once here, so an iterable yielding "a", "a" ends up as a
                // singleton; that set cannot be modified.
                singleton = Collections.singleton(singleton.iterator().next());
            }
        } else {
            singleton = k5.i_2.a;
        }
        return singleton;
    }

    /**
     * Copies elements in iteration order; when destination is a set, later duplicates are ignored.
     */
    public static final void addAllTo(Iterable<? extends Object> iterable, AbstractCollection<? super Object> destination) {
        Iterator<? extends Object> it = iterable.iterator();
        while (it.hasNext()) {
            destination.add(it.next());
        }
    }
}
