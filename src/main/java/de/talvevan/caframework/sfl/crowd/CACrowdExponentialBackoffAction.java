/*
 * Names four actions; this enum attaches no data or behaviour to them.
 */
package de.talvevan.caframework.sfl.crowd;

public enum CACrowdExponentialBackoffAction {

    SLOWDOWN,
    SPEEDUP,
    LIMIT,
    NORMAL

}
