/*
 * Two-way table between Priority constants and stored integers. A static block fills the
 * Priority-to-int map and builds the reverse SparseArray from it. toValue and fromValue look
 * values up in each direction and throw on anything unmapped.
 */
package priority;

import com.google.android.datatransport.Priority;
import app.work.impl.WorkUtils;

import android.util.SparseArray;

import java.util.HashMap;

public abstract class PriorityMapping {

    public static final SparseArray<Priority> valueToPriority = new SparseArray<>();
    public static final HashMap<Priority, Integer> priorityToValue = new HashMap<>();

    static {
        priorityToValue.put(Priority.DEFAULT, 0);
        priorityToValue.put(Priority.VERY_LOW, 1);
        priorityToValue.put(Priority.HIGHEST, 2);

        // The reverse array is derived from the forward map, so adding a pair above updates both
        // directions. Values must stay distinct, or a later pair overwrites an earlier one in the
        // array.
        for (Priority priority : priorityToValue.keySet()) {
            valueToPriority.append(priorityToValue.get(priority), priority);
        }
    }

    public static int toValue(Priority priority) {
        Integer value = priorityToValue.get(priority);
        if (value == null) {
            throw new IllegalStateException("PriorityMapping is missing known Priority value "
                    + priority);
        }
        return value;
    }

    public static Priority fromValue(int value) {
        Priority priority = valueToPriority.get(value);
        if (priority == null) {
            throw new IllegalArgumentException(
                    WorkUtils.joinIntString(value, "Unknown Priority for value "));
        }
        return priority;
    }

}
