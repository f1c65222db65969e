/*
 * Builds, when invoked, one of three objects for ScreenFilterService, chosen by mode. Mode 0
 * builds a FaceDetectorPipeline from the region engine and four model loaders, and returns
 * StandInFaceDetector.INSTANCE if any of them throws. Mode 1 returns the set of activity class
 * names listed in the app's own package. If that list is missing or cannot be read, it returns a
 * set made from ScreenFilterService.testActivityClassName. Every other mode wraps a
 * ScreenFilterEngine in a ScreenClassifierAdapter, and returns StandInTestCardScorer.INSTANCE if
 * creation throws.
 */
package app.policy;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dorrabex.dpc.ScreenFilterService;
import com.dorrabex.screenfilter.ScreenFilterEngine;
import com.dorrabex.screenfilter.ScreenRegionEngine;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.Set;

public final class EngineFactory extends Lambda implements Function0 {
    public final int mode;
    public final ScreenFilterService service;

    /**
     * super(0) declares that invoke takes no arguments.
     */
    public EngineFactory(ScreenFilterService service, int mode) {
        super(0);
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final Object invoke() {
        Object engine;
        switch (this.mode) {
            case 0:
                ScreenFilterService screenFilterService = this.service;
                Context applicationContext = screenFilterService.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                try {
                    Context appContext = applicationContext.getApplicationContext();
                    // All the loaders run inside one try block. A failure in any one of them drops
                    // the whole pipeline, including the parts that were already built.
                    engine = new FaceDetectorPipeline(ScreenRegionEngine.INSTANCE.create(applicationContext), BodyFinderLoader.load(applicationContext), FacelessFinderLoader.loadModels(applicationContext), HeadModelLoader.loadHeadModel(applicationContext), FaceModelLoader.loadFaceModel(applicationContext), new ScreenPrefsTask(appContext));
                } catch (Throwable e) {
                    Log.w("DorraBex", "Face blur: the face engine could not be loaded; using the stand-in", e);
                    engine = StandInFaceDetector.INSTANCE;
                }
                return engine;
            case 1:
                Context context = this.service;
                Object result;
                try {
                    // Without the PackageManager.GET_ACTIVITIES flag the activities
                    // array is not filled in.
                    ActivityInfo[] activities = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
                    if (activities != null) {
                        ArrayList names = new ArrayList(activities.length);
                        for (ActivityInfo activityInfo : activities) {
                            names.add(activityInfo.name);
                        }
                        result = CollectionsKt.toSet(names);
                    } else {
                        result = null;
                    }
                } catch (Throwable e) {
                    // A thrown lookup becomes the value made by ResultKt.createFailure. The check below discards
                    // it when it is a Result.Failure.
                    result = ResultKt.createFailure(e);
                }
                Set set = (Set) (result instanceof Result.Failure ? null : result);
                // A package with no activities and a failed lookup both reach this point as null,
                // so both get the same fallback set.
                return set == null ? SetsKt.setOf(ScreenFilterService.testActivityClassName) : set;
            default:
                Context engineContext = this.service.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(engineContext, "getApplicationContext(...)");
                try {
                    engine = new ScreenClassifierAdapter(ScreenFilterEngine.INSTANCE.create(engineContext));
                } catch (Throwable e) {
                    Log.w("DorraBex", "Screen filter: the engine could not be loaded; using the stand-in", e);
                    engine = StandInTestCardScorer.INSTANCE;
                }
                return engine;
        }
    }
}
