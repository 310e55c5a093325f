/*
 * Separates ads drawn from native fields from ads rendered as HTML markup.
 */
package unnamed;

public enum AdType {
    NativeAdTypeRender,
    NativeAdTypeHTML,
}
