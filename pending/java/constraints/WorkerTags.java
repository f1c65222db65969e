/*
 * Holds one log tag, built once at class load by WorkLogger.tagFor from a fixed name; a null
 * result fails the check.
 */
package constraints;

import app.work.impl.WorkLogger;

import internal.Intrinsics;

public abstract class WorkerTags {
   public static final String TAG;

   static {
      String tag = WorkLogger.tagFor("ConstraintTrkngWrkr");
      Intrinsics.checkNotNullExpressionValue(tag, "tagWithPrefix(\"ConstraintTrkngWrkr\")");
      TAG = tag;
   }
}
