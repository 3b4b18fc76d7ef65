/*
 * OkHttp interceptor that retries GET requests answered with HTTP 429, up to maxRetries times.
 * Between tries it waits as Retry-After says, or else for a random delay under a capped
 * exponential ceiling. Other methods pass through after one call. A static counter counts every
 * 429 seen by any instance, and Sleeper and Clock let the package-private constructor replace real
 * sleeping and time.
 */
package valvadex.agent.util;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class KubernetesApiRetryInterceptor implements Interceptor {
	static final int DEFAULT_MAX_RETRIES = 5;
	static final long DEFAULT_BASE_DELAY_MILLIS = 500L;
	static final long DEFAULT_MAX_DELAY_MILLIS = 30_000L;

	/**
	 * Shared by all instances; read through getTooManyRequestsCount.
	 */
	private static final AtomicLong TOO_MANY_REQUESTS_COUNT = new AtomicLong();

	private final int maxRetries;
	private final long baseDelayMillis;
	private final long maxDelayMillis;
	private final Random random;
	private final Sleeper sleeper;
	private final Clock clock;

	public KubernetesApiRetryInterceptor() {
		this(DEFAULT_MAX_RETRIES, DEFAULT_BASE_DELAY_MILLIS, DEFAULT_MAX_DELAY_MILLIS, new Random(),
				Thread::sleep, System::currentTimeMillis);
	}

	KubernetesApiRetryInterceptor(int maxRetries, long baseDelayMillis, long maxDelayMillis, Random random,
			Sleeper sleeper, Clock clock) {
		this.maxRetries = maxRetries;
		this.baseDelayMillis = baseDelayMillis;
		this.maxDelayMillis = maxDelayMillis;
		this.random = random;
		this.sleeper = sleeper;
		this.clock = clock;
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		Request request = chain.request();
		Response response = chain.proceed(request);
		if (!"GET".equals(request.method())) {
			return response;
		}

		int retry = 0;
		// With the default of 5 retries a request is sent at most 6 times.
		while (response.code() == 429 && retry < maxRetries) {
			TOO_MANY_REQUESTS_COUNT.incrementAndGet();
			long delayMillis = retryDelayMillis(response.header("Retry-After"), retry);
			// Closed before the next proceed so the unused response releases its connection.
			response.close();
			try {
				sleeper.sleep(delayMillis);
			} catch (InterruptedException e) {
				// Restores the interrupt flag before the wait is turned into an IOException.
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted while backing off after Kubernetes API 429", e);
			}
			response = chain.proceed(request);
			retry++;
		}

		// A final 429 that used up the retries is counted too, so the counter matches the number
		// of 429 responses received.
		if (response.code() == 429) {
			TOO_MANY_REQUESTS_COUNT.incrementAndGet();
		}
		return response;
	}

	long retryDelayMillis(String retryAfter, int retry) {
		Long serverDelay = parseRetryAfterMillis(retryAfter);
		if (serverDelay != null) {
			return serverDelay;
		}

		// Jittered backoff: with base 500, retry 3 gives a ceiling of 4000 and a delay in [0,
		// 4000); retry 6 gives 32000, capped to 30000.
		long ceiling = Math.min(maxDelayMillis, saturatedExponentialDelay(retry));
		if (ceiling <= 0L) {
			return 0L;
		}
		return (long) (random.nextDouble() * ceiling);
	}

	private long saturatedExponentialDelay(int retry) {
		// A shift of 62 or more, or a base above Long.MAX_VALUE >> retry, would overflow, so
		// maxDelay is used instead.
		if (retry >= 62 || baseDelayMillis > (Long.MAX_VALUE >> retry)) {
			return maxDelayMillis;
		}
		return baseDelayMillis << retry;
	}

	private Long parseRetryAfterMillis(String value) {
		if (value == null || value.trim().isEmpty()) {
			return null;
		}

		String trimmed = value.trim();
		try {
			// Delta-seconds form; "120" gives 120000 ms and negatives clamp to 0.
			return TimeUnit.SECONDS.toMillis(Math.max(0L, Long.parseLong(trimmed)));
		} catch (NumberFormatException ignored) {
		}

		try {
			// HTTP-date form; a past date gives 0 and an unparseable value gives null, which
			// selects the backoff.
			long retryAt = ZonedDateTime.parse(trimmed, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()
					.toEpochMilli();
			return Math.max(0L, retryAt - clock.currentTimeMillis());
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	public static long getTooManyRequestsCount() {
		return TOO_MANY_REQUESTS_COUNT.get();
	}

	interface Sleeper {
		void sleep(long millis) throws InterruptedException;
	}

	interface Clock {
		long currentTimeMillis();
	}
}
