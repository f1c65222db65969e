/*
 * Immutable value pairing a name with a list of apps. Equality and hashing use both fields, so two
 * categories with the same name but different app lists are not equal.
 */
package app.policy;

import java.util.List;

public final class Category {

    public final String name;

    public final Object apps;

    public Category(String name, List apps) {
        this.name = name;
        this.apps = apps;
    }


    public final boolean equals(Object o) {
        if (this != o) {
            // Calls equals on this object's own fields, so name and apps must be non-null or the
            // comparison throws NullPointerException.
            return o instanceof Category && name.equals(((Category) o).name) && apps.equals(((Category) o).apps);
        }
        return true;
    }

    public final int hashCode() {
        return apps.hashCode() + (name.hashCode() * 31);
    }

    public final String toString() {
        return "Category(name=" + name + ", apps=" + apps + ")";
    }
}
