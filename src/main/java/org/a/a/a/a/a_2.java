package org.a.a.a.a;

/**
 * Concrete subclass of the abstract base, with no members of its own.
 */
public class a_2 extends org.a.a.a.a_2 {
}
