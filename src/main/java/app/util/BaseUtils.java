/*
 * Declares an empty subclass of a_2 that adds no members.
 */
package app.util;

import q4.a_2;

public class BaseUtils extends a_2 {
}
