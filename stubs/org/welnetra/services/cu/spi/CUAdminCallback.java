/*
 * Stand-in for the maker's control unit SPI (org.welnetra.services.cu.spi): the control unit
 * administration's callback handed to a ManagedControlUnit (no member is called by built code).
 */
package org.welnetra.services.cu.spi;

public interface CUAdminCallback {
}
