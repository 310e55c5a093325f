package unnamed;

/**
 * Pseudo phone number wrapping an app account id; equality, hashing and ordering all use the
 * address only.
 */
public final class GuidAddress implements PhoneNumber, Comparable<GuidAddress>
{
    public final String address;

    @Override
    public final int compareTo(GuidAddress other) {
        return address.compareTo(other.address);
    }

    public GuidAddress(final String addr) { address = addr; }

    @Override
    public final boolean isValid() { return true; }

    @Override
    public final String getRawNumber() { return address; }

    @Override
    public final String formatNumber(final boolean withCode) { return "Ringbridge"; }

    @Override
    public final String getGuid() { return address + "@ringbridge.example"; }

    @Override
    public final PhoneLabel getLabel() { return PhoneLabel.Custom; }

    @Override
    public final String getFullNumber() { return "FREE"; }

    /**
     * Null keeps these addresses out of name resolution.
     */
    @Override
    public final String getSimpleNumber() { return null; }

    @Override
    public final int hashCode() { return address.hashCode(); }

    @Override
    public final boolean equals(final Object o) {
        boolean result = false;

        if (this == o) {
            result = true;
        }
        else if (o != null && o instanceof GuidAddress) {
            final GuidAddress other = (GuidAddress)o;
            result = this.address.equals(other.address);
        }

        return result;
    }

    @Override
    public final String toString() { return address; }
}
