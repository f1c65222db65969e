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
                Object countResult;
                int count;
                try {
                    InputStream inputStream = activity.getAssets().open("photo-credits.txt");

                    Charset charset = Charsets.UTF_8;
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream, charset);

                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                    Closeable closeable = bufferedReader;
                    Throwable thrown = null;

                    try {
                        BufferedReader reader = (BufferedReader) closeable;
                        int counted = 0;

                        // Counts lines by reading to the end; "a\nb\nc" and "a\nb\nc\n" both give
                        // 3.
                        while (reader.readLine() != null) {
                            ++counted;
                        }
                        count = counted;
                    } catch (Throwable error) {
                        thrown = error;
                        throw error;
                    } finally {
                        // closeFinally closes the reader and, if closing fails while an error is
                        // already in flight, keeps that first error.
                        CloseableKt.closeFinally(closeable, thrown);
                    }

                    countResult = count;

                } catch (Throwable failure) {
                    // Any failure opening or reading, a missing asset included, becomes a Result
                    // failure instead of escaping.
                    countResult = ResultKt.createFailure(failure);
                }

                Object result;
                count = 0;
                // On failure the count falls back to 0, so the button always receives a number.
                if (countResult instanceof Result.Failure) {
                    result = count;
                } else {
                    result = countResult;
                }

                int lineCount = ((Number)result).intValue();

                Button button = (Button) second;

                activity.runOnUiThread(
                        new CreditsRunnable(activity, button, lineCount)
                );
                return Unit.INSTANCE;
            }

            case 2: {
                CreditsActivity activity = (CreditsActivity) first;
                Object pageResult;

                try {
                    int offset = activity.page * CreditsActivity.linesPerPage;

                    InputStream inputStream = activity.getAssets().open("photo-credits.txt");

                    Charset charset = Charsets.UTF_8;
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream, charset);

                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    Closeable closeable = bufferedReader;
                    Throwable thrown = null;

                    try {
                        BufferedReader reader = (BufferedReader) closeable;
                        int toSkip = offset;

                        // Skipping stops early at end of file, after which the next loop reads
                        // nothing and yields an empty list.
                        while (toSkip > 0) {
                            int left = toSkip - 1;

                            if (reader.readLine() != null) {
                                toSkip = left;
                            } else {
                                break;
                            }
                        }
                        List lines = new ArrayList(CreditsActivity.linesPerPage);
                        // Collects at most 500 lines; a short last page yields fewer.
                        while (lines.size() < CreditsActivity.linesPerPage) {
                            String line = reader.readLine();

                            if (line == null) {
                                break;
                            }
                            lines.add(line);
                        }
                        pageResult = lines;
                    } catch (Throwable error) {
                        thrown = error;

                        throw error;
                    } finally {
                        CloseableKt.closeFinally(closeable, thrown);
                    }
                } catch (Throwable error) {
                    pageResult = ResultKt.createFailure(error);
                }

                // On any failure the layout receives a single line of error text instead of the
                // page.
                List fallback = CollectionsKt.listOf("The list could not be read.");
                List page = (List) (pageResult instanceof Result.Failure ? fallback : pageResult);
                LinearLayout layout = (LinearLayout) second;

                activity.runOnUiThread(
                        new DispatchRunnable(activity, layout, page, 1)
                );
                return Unit.INSTANCE;
            }

            case 3: {
                try {
                    Context context = (Context) first;
                    DevicePolicyApplier applier = new DevicePolicyApplier(context);

                    AppPrefs prefs = (AppPrefs) second;
                    ManagementApi api = new ManagementApi(prefs);
                    List emptyList = EmptyList.INSTANCE;

                    // A Policy built from fixed literals and empty lists, passed to buildStatus
                    // with the tag update_seen.
                    Policy policy = new Policy(
                            "unknown",
                            -1,
                            "",
                            "active",
                            emptyList,
                            true,
                            null,
                            emptyList,
                            emptyList,
                            false,
                            emptyList,
                            null,
                            null,
                            false,
                            false,
                            "prompt",
                            0L,
                            emptyList,
                            "hold",
                            120,
                            300,
                            false,
                            false,
                            false,
                            emptyList,
                            emptyList,
                            emptyList,
                            emptyList,
                            emptyList,
                            emptyList,
                            emptyList,
                            false,
                            emptyList,
                            false,
                            "women",
                            null,
                            false,
                            emptyList,
                            null,
                            null,
                            null,
                            -99,
                            null
                    );

                    SyncReport report = DevicePolicyApplier.buildStatus(
                            applier, policy, "update_seen"
                    );

                    // The returned policy is discarded, so nothing is applied here; a failure is
                    // only logged.
                    api.syncReport(report);
                } catch (Exception e) {
                    Log.w("DorraBex", "Could not report the pending update yet", e);
                }
                return Unit.INSTANCE;
            }

            /* Читаем пакеты из TUN и передаём их в очередь форвардера */
            case 4: {
                ParcelFileDescriptor tun = (ParcelFileDescriptor) this.first;
                FileDescriptor fileDescriptor = tun.getFileDescriptor();
                FileInputStream input = new FileInputStream(fileDescriptor);
                // The buffer is reused for every read, so each packet is copied into an array of
                // exactly length bytes before queueing; a 60-byte read queues a 60-byte array.
                byte[] buffer = new byte[1600];

                try {
                    while (true) {
                        // Interruption is checked before each blocking read, so an interrupt ends
                        // the loop only once a read has returned.
                        boolean interrupted = Thread.currentThread().isInterrupted();

                        if (interrupted) {
                            break;
                        }
                        int length = input.read(buffer);

                        // A negative count means end of stream and ends the loop.
                        if (length < 0) {
                            break;
                        }
                        Transport forwarder = (Transport) second;
                        // With a null forwarder reads continue but the data is dropped;
                        // zero-length reads are never queued.
                        if (forwarder != null) {
                            if (length > 0) {
                                byte packet[] = Arrays.copyOf(buffer, length);

                                Intrinsics.checkNotNullExpressionValue(packet, "copyOf(...)");

                                forwarder.outgoingPackets.add(packet);
                                // Waking the selector makes the forwarder's select(250) return at
                                // once, so the packet is handled without waiting out the timeout.
                                forwarder.selector.wakeup();
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // Любая ошибка чтения завершает цикл.
                }
                 // Unit is returned whether the loop ended by interrupt, end of stream or an
                 // exception.
                 return Unit.INSTANCE;
            }

            case 5: {
                DevicePolicyApplier applier = (DevicePolicyApplier) first;
                DevicePolicyManager manager = applier.devicePolicyManager;
                // The flags are read from the IntRef's element when invoke runs, not when the
                // action was created.
                int flags = ((Ref.IntRef) second).element;
                manager.setKeyguardDisabledFeatures(
                        applier.adminComponent, flags);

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
                AtomicInteger remaining = (AtomicInteger) first;
                // decrementAndGet is atomic, so exactly one caller sees 0 and recycles; starting
                // from 2, the first call leaves 1 and the second reaches 0 and recycles, while
                // further calls go negative and recycle nothing.
                int left = remaining.decrementAndGet();

                if (left == 0) {
                    Bitmap bitmap = (Bitmap) second;
                    bitmap.recycle();
                }
                return Unit.INSTANCE;
            }

            /* Отправляем последний отчёт (если он есть) и отмечаем на сервере конец пробного периода */
            case 10: {
                Unit unit = Unit.INSTANCE;
                Context app = (Context) this.first;

                Intrinsics.checkNotNullExpressionValue(app, "$app");

                AppPrefs prefs = new AppPrefs(app);
                SyncReport lastReport = (SyncReport) this.second;

                // A null last report skips the sync; a failed sync is swallowed, so the end of the
                // try-out is still posted.
                if (lastReport != null) {
                    try {
                        new ManagementApi(prefs).syncReport(lastReport);
                    } catch (Throwable syncError) {
                        ResultKt.createFailure(syncError);
                    }
                }
                Object endResult;
                try {
                    // Posts an empty JSON object; any failure is kept as a Result failure and
                    // logged below.
                    new ManagementApi(prefs).postJson("/rest/adult/try-out/end", new JSONObject(), true);
                    endResult = unit;
                } catch (Throwable endError) {
                    endResult = ResultKt.createFailure(endError);
                }

                // Both paths return the same Unit; a failure only adds a warning log.
                Throwable error = endResult instanceof Result.Failure ? ((Result.Failure) endResult).exception : null;

                if (error != null) {
                    Log.w("DorraBex", "Try-out end not recorded on the server", error);

                    return unit;
                }
                return unit;
            }

            /* Завершаем пробный период и закрываем PendingResult ресивера */
            default: {
                // Cast before the try, so a wrong type for second throws before endTryOut runs.
                BroadcastReceiver.PendingResult pending = (BroadcastReceiver.PendingResult) this.second;

                try {
                    Context app = (Context) this.first;

                    Intrinsics.checkNotNullExpressionValue(app, "$app");

                    TryOutKt.endTryOut(app);
                } catch (Throwable error) {
                    Log.w("DorraBex", "Could not end the try-out", error);
                } finally {
                    // In finally, so the broadcast's pending result is finished even when
                    // endTryOut throws; a null second would throw here.
                    pending.finish();
                }

                return Unit.INSTANCE;
            }
        }
    }
}
