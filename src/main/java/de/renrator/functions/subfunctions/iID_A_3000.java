/*
 * Declares an empty class that has no members.
 */
package de.renrator.functions.subfunctions;

public class iID_A_3000 {
}
