/*
 * Read-only view of one product row, built by copying fields of a VoiceContact; only category
 * stays mutable.
 */
package unnamed;

public final class IapItem {

    final String productId;
    final String title;
    final String descriptionHtml;
    final String detailsHtml;
    final String price;
    final String expiryText;
    final String colorHex;
    final boolean showDetails;
    final boolean purchasable;
    String category;

    public IapItem(final VoiceContact contact) {
        this.productId = contact.id;
        this.price = contact.phoneNumber;
        this.title = contact.displayName;

        this.showDetails = contact.starred;
        final String expStr = contact.givenName;
        final long expiration = contact.expiration;

        this.descriptionHtml = contact.dateTime;
        this.detailsHtml = contact.dateText;
        // A null expirationText becomes an empty string, so the adapter's empty check hides the
        // expiry line instead of receiving null.
        this.expiryText = contact.expirationText != null ? contact.expirationText : "";

        this.colorHex = contact.icon;
        this.category = contact.group;

        // This flag decides whether a subscription click buys or shows an info dialog.
        this.purchasable = contact.special;
    }
}
