package unnamed;

/**
 * Style of an expanded notification; NotificationBuilder.setStyle links it to its builder.
 */
public abstract class BaseAttribute {
	NotificationBuilder builder;
}
