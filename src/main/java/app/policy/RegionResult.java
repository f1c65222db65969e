/*
 * Plain mutable holder for a bounds array, a region list and a found flag.
 */
package app.policy;

import java.util.List;

public final class RegionResult {
    public int[] bounds;
    public List regions;
    public boolean found;
}
