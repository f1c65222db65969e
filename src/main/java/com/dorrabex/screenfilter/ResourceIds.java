/*
 * Has no members, and the private constructor blocks instantiation.
 */
package com.dorrabex.screenfilter;

public final class ResourceIds {
    private ResourceIds() {
    }
}
