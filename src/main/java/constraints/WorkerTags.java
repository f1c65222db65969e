/*
 * Holds one log tag, built once at class load by WorkLogger.tagWithPrefix from a fixed name; a null
 * result fails the check.
 */
package constraints;

import app.work.impl.WorkLogger;

import kotlin.jvm.internal.Intrinsics;

public abstract class WorkerTags {
   public static final String TAG;

   static {
      String tag = WorkLogger.tagWithPrefix("ConstraintTrkngWrkr");
      Intrinsics.checkNotNullExpressionValue(tag, "tagWithPrefix(\"ConstraintTrkngWrkr\")");
      TAG = tag;
   }
}
