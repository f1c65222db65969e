/*
 * Zero-argument function whose invoke runs one of twelve jobs chosen by kind, casting first and
 * second to what that job needs. The jobs unregister a constraint listener from its tracker, count
 * and page the lines of a bundled credits asset, send status reports through ManagementApi, pump
 * packets from a TUN descriptor into the DNS forwarder, make single DevicePolicyManager calls,
 * release a shared bitmap, and end a try-out. Kinds 1 to 4, 10 and the default catch their
 * failures and turn them into fallback values or log lines; kinds 5 to 9 let exceptions from the
 * cast or the platform call propagate to the caller.
 */
package app.constraint.controllers;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

import kotlin.io.CloseableKt;

import app.policy.AppPrefs;
import app.policy.SyncReport;
import app.policy.CreditsRunnable;
import app.policy.DevicePolicyApplier;
import app.policy.Transport;
import app.policy.ManagementApi;
import app.policy.Policy;

import androidx.work.impl.constraints.trackers.ConstraintTracker;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorrabex.dpc.CreditsActivity;

import dorrabex.tasks.DispatchRunnable;

import kotlin.text.Charsets;

import tryout.policy.TryOutKt;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Лямбда без аргументов; выполняемое действие выбирается по {@code kind}.
 */
public final class DeferredAction extends Lambda implements Function0 {
    /**
     * Primary input; its runtime type depends on kind.
     */
    public final Object first;
    /**
     * Secondary input; for some kinds it may be null.
     */
    public final Object second;
    public final int kind;

    public DeferredAction(Object first, Object second, int kind) {
        super(0);
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        // Any kind above 10 runs the default try-out branch.
        switch (kind) {
            case 0: {
                ConstraintTracker tracker = ((ConstraintController) first).tracker;
                ConstraintsUpdater updater = (ConstraintsUpdater) second;

                /* Снимаем слушателя; после последнего трекер останавливается */
                // removeListener stops the tracker only when this very removal empties its set.
                tracker.removeListener(updater);

                return Unit.INSTANCE;
            }

            case 1: {
               CreditsActivity activity = (CreditsActivity) first;
                Object originalResult_local;
                int count_local;
                try {
                    int lineCount_local = CreditsActivity.linesPerPage;

                    InputStream inputStream_local = activity.getAssets().open("photo-credits.txt");

                    Charset charset_local = Charsets.UTF_8;
                    InputStreamReader inputStreamReader_local = new InputStreamReader(inputStream_local, charset_local);

                    BufferedReader bufferedReader_local = new BufferedReader(inputStreamReader_local);

                    Closeable closeable_local = bufferedReader_local;
                    Throwable throwable_local = null;

                    try {
                        BufferedReader reader_local = (BufferedReader) closeable_local;
                        int n_local = 0;

                        // Counts lines by reading to the end; "a\nb\nc" and "a\nb\nc\n" both give
                        // 3.
                        while (reader_local.readLine() != null) {
                            ++n_local;
                        }
                        count_local = n_local;
                    } catch (Throwable error_local) {
                        throwable_local = error_local;
                        throw error_local;
                    } finally {
                        // closeFinally closes the reader and, if closing fails while an error is
                        // already in flight, keeps that first error.
                        CloseableKt.closeFinally(closeable_local, throwable_local);
                    }

                    originalResult_local = count_local;

                } catch (Throwable throwable_local_2) {
                    // Any failure opening or reading, a missing asset included, becomes a Result
                    // failure instead of escaping.
                    originalResult_local = ResultKt.createFailure(throwable_local_2);
                }

                Object result_local;
                count_local = 0;
                // On failure the count falls back to 0, so the button always receives a number.
                if (originalResult_local instanceof Result.Failure) {
                    result_local = count_local;
                } else {
                    result_local = originalResult_local;
                }

                int n_local = ((Number)result_local).intValue();

                Button button_local = (Button) second;

                activity.runOnUiThread(
                        new CreditsRunnable(activity, button_local, n_local)
                );
                return Unit.INSTANCE;
            }

            case 2: {
                CreditsActivity activity = (CreditsActivity) first;
                Object originalResult_local;

                try {
                    int offset = activity.page * 500;

                    InputStream inputStream_local = activity.getAssets().open("photo-credits.txt");

                    Charset charset_local = Charsets.UTF_8;
                    InputStreamReader inputStreamReader_local = new InputStreamReader(inputStream_local, charset_local);

                    BufferedReader bufferedReader_local = new BufferedReader(inputStreamReader_local);
                    Closeable closeable_local = bufferedReader_local;
                    Throwable thrown_local = null;

                    try {
                        BufferedReader reader = (BufferedReader) closeable_local;
                        int skipped_local = offset;

                        // Skipping stops early at end of file, after which the next loop reads
                        // nothing and yields an empty list.
                        while (skipped_local > 0) {
                            int i = skipped_local - 1;

                            if (reader.readLine() != null) {
                                skipped_local = i;
                            } else {
                                break;
                            }
                        }
                        List list_local = new ArrayList(500);
                        // Collects at most 500 lines; a short last page yields fewer.
                        while (list_local.size() < 500) {
                            String line = reader.readLine();

                            if (line == null) {
                                break;
                            }
                            list_local.add(line);
                        }
                        originalResult_local = list_local;
                    } catch (Throwable error_local) {
                        thrown_local = error_local;

                        throw error_local;
                    } finally {
                        CloseableKt.closeFinally(closeable_local, thrown_local);
                    }
                } catch (Throwable error_local) {
                    originalResult_local = ResultKt.createFailure(error_local);
                }

                // On any failure the layout receives a single line of error text instead of the
                // page.
                List result_local = CollectionsKt.listOf("The list could not be read.");
                List list_local_2 = (List) (originalResult_local instanceof Result.Failure ? result_local : originalResult_local);
                LinearLayout layout_local = (LinearLayout) second;

                activity.runOnUiThread(
                        new DispatchRunnable(activity, layout_local, list_local_2, 1)
                );
                return Unit.INSTANCE;
            }

            case 3: {
                try {
                    Context context_local = (Context) first;
                    DevicePolicyApplier devicePolicyApplier_local = new DevicePolicyApplier(context_local);

                    AppPrefs prefs_local = (AppPrefs) second;
                    ManagementApi api_local = new ManagementApi(prefs_local);
                    List emptyList_local = EmptyList.INSTANCE;

                    // A Policy built from fixed literals and empty lists, passed to buildStatus
                    // with the tag update_seen.
                    Policy policy = new Policy(
                            "unknown",
                            -1,
                            "",
                            "active",
                            emptyList_local,
                            true,
                            null,
                            emptyList_local,
                            emptyList_local,
                            false,
                            emptyList_local,
                            null,
                            null,
                            false,
                            false,
                            "prompt",
                            0L,
                            emptyList_local,
                            "hold",
                            120,
                            300,
                            false,
                            false,
                            false,
                            emptyList_local,
                            emptyList_local,
                            emptyList_local,
                            emptyList_local,
                            emptyList_local,
                            emptyList_local,
                            emptyList_local,
                            false,
                            emptyList_local,
                            false,
                            "women",
                            null,
                            false,
                            emptyList_local,
                            null,
                            null,
                            null,
                            -99,
                            null
                    );

                    SyncReport report_local = DevicePolicyApplier.buildStatus(
                            devicePolicyApplier_local, policy, "update_seen"
                    );

                    // The returned policy is discarded, so nothing is applied here; a failure is
                    // only logged.
                    api_local.syncReport(report_local);
                } catch (Exception e) {
                    Log.w("DorraBex", "Could not report the pending update yet", e);
                }
                return Unit.INSTANCE;
            }

            /* Читаем пакеты из TUN и передаём их в очередь форвардера */
            case 4: {
                ParcelFileDescriptor tun_local = (ParcelFileDescriptor) this.first;
                FileDescriptor pfd_local = tun_local.getFileDescriptor();
                FileInputStream input_local = new FileInputStream(pfd_local);
                // The buffer is reused for every read, so each packet is copied into an array of
                // exactly n bytes before queueing; a 60-byte read queues a 60-byte array.
                byte[] buffer_local = new byte[1600];

                try {
                    while (true) {
                        // Interruption is checked before each blocking read, so an interrupt ends
                        // the loop only once a read has returned.
                        boolean interrupted_local = Thread.currentThread().isInterrupted();

                        if (interrupted_local) {
                            break;
                        }
                        int n_local = input_local.read(buffer_local);

                        // A negative count means end of stream and ends the loop.
                        if (n_local < 0) {
                            break;
                        }
                        Transport forwarder_local = (Transport) second;
                        // With a null forwarder reads continue but the data is dropped;
                        // zero-length reads are never queued.
                        if (forwarder_local != null) {
                            if (n_local > 0) {
                                byte b_local[] = Arrays.copyOf(buffer_local, n_local);

                                Intrinsics.checkNotNullExpressionValue(b_local, "copyOf(...)");

                                forwarder_local.outgoingPackets.add(b_local);
                                // Waking the selector makes the forwarder's select(250) return at
                                // once, so the packet is handled without waiting out the timeout.
                                forwarder_local.selector.wakeup();
                            }
                        }
                    }
                } catch (Exception e_local) {
                    // Любая ошибка чтения завершает цикл.
                }
                 // Unit is returned whether the loop ended by interrupt, end of stream or an
                 // exception.
                 return Unit.INSTANCE;
            }

            case 5: {
                DevicePolicyApplier applier = (DevicePolicyApplier) first;
                DevicePolicyManager manager_local = applier.devicePolicyManager;
                // The flags are read from the IntRef's element when invoke runs, not when the
                // action was created.
                int flags_local = ((Ref.IntRef) second).element;
                manager_local.setKeyguardDisabledFeatures(
                        applier.adminComponent, flags_local);

                return Unit.INSTANCE;

            }

            case 6: {
                DevicePolicyApplier applier = (DevicePolicyApplier) first;
                // Always passes true, so this kind only blocks uninstall of the package named by
                // second and never unblocks it.
                applier.devicePolicyManager.setUninstallBlocked(
                        applier.adminComponent, (String) second, true);

                return Unit.INSTANCE;
            }

            case 7: {
                DevicePolicyApplier applier = (DevicePolicyApplier) first;
                // Passes the whole array in one call, so it replaces the lock-task package list.
                applier.devicePolicyManager.setLockTaskPackages(
                        applier.adminComponent, (String[]) second);

                return Unit.INSTANCE;
            }

            case 8: {
                DevicePolicyApplier applier = (DevicePolicyApplier) first;
                // Passes the whole list, replacing the user-control-disabled packages; the cast to
                // a string list is unchecked.
                applier.devicePolicyManager.setUserControlDisabledPackages(
                        applier.adminComponent, (ArrayList<String>) second);

                return Unit.INSTANCE;
            }

            /* Освобождаем bitmap, когда счётчик ссылок доходит до нуля */
            case 9: {
                AtomicInteger remaining_local = (AtomicInteger) first;
                // decrementAndGet is atomic, so exactly one caller sees 0 and recycles; starting
                // from 2, the first call leaves 1 and the second reaches 0 and recycles, while
                // further calls go negative and recycle nothing.
                int n_local = remaining_local.decrementAndGet();

                if (n_local == 0) {
                    Bitmap bm_local = (Bitmap) second;
                    bm_local.recycle();
                }
                return Unit.INSTANCE;
            }

            /* Отправляем последний отчёт (если он есть) и отмечаем на сервере конец пробного периода */
            case 10: {
                Unit unit_local = Unit.INSTANCE;
                Context app_local = (Context) this.first;

                Intrinsics.checkNotNullExpressionValue(app_local, "$app");

                AppPrefs prefs_local = new AppPrefs(app_local);
                SyncReport lastReport_local = (SyncReport) this.second;

                // A null last report skips the sync; a failed sync is swallowed, so the end of the
                // try-out is still posted.
                if (lastReport_local != null) {
                    try {
                        new ManagementApi(prefs_local).syncReport(lastReport_local);
                    } catch (Throwable throwable_local) {
                        ResultKt.createFailure(throwable_local);
                    }
                }
                Object finalResult_local;
                try {
                    // Posts an empty JSON object; any failure is kept as a Result failure and
                    // logged below.
                    new ManagementApi(prefs_local).postJson("/rest/adult/try-out/end", new JSONObject(), true);
                    finalResult_local = unit_local;
                } catch (Throwable throwable_local_2) {
                    finalResult_local = ResultKt.createFailure(throwable_local_2);
                }

                // Both paths return the same Unit; a failure only adds a warning log.
                Throwable error_local = finalResult_local instanceof Result.Failure ? ((Result.Failure) finalResult_local).exception : null;

                if (error_local != null) {
                    Log.w("DorraBex", "Try-out end not recorded on the server", error_local);

                    return unit_local;
                }
                return unit_local;
            }

            /* Завершаем пробный период и закрываем PendingResult ресивера */
            default: {
                // Cast before the try, so a wrong type for second throws before endTryOut runs.
                BroadcastReceiver.PendingResult pending_local = (BroadcastReceiver.PendingResult) this.second;

                try {
                    Context app_local = (Context) this.first;

                    Intrinsics.checkNotNullExpressionValue(app_local, "$app");

                    TryOutKt.endTryOut(app_local);
                } catch (Throwable e_local) {
                    Log.w("DorraBex", "Could not end the try-out", e_local);
                } finally {
                    // In finally, so the broadcast's pending result is finished even when
                    // endTryOut throws; a null second would throw here.
                    pending_local.finish();
                }

                return Unit.INSTANCE;
            }
        }
    }
}
