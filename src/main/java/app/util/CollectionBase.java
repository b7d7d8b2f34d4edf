package app.util;

public class CollectionBase extends StoreUtils {
}
