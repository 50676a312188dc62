/*
 * Stand-in for the host platform's HR constants interface; no constant is used.
 */
package kd.hr.hbp.common.constants;

public interface HRBaseConstants {
}
