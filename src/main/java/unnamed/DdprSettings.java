package unnamed;

/**
 * SMS do-not-disturb settings of one number, kept by AppSettings per number.
 */
public class DdprSettings {
}
