/*
 * AppModule implementation holding no state and defining no methods of its own.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

public final class IdCounterModule implements AppModule {

	public IdCounterModule() {
		new AtomicInteger();
	}
}
