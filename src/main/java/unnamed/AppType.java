package unnamed;

/**
 * The app's flavour: the default (US) build or the international one.
 */
public enum AppType {
    APP_TYPE_DEFAULT,
    APP_TYPE_INTL
}
