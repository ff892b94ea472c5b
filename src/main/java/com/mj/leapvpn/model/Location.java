/*
 * Describes one listed location; toString gives only the name, which the chooser's ArrayAdapter
 * shows as the entry text.
 */
package com.mj.leapvpn.model;

/** Type 0 plain, 1 VMess, 2 VLESS, 3 SSR. */
public record Location(int locationId, String name, int locationType) {
    public int getLocationId() { return locationId; }
    public int getLocationType() { return locationType; }
    @Override
    public String toString() { return name; }
}
