/*
 * The step function behind ContextElement.plus: given the context built so far and one more
 * element, it drops any earlier element with the same key and joins what is left with the new
 * element in a CombinedContext. A Job found in that rest becomes the first argument of the outer
 * CombinedContext.
 */
package context;

import p5.p_2;

public final class PlusFold extends q5.e_2 implements p_2 {
    public final static PlusFold instance = new PlusFold();

    public PlusFold() {
        super(2);
    }

    @Override
    public final Object c(Object accObject, Object elementObject) {
        CoroutineContext acc = ((CoroutineContext) (accObject));

        CoroutineContext.Element element = ((CoroutineContext.Element) (elementObject));

        CoroutineContext result = element;
        q5.d.e(acc, "acc");
        q5.d.e(result, "element");
        CoroutineContext left = acc.minusKey(element.getKey());
        EmptyContext empty = EmptyContext.instance;
        // When the accumulator held only an element with the same key, the new element alone is
        // the result.
        if (left != empty) {
            // A Job element found in the rest is taken out and placed in front of the others
            Job.JobKey jobKey = Job.JobKey.instance;
            Job job = left.get(jobKey);
            if (job == null) {
                result = new CombinedContext(element, left);
            } else {
                CoroutineContext rest = left.minusKey(jobKey);
                // If the remainder is only a Job, the result is CombinedContext(job, element),
                // with no empty context nested inside.
                if (rest == empty) {
                    result = new CombinedContext(job, result);
                } else {
                    result = new CombinedContext(job, new CombinedContext(element, rest));
                }
            }
        }
        return result;
    }
}
