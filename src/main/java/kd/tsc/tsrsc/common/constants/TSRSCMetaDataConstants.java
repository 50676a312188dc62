/*
 * Marker for the metadata constants of the recruitment application; the plug-ins that implement
 * it refer to no member of it.
 */
package kd.tsc.tsrsc.common.constants;

public interface TSRSCMetaDataConstants {
}
