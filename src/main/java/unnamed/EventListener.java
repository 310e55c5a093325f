package unnamed;

import com.android.vending.billing.IInAppBillingService;

/**
 * Receiver of events.
 */
public interface EventListener {
  /**
   * Called for an event.
   * @param service   the bound billing service the queued request runs against
   */
  void onEvent(final IInAppBillingService service);
}
