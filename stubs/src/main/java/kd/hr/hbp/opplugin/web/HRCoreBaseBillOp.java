/*
 * Stand-in for the HR platform's operation plug-in base class of bills.
 */
package kd.hr.hbp.opplugin.web;

public class HRCoreBaseBillOp extends HRDataBaseOp {
}
