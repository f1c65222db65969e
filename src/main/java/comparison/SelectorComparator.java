/*
 * Orders two objects by a list of selector functions, comparing the value each selector extracts
 * from both objects in array order. The array is stored as given, so changing it later changes the
 * ordering.
 */
package comparison;

import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;

public final class SelectorComparator implements Comparator {
   public final Function1[] selectors;

   public SelectorComparator(Function1[] selectors) {
      this.selectors = selectors;
   }

   @Override
   public final int compare(Object first, Object second) {
      Function1[] selectors = this.selectors;
      Intrinsics.checkNotNullParameter(selectors, "$selectors");
      int count = selectors.length;

      // The first selector whose values differ decides the order.
      for(int index = 0; index < count; ++index) {
         Function1 selector = selectors[index];
         // Each selector must return a Comparable, or the cast throws ClassCastException.
         int result = ComparisonsKt.compareValues((Comparable)selector.invoke(first), (Comparable)selector.invoke(second));
         if (result != 0) {
            return result;
         }
      }

      // Every selector tied, or the array was empty, so the two objects rank as equal.
      return 0;
   }
}
