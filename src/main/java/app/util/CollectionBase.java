/*
 * Declares an empty subclass of FileClickOwner that adds no members.
 */
package app.util;

public class CollectionBase extends FileClickOwner {
}
