/*
 * Delayed callback that calls back into ScreenFilterService with the attempt number raised by one.
 * Both constructors take the same types in a different order, and the one chosen fixes kind.
 */
package app.policy;

import com.dorrabex.dpc.ScreenFilterService;

import kotlin.jvm.internal.Intrinsics;

public final class RetryRunnable implements Runnable {
	public final int kind;
	public final String pkg;
	public final ScreenFilterService service;
	public final String tag;
	public final int attempt;

	/**
	 * Kind 0: on run, calls handleForeground again only while pkg is still not the service's
	 * frontPackage.
	 */
	public RetryRunnable(String pkg, ScreenFilterService service, String tag, int attempt) {
		this.kind = 0;
		this.pkg = pkg;
		this.service = service;
		this.tag = tag;
		this.attempt = attempt;
	}

	/**
	 * Kind 1: on run, always calls checkForeground with the next attempt number, e.g. attempt 2
	 * retries as 3.
	 */
	public RetryRunnable(ScreenFilterService service, String pkg, String tag, int attempt) {
		this.kind = 1;
		this.service = service;
		this.pkg = pkg;
		this.tag = tag;
		this.attempt = attempt;
	}

	@Override
	public final void run() {
		switch (this.kind) {
			case 0:
				{
					String pkg = this.pkg;
					ScreenFilterService service = this.service;
					String tag = this.tag;
					int attempt = this.attempt;
					Intrinsics.checkNotNullParameter(pkg, "$pkg");
					Intrinsics.checkNotNullParameter(service, "this$0");
					// Only retry while the package is not in the foreground yet.
					if (!pkg.equals(service.frontPackage)) {
						attempt++;
						service.handleForeground(pkg, attempt, tag);
					}
					return;
				}
			default:
				{
					ScreenFilterService service = this.service;
					Intrinsics.checkNotNullParameter(service, "this$0");
					String pkg = this.pkg;
					Intrinsics.checkNotNullParameter(pkg, "$pkg");
					service.checkForeground(pkg, this.attempt + 1, this.tag);
					return;
				}
		}
	}
}
