package unnamed;

import java.util.Map;

/**
 * Permission to upload one attachment: the signed PUT URL, the id its public URL is built from,
 * and the signature, date and extra headers the PUT must carry.
 */
public final class UploadTicket {
    public String id;
    public String url;
    public String signature;
    public String date;
    public Map<String, String> headers;
}
