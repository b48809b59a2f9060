/*
 * Comparison report states, with COMPARE_FAIL as the only constant.
 */
package com.wellebex.lightdb.unisql.constant;

public enum CompareReportStateEnum {
    COMPARE_FAIL
}
