package unnamed;

/* Activity levels of a connection */
public enum ActivityState {
	ACTIVE,
	LIMITED,
	BACKGROUND,
	PUSH;
}
