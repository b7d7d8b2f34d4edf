/*
 * The element type stored under JobKey.instance, the key PlusFold uses to move a job in front of
 * the other elements.
 */
package context;

public interface Job extends CoroutineContext.Element {
    static int initDefaultValue() {
        return 0;
    }

    int defaultValue = initDefaultValue();

    final class JobKey implements CoroutineContext.ContextKey<Job> {
        public static final Job.JobKey instance = new Job.JobKey();
    }
}
