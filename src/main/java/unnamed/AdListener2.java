/*
 * Callbacks for one ad slot: ResultTask calls onAd, FailoverTask calls onFailed and ErrorTask
 * calls onRefresh.
 */
package unnamed;

public interface AdListener2 {
    void onAd(AdUnit request);
    void onFailed(String vendor);
    void onRefresh();
}
