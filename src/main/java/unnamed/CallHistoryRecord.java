/*
 * Holds one account's login settings and feature flags and writes them as a config XML element.
 * Each static factory sets the vendor, resource, username and password, plus token fields for the
 * Facebook form. appendXml reads nearly every field and picks between token and password login,
 * adding optional elements only when their flag or value is set. getJid and toString derive the
 * account's identity from vendor and username. The static initializer fills two shared AppModule
 * fields that the constructor and factories read.
 */
package unnamed;

public final class CallHistoryRecord {
    /**
     * A callLogCutoff or smsCutoff of 0 leaves that cutoff out of the XML; vmCutoff is written
     * whenever vmNotifications is set, even when it is 0.
     */
    public long callLogCutoff;
    public long smsCutoff;
    public long vmCutoff;
    public long newFeatures;
    public int pCheckNo, pCheckSu, pCheckEx;
    public String pCheckDe = null;
    public String pCheckSi = null;
    public boolean pCheckEnabled = false;
    public boolean smsOutServerSide = false;
    public String username, fbToken, password, captchaAnswer, captchaToken, displayName, label, gvFrom, fbTokenSecret, vendor;
    public boolean serverCallLog, androidUpgrade, secure, initial, compression = true, serverSms = true, gvAutoFwd, smsNotif, vmNotif;
    /**
     * 127 is Byte.MAX_VALUE, the largest value a byte field can hold.
     */
    public byte initialRetry = 127, maxRetry = 127;
    /**
     * Set only by forFacebook; appendXml writes it with the token fields.
     */
    private String fbId;
    public boolean vmNotifications;
    /**
     * Kept for the app's own use; the login document does not carry these.
     */
    public String dataDir, pendingUser, pendingPassword, clientName, email;
    public boolean enabled, autoConnect, legacy;
    /**
     * Cleared once the server reports the stream ready.
     */
    public boolean waitingForReady;
    private static AppModule unusedModule;
    private static AppModule idCounterModule;
    public String resource = "Chatclient.";
    
    public CallHistoryRecord() {
        final AppModule provider = unusedModule;
    }

	
	static {
        unusedModule = new UnusedModule();
    	final int[] ports = new int[] { 80, 5222 };
        idCounterModule = new IdCounterModule();
    }
	/**
	 * Fills username and password from login and token and leaves the Facebook fields null, so
	 * appendXml sends the token as a plain password element.
	 */
	public static CallHistoryRecord forGoogle(String login, String token) {
        CallHistoryRecord xmppConfig = new CallHistoryRecord();
        xmppConfig.vendor = "Google";
        final AppModule provider = idCounterModule;
        xmppConfig.resource = "chatclient";
        xmppConfig.username = login;
        xmppConfig.password = token;
        return xmppConfig;
    }
	
	
	/**
	 * Because the token is non-null, appendXml sends an empty password element followed by fbid
	 * and fb-token.
	 */
	public static CallHistoryRecord forFacebook(String login, String password, String uid, String token, String tokenSecret) {
        CallHistoryRecord xmppConfig = new CallHistoryRecord();
        xmppConfig.vendor = "SipTktn";
        final AppModule provider = unusedModule;
        xmppConfig.resource = "chatclient";
        xmppConfig.username = login;
        xmppConfig.password = password;
        xmppConfig.fbId = uid;
        xmppConfig.fbToken = token;
        xmppConfig.fbTokenSecret = tokenSecret;
        return xmppConfig;
    }
	
	
	/**
	 * The Facebook token fields are cleared, so appendXml takes the plain password path.
	 */
	public static CallHistoryRecord forSipTktn(String login, String token) {
        CallHistoryRecord xmppConfig = new CallHistoryRecord();
        xmppConfig.vendor = "SipTktn";
        final AppModule provider = unusedModule;
        xmppConfig.resource = "chatclient";
        xmppConfig.username = login;
        xmppConfig.password = token;
        xmppConfig.fbToken = null;
        xmppConfig.fbTokenSecret = null;
        return xmppConfig;
    }
	
	
	/**
	 * For the SipTktn vendor the username gets a "tktn:" prefix, so username "u1" gives "tktn:u1";
	 * for any other vendor it is the username unchanged.
	 */
	public final String getJid() {
        if (vendor == "SipTktn") {
            return "tktn:" + username;
        }
        return username;
    }
    


	
	/**
	 * value is appended as raw attribute text right after the initial attribute, so callers must
	 * pass text that is already escaped; for example value a="1" gives <config initial="false"
	 * a="1">.
	 */
	public final void appendXml(StringBuilder sb, String value) {
        sb.append("<config initial=\"").append(this.initial).append('\"');
        if (value != null) {
            sb.append(' ').append(value);
        }
        sb.append('>');
        sb.append("<username>").append(XmlEscaper.escapeHtml(this.username)).append("</username>");
        // A non-null fbToken selects token login, which writes an empty password element with fbid
        // and fb-token; otherwise the escaped password is written.
        if (this.fbToken != null) {
            sb.append("<password></password>");
            sb.append("<fbid>").append(XmlEscaper.escapeHtml(this.fbId)).append("</fbid>");
            sb.append("<fb-token>").append(XmlEscaper.escapeHtml(this.fbToken)).append("</fb-token>");
        } else {
            sb.append("<password>").append(XmlEscaper.escapeHtml(this.password)).append("</password>");
        }
        if (this.serverSms) {
            sb.append("<server-sms>true</server-sms>");
            if (this.smsCutoff != 0L) {
                sb.append("<sms-cutoff>").append(this.smsCutoff).append("</sms-cutoff>");
            }
        }
        // Both gvAutoFwd and gvFrom are required. The notification flags become single-quoted
        // attributes, and the element text is gvAutoFwd itself, which is true whenever this branch
        // runs.
        if (this.gvAutoFwd && this.gvFrom != null) {
            final String append2 = " sms-notif='" + this.smsNotif + "' vm-notif='" + this.vmNotif + "'";
            sb.append("<gv-autofwd " + append2 + " from=\"").append(XmlEscaper.escapeHtml(this.gvFrom)).append("\">").append(this.gvAutoFwd).append("</gv-autofwd>");
        }
        sb.append("<new-features>" + this.newFeatures + "</new-features>");
        // pCheckDe and pCheckSi are written as they are, while <ma> repeats the escaped username.
        if (this.pCheckEnabled) {
            sb.append("<p-check>");
            sb.append("<ex>" + this.pCheckEx + "</ex>");
            sb.append("<no>" + this.pCheckNo + "</no>");
            sb.append("<su>" + this.pCheckSu + "</su>");
            sb.append("<de>" + this.pCheckDe + "</de>");
            sb.append("<ma>" + XmlEscaper.escapeHtml(this.username) + "</ma>");
            sb.append("<si>" + this.pCheckSi + "</si>");
            sb.append("</p-check>");
        }
        // The attribute text is built up piece by piece; for example callLogCutoff 5 with
        // androidUpgrade gives <server-call-log cutoff="5"
        // android-upgrade="true">true</server-call-log>.
        if (this.serverCallLog) {
            String append3 = "";
            String s;
            if (this.callLogCutoff != 0L) {
                s = append3 + " cutoff=\"" + this.callLogCutoff + "\"";
                append3 = "" + s;
            }
            if (this.androidUpgrade) {
                s = append3 + " android-upgrade=\"true\"";
                append3 = "" + s;
            }
            sb.append("<server-call-log" + append3 + ">true</server-call-log>");
        }
        if (this.vmNotifications) {
            sb.append("<vm-notifications>true</vm-notifications>");
            sb.append("<vm-cutoff>").append(this.vmCutoff).append("</vm-cutoff>");
        }
        if (this.smsOutServerSide) {
            sb.append("<sms-out-server-side>true</sms-out-server-side>");
        }
        sb.append("<vendor>").append(XmlEscaper.escapeHtml(this.vendor)).append("</vendor>");
        // Only for vendor "Facebook": fb-token and fbid are added when fbId is set, and
        // watch-for-calls is always added.
        if (StringUtils.areEqual(this.vendor, "Facebook")) {
            if (this.fbId != null) {
                sb.append("<fb-token>").append(XmlEscaper.escapeHtml(this.fbToken)).append("</fb-token>");
            }
            if (this.fbId != null) {
                sb.append("<fbid>").append(XmlEscaper.escapeHtml(this.fbId)).append("</fbid>");
            }
            sb.append("<watch-for-calls>true</watch-for-calls>");
        }
        // The captcha element is written only when both token and answer are present.
        if (this.captchaAnswer != null && this.captchaToken != null) {
            sb.append("<captcha token=\"").append(XmlEscaper.escapeHtml(this.captchaToken)).append("\" answer=\"").append(XmlEscaper.escapeHtml(this.captchaAnswer)).append("\"/>");
        }
        sb.append("</config>");
    }

    public final String getResource() {
        return this.resource;
    }
    
    @Override
    public final String toString() {
        return "xmpp config for " + this.getJid();
    }

}
