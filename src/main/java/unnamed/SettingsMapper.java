package unnamed;

/**
 * Maps the server's client-info keys to user settings; UserSettings holds one.
 */
public class SettingsMapper {
}
