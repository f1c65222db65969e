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
                Flow[] flows = (Flow[]) payload;
                // Every slot starts as null, and the length always equals the input array's, so
                // three inputs give three null entries.
                ConstraintsState[] states = new ConstraintsState[flows.length];

                return states;
            }

            case 1: {
                Transport forwarder = (Transport) payload;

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
                while (forwarder.running) {
                    try {
                        /*  ждём событий до 250мс */
                        forwarder.selector.select(250);

                        // Checked again after the wait, so a stop signalled during select ends the
                        // loop before any more packets or keys are handled.
                        if (!forwarder.running) {
                            break;
                        }

                        /* Читаем все пакеты от TUN  */
                        while (true) {
                            // Drains the queue completely each pass; poll returns null once it is
                            // empty, which ends the inner loop.
                            byte[] packet = (byte[]) forwarder.outgoingPackets.poll();

                            if (packet == null) {
                                break;
                            }
                            // A failing packet is logged and skipped, so one bad packet does not
                            // stop the rest of the queue or the outer loop.
                            try {
                                forwarder.handlePacket(packet);
                            } catch (Throwable t) {
                                Object result = ResultKt.createFailure(t);
                                // A log line with the exception's simple class name and message is
                                // written only when this yields a non-null throwable.
                                Throwable error = (result instanceof Result.Failure ? ((Result.Failure) result).exception : null);

                                if (error != null) {
                                    forwarder.logger.invoke(
                                            "packet: " + error.getClass().getSimpleName() + " " + error.getMessage()
                                    );
                                }
                            }
                        }

                        /* Обрабатываем ключи selector */
                        Iterator<SelectionKey> it = forwarder.selector.selectedKeys().iterator();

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
                                } catch (Throwable t) {
                                    Object result = ResultKt.createFailure(t);

                                    if ((result instanceof Result.Failure ? ((Result.Failure) result).exception : null) != null) {
                                        ((TunnelSession) attachment).abort();
                                    }
                                }
                            } else if (attachment instanceof DnsRelaySession) {
                                // Same rule for relay sessions: a failure closes only that
                                // session.
                                try {
                                    ((DnsRelaySession) attachment).relayIncoming();
                                } catch (Throwable t) {
                                    Object result = ResultKt.createFailure(t);

                                    if ((result instanceof Result.Failure ? ((Result.Failure) result).exception : null) != null) {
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
                                Collection<TunnelSession> tcpValues = forwarder.tcpSessions.values();

                                Intrinsics.checkNotNullExpressionValue(tcpValues, "<get-values>(...)");

                                // Iterating over a copied list lets the session map change during
                                // the loop without disturbing the iteration.
                                Iterator<TunnelSession> tcpIterator = CollectionsKt.toList(tcpValues).iterator();

                                while (tcpIterator.hasNext()) {
                                    ((TunnelSession) tcpIterator.next()).checkTimeouts(now);
                                }
                                Collection<DnsRelaySession> udpValues = forwarder.udpSessions.values();

                                Intrinsics.checkNotNullExpressionValue(udpValues, "<get-values>(...)");

                                // Copied again, so closing a session mid-loop does not touch the
                                // live values view.
                                Iterator<DnsRelaySession> udpIterator = CollectionsKt.toList(udpValues).iterator();

                                while (udpIterator.hasNext()) {
                                    DnsRelaySession session = (DnsRelaySession) udpIterator.next();

                                    if (now - session.lastActivity > session.idleTimeout) {
                                        session.close();
                                    }
                                }
                            } finally {
                                // Set in finally, so even a throwing timeout check waits a full
                                // 500 ms before the next attempt instead of retrying on every
                                // pass.
                                lastCleanup = now;
                            }
                        }
                    } catch (Exception error) {
                        // An exception anywhere in one pass is logged, and the loop keeps going
                        // while running stays true.
                        forwarder.logger.invoke("loop: " + error.getClass().getSimpleName() + " " + error.getMessage());
                    }
                }

                return Unit.INSTANCE;
            }

            case 2: {
                // Kiosk check: builds a status report, sends it, applies any returned policy, then
                // shows a short message.
                KioskActivity activity = (KioskActivity) payload;

                /*
                 * Отправляем отчёт родительскому приложению через ManagementApi,
                 * применяем полученную политику и показываем результат
                 */
                AppPrefs prefs = null;
                String message = null;

                Context appContext = activity.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");

                prefs = new AppPrefs(appContext);

                try {
                    Context context = activity.getApplicationContext();

                    Intrinsics.checkNotNullExpressionValue(context, "getApplicationContext(...)");

                    DevicePolicyApplier applier = new DevicePolicyApplier(context);
                    ManagementApi api = new ManagementApi(prefs);
                    List emptyList = EmptyList.INSTANCE;

                    // A Policy built entirely from fixed literals and empty lists, handed to
                    // buildStatus with the tag kiosk_check to produce the report.
                    Policy status = new Policy(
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
                            applier, status, "kiosk_check"
                    );

                    // A non-null returned Policy is applied and the sync time recorded; null
                    // leaves the device as it is and only changes the message.
                    Policy returned = api.syncReport(report);

                    if (returned != null) {
                        applier.applyPolicy(returned);
                        prefs.setLastSync(System.currentTimeMillis());
                        message = "Up to date.";
                    } else {
                        message = "No change.";
                    }
                } catch (Exception error) {
                    /* Произошла ошибка при запросе к родительскому приложению */
                    message = "Could not reach the parent app (" + error.getClass().getSimpleName() + ").";
                }

                // The runnable runs on the UI thread and always receives a non-null message,
                // because every path above assigns one: "Up to date.", "No change." or the error
                // text.
                activity.runOnUiThread(
                        new UiChecksRunnable(activity, message, 7)
                );

                return Unit.INSTANCE;
            }

            default: {
                WorkRequest.Builder builder = (WorkRequest.Builder) payload;
                // Returns whatever build produces, typed as Object.
                return builder.build();
            }

        }
    }
}
