/*
 * Purchase dialog modes; isCreditMode groups the three credit modes and isInitialCredits singles
 * out MODE_INITIAL_CREDITS.
 */
package unnamed;

public enum PurchaseMode {
    MODE_CREDITS,
    MODE_CREDITS_EARN,
    MODE_PREMIUM,
    MODE_EXTRAS,
    MODE_BUY_PHONE,
    MODE_INITIAL_CREDITS;

    public final boolean isCreditMode() {
        return this == MODE_CREDITS || this == MODE_INITIAL_CREDITS || this == MODE_CREDITS_EARN;
    }

    public final boolean isInitialCredits() {
        return this == MODE_INITIAL_CREDITS;
    }
}
