/*
 * Marker for the constants of the induction bills; the plug-ins and validators that implement it
 * refer to no member of it.
 */
package kd.tsc.tsrsc.common.constants.induction;

public interface InductionConstants {
}
