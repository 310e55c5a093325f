package unnamed;

/**
 * Parsed area code row; region and type are "" when empty in the file.
 */
public final class AreaCodeInfo {
    public int code;
    public String region;
    public String type;
}
