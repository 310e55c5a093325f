package unnamed;

/* Keys of subscription options */
public final class SubscriptionKeys {

    public static final String PREMIUM = "premium";
    public static final String SUBSCRIPTION = "subscription";
    public static final String PRICE_LIST = "price-list";
    public static final String TRIAL = "trial";
    /* Customer has some credits available
     */
    public static final String CREDITS = "creditsbal";
    /* Customer has no credits
     */
    public static final String NO_CREDITS = "no-creds";
}
