/*
 * Supplies the Random kept in a RandomStorage, passing the stored value through
 * Checks.checkNotNullValue before casting it to Random.
 */
package app.random;

import java.util.Random;

import app.checks.Checks;

public final class RandomProvider extends RandomSource {
    public final RandomStorage storage = new RandomStorage();

    @Override
    public final Random provideRandom() {
        Object obj = this.storage.get();
        Checks.checkNotNullValue(obj, "implStorage.get()");
        return (Random) obj;
    }
}
