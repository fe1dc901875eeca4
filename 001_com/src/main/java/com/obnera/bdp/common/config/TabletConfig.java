/*
 * Declares an empty interface with no methods or constants.
 */
package com.obnera.bdp.common.config;

public interface TabletConfig {
}
