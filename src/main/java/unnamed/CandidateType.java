/*
 * Maps candidate kinds to their lowercase wire names, parsing names case-insensitively and
 * printing each constant as its wire name.
 */
package unnamed;

public enum CandidateType
{
    Host("local"),
    Reflexive("stun"),
    Relayed("relay"),
    Unknown("unknown");

    public final String sdpName;

    private CandidateType(String sdpName)
    {
        this.sdpName = sdpName;
    }

    public static CandidateType fromString(String type)
    {
        // Blank input, and any name that matches no constant, yields Unknown; for example "STUN"
        // lowercases to "stun" and returns Reflexive.
        if (!StringUtils.isBlank(type))
        {
            type = type.toLowerCase();
            CandidateType types[] = values();
            int len = types.length;
            for (int index = 0; index < len; index++)
            {
                CandidateType candidateType = types[index];
                if (candidateType.sdpName.equals(type))
                    return candidateType;
            }

        } else
        {
            return Unknown;
        }
        return Unknown;
    }

    @Override
    public final String toString()
    {
        return sdpName;
    }
}
