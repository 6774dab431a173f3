package com.syratec.service.client.auth;

import com.syratec.service.client.ServiceClientRuntimeException;
import com.syratec.service.client.auth.ser2cloudser.CloudAuthToken;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Phaser;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import static java.lang.System.currentTimeMillis;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

/**
 * Hands out one cached cloud auth token, refreshed on a single daemon scheduler thread: on success
 * it reschedules after the token's refresh offset, on failure after the retry interval.
 */
@Slf4j
public class SingleCatAuthTokenProvider implements ForcedAuthTokenProvider {

    static final long DEFAULT_CAT_REFRESH_TIME_INTERVAL_MILLIS = 5000L; // 5 seconds
    static final long DEFAULT_TIMEOUT_TO_WAIT_REFRESHED_CAT_MILLIS = 50000L; // 50 seconds

    private static final String CAT_INTERRUPT_MESSAGE = "Waiting an actual CAT is interrupted";

    private final long catRefreshTimeIntervalMillis;
    private final long catWaitTimeoutMillis;
    private final String providerName;
    private final Supplier<CloudAuthToken> catSupplier;
    /**
     * One registered party; each successful refresh calls arrive(), which advances the phase and
     * wakes every caller blocked in waitForRefreshedCat.
     */
    private final Phaser catRefreshPhaser = new Phaser(1);
    private AtomicReference<CloudAuthToken> cloudAuthToken = new AtomicReference<>();
    private AtomicBoolean isTokenRequested = new AtomicBoolean(false);
    /**
     * A daemon thread, so the refresh loop never keeps the JVM alive on its own.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, runnable -> {
        Thread thread = Executors.defaultThreadFactory().newThread(runnable);
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The one pending refresh; scheduling the next cancels it, so a forced refresh never starts a
     * second refresh loop.
     */
    private final AtomicReference<Future<?>> nextRefresh = new AtomicReference<>();
    private final String catWaitTimeoutMessage;

    /**
     * Create instance of SingleCatAuthTokenProvider
     *
     * @param providerName - name of token provider (for logging purposes)
     * @param catSupplier - supplier for requesting cloud auth token
     * @param catRefreshTimeIntervalMillis  - 0 or a negative value means that will be used
     *                                        DEFAULT_CAT_REFRESH_TIME_INTERVAL_MILLIS
     * @param timeoutToWaitRefreshedCatMillis - 0 or a negative value means that will be used
     *                                          DEFAULT_TIMEOUT_TO_WAIT_REFRESHED_CAT_MILLIS
     */
    public SingleCatAuthTokenProvider(@NonNull String providerName,
                                      @NonNull Supplier<CloudAuthToken> catSupplier,
                                      long catRefreshTimeIntervalMillis,
                                      long timeoutToWaitRefreshedCatMillis) {
        this.providerName = providerName;
        this.catSupplier = catSupplier;
        this.catRefreshTimeIntervalMillis = (catRefreshTimeIntervalMillis > 0L)
                ? catRefreshTimeIntervalMillis
                : DEFAULT_CAT_REFRESH_TIME_INTERVAL_MILLIS;
        this.catWaitTimeoutMillis = (timeoutToWaitRefreshedCatMillis > 0L)
                ? timeoutToWaitRefreshedCatMillis
                : DEFAULT_TIMEOUT_TO_WAIT_REFRESHED_CAT_MILLIS;
        this.catWaitTimeoutMessage = "Timeout " + this.catWaitTimeoutMillis
                + " millis to wait an actual CAT is expired";
    }

    @Override
    public String getToken() {
        checkIfTokenRequested();
        if (isTokenExpired()) {
            waitForRefreshedCat();
        }
        // Reaching this line means the wait ended because a refresh stored a token, so the
        // reference is not null here.
        return cloudAuthToken.get().getAccess_token();
    }

    /**
     * Refresh cloud authentication token immediately (by sending request to the cloud server) and return
     * the actual token. If refreshing fails, the previously obtained token is returned.
     *
     * @return Cloud authentication token
     */
    public String getTokenForced() {
        // Runs the refresh on the caller's thread; the refresh or retry it schedules replaces the
        // pending one. On failure the old token is returned; with none, get() returns null and the
        // call throws.
        catRefreshTask();
        return cloudAuthToken.get().getAccess_token();
    }

    /**
     * The unsynchronized check keeps the fast path cheap; compareAndSet makes sure only one caller
     * schedules the first refresh.
     */
    private void checkIfTokenRequested() {
        if (!isTokenRequested.get()) {
            if (cloudAuthToken.get() == null) {
                boolean isTokenNotRequestedYet = isTokenRequested.compareAndSet(false, true);
                if (isTokenNotRequestedYet && cloudAuthToken.get() == null) {
                    // Delay zero runs the first fetch right away on the scheduler, not on the
                    // calling thread.
                    scheduler.schedule(this::catRefreshTask, 0L, MILLISECONDS);
                }
            }
        }
    }

    private boolean isTokenExpired() {
        return (cloudAuthToken.get() == null) ||
                (currentTimeMillis() > cloudAuthToken.get().getExpirationTimestamp());
    }

    private void waitForRefreshedCat() {
        // The phase is read before the expiry re-check so a refresh that lands in between still
        // advances past it and the wait cannot miss it.
        int currentPhase = catRefreshPhaser.getPhase();
        if (!isTokenExpired()) {
            return;
        }
        try {
            // Blocks until the next successful refresh or the timeout. Failed fetches never
            // advance the phase, so a supplier that keeps failing ends in the timeout.
            catRefreshPhaser.awaitAdvanceInterruptibly(currentPhase, catWaitTimeoutMillis, MILLISECONDS);
        } catch (InterruptedException e) {
            // Puts the interrupt flag back before wrapping the exception, so callers further up
            // can still see it.
            Thread.currentThread().interrupt();
            log.error(CAT_INTERRUPT_MESSAGE, e);
            throw new ServiceClientRuntimeException(CAT_INTERRUPT_MESSAGE, e);
        } catch (TimeoutException e) {
            log.error(catWaitTimeoutMessage, e);
            throw new ServiceClientRuntimeException(catWaitTimeoutMessage, e);
        }
    }

    private void catRefreshTask() {
        CloudAuthToken newCloudAuthToken = null;
        try {
            log.debug("Requesting {} CAT token.", providerName);
            newCloudAuthToken = catSupplier.get();
        } catch (Exception e) {
            log.error("Caught an exception during CAT refreshing", e);
        }
        if (newCloudAuthToken != null) {
            // Timestamps are set before the token is published, so getToken never sees a token
            // without an expiration time.
            CatExpirationVerifier.setTimestamps(newCloudAuthToken);
            log.info("Got {} CAT token", providerName);
            cloudAuthToken.set(newCloudAuthToken);
            catRefreshPhaser.arrive();
            scheduleRefresh(cloudAuthToken.get().getRefreshOffset());
        } else {
            log.info("{} CAT was not refreshed, reschedule the refresh token task", providerName);
            scheduleRefresh(catRefreshTimeIntervalMillis);
        }
    }

    private void scheduleRefresh(long delayMillis) {
        Future<?> pendingRefresh = nextRefresh.getAndSet(
                scheduler.schedule(this::catRefreshTask, delayMillis, MILLISECONDS));
        if (pendingRefresh != null) {
            pendingRefresh.cancel(false);
        }
    }
}
