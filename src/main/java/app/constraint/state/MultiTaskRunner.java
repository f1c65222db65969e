/*
 * Zero-argument function whose invoke runs one of four unrelated jobs chosen by kind, with payload
 * cast to the type that job expects. Kind 0 allocates an event array, kind 1 runs the DNS
 * forwarder's selector loop until its running flag drops, kind 2 sends a kiosk status report and
 * shows the outcome, and every other kind builds a work request. The payload's runtime type must match kind, otherwise the cast throws
 * ClassCastException.
 */
package app.constraint.state;

import androidx.work.WorkRequest;
import androidx.work.impl.constraints.ConstraintsState;

import kotlinx.coroutines.flow.Flow;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

import app.policy.AppPrefs;
import app.policy.SyncReport;
import app.policy.DevicePolicyApplier;
import app.policy.Transport;
import app.policy.DnsRelaySession;
import app.policy.ManagementApi;
import app.policy.Policy;
import app.policy.TunnelSession;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import android.content.Context;

import com.dorrabex.dpc.KioskActivity;

import dorrabex.tasks.UiChecksRunnable;

import java.nio.channels.SelectionKey;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Лямбда без аргументов; выполняемое действие выбирается по {@code kind}.
 */
public final class MultiTaskRunner extends Lambda implements Function0 {
    /**
     * Chooses the branch in invoke; every value other than 0 to 2 falls through to the work-request
     * branch.
     */
    public final int kind;
    /**
     * The single input, cast without checks to whatever type the chosen branch needs.
     */
    public final Object payload;

    public MultiTaskRunner(int kind, Object payload) {
        super(0);
        this.kind = kind;
        this.payload = payload;
    }

    public final Object invoke() {
        switch (kind) {
            case 0: {
                /* Массив состояний, по одному на каждый элемент входного массива */
                Flow[] aOnConstraintsStatesChanged = (Flow[]) payload;
                // Every slot starts as null, and the length always equals the input array's, so
                // three inputs give three null entries.
                ConstraintsState[] constraintEvents_local = new ConstraintsState[aOnConstraintsStatesChanged.length];

                return constraintEvents_local;
            }

            case 1: {
                Transport forwarder_local = (Transport) payload;

                /* Главный цикл форвардера:
                 * 1. Ждём событий селектора
                 * 2. Обрабатываем пакеты из очереди и готовые ключи
                 * 3. Раз в 500 мс проверяем сессии            */
                long now;
                // Seeded with the start time, so the first cleanup runs only once 500 ms have
                // passed.
                long lastCleanup = System.currentTimeMillis();

                // The running flag is re-read on every pass; once it is false the loop ends and
                // Unit is returned.
                while (forwarder_local.running) {
                    try {
                        /*  ждём событий до 250мс */
                        forwarder_local.selector.select(250);

                        // Checked again after the wait, so a stop signalled during select ends the
                        // loop before any more packets or keys are handled.
                        if (!forwarder_local.running) {
                            break;
                        }

                        /* Читаем все пакеты от TUN  */
                        while (true) {
                            // Drains the queue completely each pass; poll returns null once it is
                            // empty, which ends the inner loop.
                            byte[] packet = (byte[]) forwarder_local.outgoingPackets.poll();

                            if (packet == null) {
                                break;
                            }
                            // A failing packet is logged and skipped, so one bad packet does not
                            // stop the rest of the queue or the outer loop.
                            try {
                                forwarder_local.handlePacket(packet);
                            } catch (Throwable t) {
                                Object result = ResultKt.createFailure(t);
                                // A log line with the exception's simple class name and message is
                                // written only when this yields a non-null throwable.
                                Throwable e_local = (result instanceof Result.Failure ? ((Result.Failure) result).exception : null);

                                if (e_local != null) {
                                    forwarder_local.logger.invoke(
                                            "packet: " + e_local.getClass().getSimpleName() + " " + e_local.getMessage()
                                    );
                                }
                            }
                        }

                        /* Обрабатываем ключи selector */
                        Iterator<SelectionKey> it = forwarder_local.selector.selectedKeys().iterator();

                        while (it.hasNext()) {
                            SelectionKey key = it.next();

                            // The selector does not clear its selected-key set by itself, so each
                            // key is removed here; without this it would be handled again on the
                            // next pass.
                            it.remove();
                            // Keys cancelled since selection are skipped rather than dispatched.
                            if (!key.isValid()) {
                                continue;
                            }
                            // The attachment picks the handler: tunnel sessions get handleEvents,
                            // relay sessions get relayIncoming, and any other attachment is
                            // ignored.
                            Object attachment = key.attachment();

                            if (attachment instanceof TunnelSession) {
                                // A session whose handler throws is aborted, so the failure stays
                                // confined to that one connection.
                                try {
                                    ((TunnelSession) attachment).handleEvents(key);
                                } catch (Throwable t_local) {
                                    Object result_local = ResultKt.createFailure(t_local);

                                    if ((result_local instanceof Result.Failure ? ((Result.Failure) result_local).exception : null) != null) {
                                        ((TunnelSession) attachment).abort();
                                    }
                                }
                            } else if (attachment instanceof DnsRelaySession) {
                                // Same rule for relay sessions: a failure closes only that
                                // session.
                                try {
                                    ((DnsRelaySession) attachment).relayIncoming();
                                } catch (Throwable t_local) {
                                    Object result_local = ResultKt.createFailure(t_local);

                                    if ((result_local instanceof Result.Failure ? ((Result.Failure) result_local).exception : null) != null) {
                                        ((DnsRelaySession) attachment).close();
                                    }
                                }
                            }
                        }

                        /* Периодически убираем устаревшее */
                        now = System.currentTimeMillis();
                        // Runs at most once per 500 ms; for example with lastCleanup 1000, now
                        // 1499 skips the cleanup and now 1500 runs it.
                        if (now - lastCleanup >= 500) {
                            /* Проверяем таймауты TCP-сессий и закрываем UDP-сессии, простоявшие дольше своего лимита */
                            try {
                                Collection<TunnelSession> col_local = forwarder_local.tcpSessions.values();

                                Intrinsics.checkNotNullExpressionValue(col_local, "<get-values>(...)");

                                // Iterating over a copied list lets the session map change during
                                // the loop without disturbing the iteration.
                                Iterator<TunnelSession> it_local = CollectionsKt.toList(col_local).iterator();

                                while (it_local.hasNext()) {
                                    ((TunnelSession) it_local.next()).checkTimeouts(now);
                                }
                                Collection<DnsRelaySession> col_local_2 = forwarder_local.udpSessions.values();

                                Intrinsics.checkNotNullExpressionValue(col_local_2, "<get-values>(...)");

                                // Copied again, so closing a session mid-loop does not touch the
                                // live values view.
                                Iterator<DnsRelaySession> it_local_2 = CollectionsKt.toList(col_local_2).iterator();

                                while (it_local_2.hasNext()) {
                                    DnsRelaySession s_local = (DnsRelaySession) it_local_2.next();

                                    if (now - s_local.lastActivity > s_local.idleTimeout) {
                                        s_local.close();
                                    }
                                }
                            } finally {
                                // Set in finally, so even a throwing timeout check waits a full
                                // 500 ms before the next attempt instead of retrying on every
                                // pass.
                                lastCleanup = now;
                            }
                        }
                    } catch (Exception e_local) {
                        // An exception anywhere in one pass is logged, and the loop keeps going
                        // while running stays true.
                        forwarder_local.logger.invoke("loop: " + e_local.getClass().getSimpleName() + " " + e_local.getMessage());
                    }
                }

                return Unit.INSTANCE;
            }

            case 2: {
                // Kiosk check: builds a status report, sends it, applies any returned policy, then
                // shows a short message.
                KioskActivity activity_local = (KioskActivity) payload;

                /*
                 * Отправляем отчёт родительскому приложению через ManagementApi,
                 * применяем полученную политику и показываем результат
                 */
                AppPrefs prefs_local_2 = null;
                String msg_local_2 = null;

                Context tmp_local = activity_local.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(tmp_local, "getApplicationContext(...)");

                AppPrefs prefs_local_3 = new AppPrefs(tmp_local);

                prefs_local_2 = prefs_local_3;

                try {
                    Object companion_local = DevicePolicyApplier.Companion;

                    Context tmp_local_2 = activity_local.getApplicationContext();

                    Intrinsics.checkNotNullExpressionValue(tmp_local_2, "getApplicationContext(...)");

                    DevicePolicyApplier applier_local = new DevicePolicyApplier(tmp_local_2);
                    ManagementApi api_local = new ManagementApi(prefs_local_2);
                    List emptyList_local = EmptyList.INSTANCE;

                    // A Policy built entirely from fixed literals and empty lists, handed to
                    // buildStatus with the tag kiosk_check to produce the report.
                    Policy status = new Policy(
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
                            applier_local, status, "kiosk_check"
                    );

                    // A non-null returned Policy is applied and the sync time recorded; null
                    // leaves the device as it is and only changes the message.
                    Policy returned__OF__buildStatus = api_local.syncReport(report_local);
                    Policy p_local = returned__OF__buildStatus;

                    if (p_local != null) {
                        applier_local.applyPolicy(p_local);
                        prefs_local_2.setLastSync(System.currentTimeMillis());
                        msg_local_2 = "Up to date.";
                    } else {
                        msg_local_2 = "No change.";
                    }
                } catch (Exception result_local_2) {
                    /* Произошла ошибка при запросе к родительскому приложению */
                    msg_local_2 = "Could not reach the parent app (" + result_local_2.getClass().getSimpleName() + ").";
                }

                String str_local = msg_local_2;

                // The runnable runs on the UI thread and always receives a non-null message,
                // because every path above assigns one: "Up to date.", "No change." or the error
                // text.
                activity_local.runOnUiThread(
                        new UiChecksRunnable(activity_local, str_local, 7)
                );

                return Unit.INSTANCE;
            }

            default: {
                WorkRequest.Builder builder = (WorkRequest.Builder) payload;
                // Returns whatever build produces, typed as Object.
                Object request_local = builder.build();

                return request_local;
            }

        }
    }
}
