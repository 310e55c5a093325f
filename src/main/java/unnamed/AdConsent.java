package unnamed;

/**
 * Credit state pushed by the server: the balance and detail texts, the paid and free amounts,
 * and whether the server has reported low credit.
 */
public class AdConsent {
    public static final AdConsent instance = new AdConsent();

    public boolean granted;
    public boolean lowCredit;

    private String balance;
    private String detail;
    String paid;
    String free;

    public final void setCredits(String balance, String detail, String paid, String free) {
        this.balance = balance;
        this.detail = detail;
        this.paid = paid;
        this.free = free;
    }

    public final String getBalance() {
        return balance;
    }

    public final String getDetail() {
        return detail;
    }
}
