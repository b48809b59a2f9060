/*
 * Result states SUCCESS and FAIL, each carrying its own name as its state string.
 */
package com.wellebex.lightdb.unisql.golang;

public enum SqlState {
    SUCCESS("SUCCESS"),
    FAIL("FAIL");

    private final String state;

    SqlState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }
}
