package unnamed;

import com.elderix.intandroid.iap3.IAPDialog;

/**
 * Purchasable item shown in the buy list; its price is hidden when disabled.
 */
public final class PurchaseItem {

  String label;
  String title;
  private String key;
  public boolean enabled;
  private IAPDialog dialog;

  public PurchaseItem(IAPDialog dialogParent, VoiceContact voiceContact) {
    dialog = dialogParent;
    enabled = true;
    this.title = voiceContact.id;
    this.label = voiceContact.displayName + "(" + voiceContact.phoneNumber + ")";
    this.key = voiceContact.group;
  }

  /**
   * Disabled items have no price, which hides it in the list.
   */
  public final String getPrice() {
    return enabled ? IAPDialog.getPrices(dialog).get(key) : null;
  }
}
