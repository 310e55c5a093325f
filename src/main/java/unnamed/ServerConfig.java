/*
 * Holds the app's server-driven settings in a single instance. init sets built-in defaults, then
 * overlays stored text. parse applies key=value text by mapping each key to a field or to a String
 * setter through reflection tables. Text arrives two ways. It is fetched periodically
 * (checkRefresh → load → FetchConfigTask, re-armed every 15 minutes by ConfigCheckTask on a
 * main-looper Handler) and kept under srv.cfg.* keys, or pushed as named modules by
 * handleModulePush and kept under s.c.m.* keys. Once any module exists, moduleTags is non-null and
 * the fetch path stops. init must run before anything that uses prefs or the handler.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerConfig {
    final static Logger LOGGER = LoggerFactory.getLogger(ServerConfig.class);

    /**
     * SharedPreferences keys for pushed modules: the ';'-joined module name list, plus per-module
     * content and tag entries formed by appending the module name.
     */
    final private static String MODULES_LIST = "s.c.m";
    final private static String MODULE_CONTENTS = "s.c.m.c.";
    final private static String MODULE_TAGS = "s.c.m.t.";

    private static final boolean USE_LOCAL_CONFIG_SERVER = false;
    private static final String LOCAL_CONFIG_SERVER = System.getProperty("elderix.config.server", "http://192.168.1.61:8080/config/android.properties");

    /**
     * Keys for the fetched config: its full text, the wall-clock ms of the last successful fetch,
     * and the app version it was fetched for.
     */
    private static final String LAST_LOADED_PARAM = "srv.cfg.last";
    private static final String LAST_REFRESH_PARAM = "srv.cfg.refresh";
    private static final String LAST_LOADED_VERSION = "srv.cfg.ver";

    /**
     * Keys that setValueForUnknownKey routes to AdManager: the bare key carries a whole ad config,
     * and the dotted prefix plus a name carries one named entry.
     */
    private static final String AD_CONFIG = "d.cfg";
    private static final String AD_CONFIG_DOT = "d.cfg.";

    private static final int ROUNDUP_CONFIG_CACHING = 2 * 24 * 60 * 60 * 1000;

    /**
     * Created on the main looper in init; scheduleTimer posts checkTask here, so the timer always
     * runs on the main thread.
     */
    private Handler handler;
    /**
     * Seconds between fetches (checkRefresh multiplies by 1000); set from refresh.interval as a
     * double, 86400 until then.
     */
    private double refreshInterval;
    SharedPreferences prefs;
    private String latestAvailableVersion;
    private String whatsNewInUpdate;
    private String supportUrl;
    private String aboutUrl;
    private String creditsBuyURL;
    private String creditsAboutText;
    private String creditsAboutTextWorld;
    private String howtoUrl;
    private long creditsExpirationCutoffDuration;
    private String creditsExpirationMessage;
    private String creditsExpirationPopupMessage;
    private String temporaryAccountMessage;
    private String temporaryAccountPopupMessage;
    private String confirmThanksBut;
    private String resetPasswordMessage;
    private String noMoreLimitsMessage;
    private String confirmBenefitsMessage;
    private String confirmBenefitsMessageNonus;
    private String confirmBenefitsMessageInb;
    private String confirmBenefitsMessageOtb;
    private String confirmBenefitsConfirmed;
    private String confirmBenefitsConfirmedNonus;
    private String confirmBenefitsConfirmedInb;
    private String confirmBenefitsConfirmedOtb;
    private String confirmEmail;
    private String confirmEmailMessageCongratulations;
    private String confirmEmailMessageConfirmation;
    private String linkFBExtraMessage;
    private String linkFBExtraMessageNonus;
    private String linkPhoneExtraMessage;
    private String confirmMoreMessage;
    private String confirmMoreMessageInb;
    private String confirmMoreMessageOtb;
    private String confirmMoreMessageNonus;
    private String congratsInfoMessage;
    private String tapChat;
    private String faqUrl;
    private String tabletHomeUrl;
    private String nonExistingAccountMessage;
    private String fbLoginFailure;
    private String regDialogMessage;
    private String regDialogMessageNonus;
    private String regDialogMessageNotAvail;
    private String startUsingNote;
    private int startUsingNoteTime;
    private String subscriptionAsterix;
    private String subsCancelMessage;
    public String smsNotEnabledMsg;
    private String[] fbCallTemplatesNormal;
    private String[] fbCallTemplatesNoApp;
    private String smsSignature;
    private String inviteTemplateEmailSubj;
    private String inviteTemplateEmailBody;
    private String inviteTemplateSms;
    private String inviteTemplateEmailSubjNew;
    private String inviteTemplateEmailBodyNew;
    private String inviteTemplateSmsNew;
    private String inviteTemplateGroupCreateMessage;
    private String inviteTemplateGroupAddMessage;
    private String inviteTemplateGroupEmailSubj;
    private String inviteTemplateGroupEmailBody;
    private String inviteTemplateGroupSms;
    /**
     * setAdPosition accepts only 1 or 2; adFlipTest can also produce 0.
     */
    private int adPosition;
    /**
     * setLandscapeAdPosition accepts only 0 or 1.
     */
    private int landscapeAdPosition;
    private int locReportInterval;
    private double fbnRefresh;
    private int fbnTTL;
    private int fbnMinInventory;
    private int fbnBatchWalkThroughs;
    private int fbnForceRefreshInterval;
    private double fryRefresh;
    private int fryTTL;
    private int fryInventoryToKeep;
    private int fryReloadThreshold;
    private int fryPerFbn;
    private String httpAdUrl;
    private String httpSipRegUrl;
    private String sipTosURL;
    private String sipPrivacyURL;
    private String sipSupportURL;
    private String verifyNumberText;
    private String verifyCodeText;
    private String bwUpdateAllowedInclude;
    private String bwUpdateAllowedExclude;
    private String unicodeWarning;
    private String regFacebookMessage;
    private String regCreditsMessage;
    private boolean allowSipPictureMessaging;
    /**
     * Config key to field; parse writes the value directly, converting by field type in
     * setFieldValue.
     */
    private final Map<String, Field> fieldMap = new HashMap<>();
    /**
     * Config key to a method taking one String; parse consults it only when the key is not in
     * fieldMap.
     */
    private final Map<String, Method> settersMap = new HashMap<>();

    private Context context;
    private String googleLoginNote;
    private String locationMessage;
    private String eventTrackingURL;
    private String aboutBuyPhoneWorld;
    private String rateThisAppDialogMessage;
    public final static ServerConfig INSTANCE = new ServerConfig();
    /**
     * Ad id to geo text, rebuilt from scratch by setAdGeos on every d.cnts value.
     */
    private final Map<String,String> adGeoRestrictions = new HashMap<>();
    /**
     * Value listed for this device's Build.PRODUCT under call.stream; 0 when the device is not
     * listed.
     */
    private int callStream = 0;
    /**
     * init resets this to false; only FetchConfigTask sets it back to true, and module pushes
     * never do.
     */
    boolean didLoadCfgFromServer = true;
    private int eventTrackingBatchSize;
    private boolean eventTrackingEnabled = true;
    private boolean eventTrackingMPEnabled = true;
    private String eventTrackingMPBlocked = "";

    private int isLimit = 3;
    /**
     * Milliseconds; cntc.rate supplies seconds, and the default is 60 s.
     */
    private int rateLimiterTime = (int)(60 * 1000);
    /**
     * Trigger name to count from invite.trigger; entries are added or overwritten by name and
     * never removed.
     */
    public final Map<String, Number> inviteTriggerFormula = new HashMap<>();
    private String howtoSmsForward;
    private String howtoSmsOut;
    private String howtoCallForward;
    private String howtoCallIn;
    private String howto500;
    private String howtoCallOutNonUsCanada;
    private String howtoCallOut;
    private String nsFix;

    private ServerConfig() {
    }

    /**
     * Only the first call does anything, since a stored context turns later calls into no-ops. The
     * order of steps matters. prefs and handler come first, the reflection tables come before any
     * parse, and defaults are set before stored text is parsed so the stored values override them.
     */
    public void init(Context context) {
        if (this.context == null) {
            this.context = context;
            final SharedPreferences prefs = this.prefs = context.getSharedPreferences("server", Context.MODE_PRIVATE);

            handler = new Handler(Looper.getMainLooper());

            createKnownSettings();

            // 24 hours in seconds, used by checkRefresh until some config sets refresh.interval.
            refreshInterval = 24 * 60 * 60; // fallback

            didLoadCfgFromServer = false;

            // Single-element defaults, so pickTemplate returns them as-is until fb.call.* supplies
            // '|'-separated lists.
            fbCallTemplatesNoApp = new String[] {"{friend}, I am calling you on Facebook from Dialpoint"};
            fbCallTemplatesNormal = new String[] {"{friend}, calling you from Dialpoint.\n\nDialpoint call id:{key}"};
            smsSignature = "";
            inviteTemplateEmailSubj = "{name}, lets call and text via WiFi/3G using Dialpoint!";
            inviteTemplateEmailBody = "Hi {name},\n\nI use Dialpoint to make calls and text via WiFi/3G on my {device}. "
                    + "It's free, doesn't use my cell minutes and available for Android, iPhone, iPod touch and iPad.\n\n"
                    + "Download it from here:\n"
                    + "http://www.dialpoint.example/download.html\n\n"
                    + "Call me when you get it.";
            inviteTemplateSms = "Hi {name},\nI use Dialpoint to make free calls and text to anywhere in"
                    + " U.S./Canada from my {device}. It's free, you can get it at "
                    + "http://www.dialpoint.example/download.html, call me when you get it.";
            inviteTemplateEmailSubjNew = "{name}, lets call and text via WiFi/3G using Dialpoint!";
            inviteTemplateEmailBodyNew = "Hi {name},\n\nI use Dialpoint to make calls and text via WiFi/3G on my {device}."
                    + " It's free and doesn't use my cell minutes.\n\n"
                    + "Download it from here:\n"
                    + "http://www.dialpoint.example/download.html\n\n"
                    + "Call me when you get it.";
            inviteTemplateSmsNew = "Hi {name},\nI use Dialpoint to call/text any number in the US & Canada"
                    + " without using my cell minutes. Get it at dpl.example.\n-{self_name}";
            inviteTemplateGroupCreateMessage = "Dialpoint group messaging is only available for Dialpoint members. "
                    + "Please invite {name} to join Dialpoint in order for them to receive group {groupname} messages. "
                    + "Your current group message is attached to the invite text given below.";
            inviteTemplateGroupAddMessage = "Dialpoint group messaging is only available for Dialpoint members. "
                    + "Please invite {name} to join Dialpoint in order for them to receive group {groupname} messages.";
            inviteTemplateGroupEmailSubj = "You are added to a messaging group on Dialpoint!";
            inviteTemplateGroupEmailBody = "Hi\n\n"
                    + "I have added you to a messaging group on Dialpoint.\n\n"
                    + "Download it from here:\n"
                    + "http://www.dialpoint.example/download.html\n\n"
                    + "Join me in the conversation when you get it.";
            inviteTemplateGroupSms = "Hi,\n"
                    + "I have added you to a messaging group on Dialpoint. "
                    + "Get it at dpl.example. Join me in the conversation when you get it."
                    + "\n\n-{self_name}";
            googleLoginNote = "Dialpoint uses Google Voice, "
                    + "so <b>in order to #PURPOSE#, you need to log into your Google account</b>."
                    + "<br/>";
            locationMessage = "My location: http://dpl.example/{short}";
            tabletHomeUrl = "http://content.dialpoint.example/home-android.html";
            adPosition = 1;
            // 30 minutes in ms; shouldReportLocation stays true while this is positive.
            locReportInterval = 30 * 60 * 1000;
            fbnRefresh = 20;
            fbnTTL = 60;
            fbnMinInventory = 1;
            fbnBatchWalkThroughs = 0;
            fbnForceRefreshInterval = 24 * 60;
            fryRefresh = 20;
            fryTTL = 60;
            fryInventoryToKeep = 6;
            fryReloadThreshold = 2;
            fryPerFbn = 0;
            landscapeAdPosition = 1;
            httpAdUrl = "https://d.dpnet.example/";
            httpSipRegUrl = "https://sr.dpnet.example/sipreg";

            creditsAboutText = "Dialpoint Credits are used for outbound calls*<br/>"
                    + "&#x25cf;1 outbound call minute = 1 credit";

            creditsAboutTextWorld = "Dialpoint Credits are used for outbound calls*"
                    + "<br/>&#x25cf; 2 credits per minute"
                    + "<br/>&#x25cf; Purchase of credits does not enable texting or incoming calls.";

            aboutBuyPhoneWorld = "Trial credits for calling and texting are included with this purchase."
                    + " Start calling and texting right away!";

            sipTosURL = "http://www.dialpoint.example/privacy.html#2";
            sipPrivacyURL = "http://www.dialpoint.example/privacy.html";
            sipSupportURL = "http://support.dialpoint.example/";
            faqUrl = "http://support.dialpoint.example";
            verifyNumberText = "Please enter your cell phone number and tap Verify."
                    + " A verification code will be sent to the phone number you enter.";
            verifyCodeText = "A one-time verification code was sent to\n{phone}."
                    + " Please enter the code here:";
            regFacebookMessage = "Connect with Facebook: get a phone number and 50 FREE credits.";
            regCreditsMessage = "Buy 50 credits for $0.99: get a phone number PLUS 25 bonus credits.";
            linkFBExtraMessage = "to get extra outbound call minutes. "
                    + "We will never post to your FB account without your express permission.**";
            linkFBExtraMessageNonus = "to get 5 extra outbound call minutes.**\n"
                    + "We will never post to your FB account without your express permission.";
            linkPhoneExtraMessage = "to get extra outbound call minutes**";
            confirmBenefitsMessage =
                    "Check your email {email} and confirm your account to get:"
                            + "<br/><br/>&#x25cf; <b>FREE</b> unlimited text messages"
                            + "<br/>&#x25cf; <b>FREE</b> unlimited inbound calls"
                            + "<br/>&#x25cf; <b>FREE</b> outbound call minutes";

            confirmBenefitsMessageNonus =  "Check your email {email} and confirm your account to get:"
                    + "<br/><br/>&#x25cf; <b>FREE</b> unlimited text messages"
                    + "<br/>&#x25cf; <b>FREE</b> unlimited inbound calls"
                    + "<br/>";

            confirmBenefitsMessageInb =
                    "Please check your email {email} and confirm your account.";
            confirmBenefitsMessageOtb =
                    "Please check your email {email} and confirm your account.";

            confirmEmail = "Your confirmation email has been sent to: "
                    + "<br/><b>{email}</b>";
            confirmEmailMessageCongratulations = "<u>To activate</u> your account you must <u>confirm</u>"
                    + " your email address within 24 hours."
                    + "<br/><br/>Open the confirmation email and click on the verification button or link.";
            confirmEmailMessageConfirmation = "<u>To activate</u> your account and to select a phone number you <u>must open</u>"
                    + " that confimation email and <u>click</u> on the verification button or link.";
            congratsInfoMessage = "Save Money: Dialpoint does not use minutes or messages from your cell plan.";

            confirmBenefitsConfirmed =
                    "Your account is now confirmed for:"
                            + "<br/><br/>&#x25cf; <b>FREE</b> unlimited text messages*"
                            + "<br/>&#x25cf; <b>FREE</b> unlimited inbound calls*"
                            + "<br/>&#x25cf; <b>{free_monthly}</b> outbound call minutes per month";

            confirmBenefitsConfirmedNonus =  "Your account is now confirmed for:"
                    + "<br/><br/>&#x25cf; <b>FREE</b> unlimited text messages*"
                    + "<br/>&#x25cf; <b>FREE</b> unlimited inbound calls*"
                    + "<br/>";

            confirmBenefitsConfirmedInb = "";
            confirmBenefitsConfirmedOtb = "";

            confirmMoreMessage =
                    "You account is not confirmed yet. Confirm your email to get:"
                            + "<br/><br/>&#x25cf; <b>FREE</b> unlimited text messages*"
                            + "<br/>&#x25cf; <b>FREE</b> unlimited inbound calls*"
                            + "<br/>&#x25cf; <b>10</b> outbound call minutes per month"
                            + "|*Usage is subject to our Terms of Service";

            confirmMoreMessageNonus =  "You account is not confirmed and will expire in 72 hours after registration."
                    + "<br/><br/>Confirm your email to keep the phone number and get:"
                    + "<br/><br/>&#x25cf; <b>FREE</b> unlimited text messages*"
                    + "<br/>&#x25cf; <b>FREE</b> unlimited inbound calls*"
                    + "<br/> "
                    + "|*Usage is subject to our Terms of Service";

            confirmMoreMessageInb = "";
            confirmMoreMessageOtb = "";
            tapChat = "new";
            resetPasswordMessage = "<a href=\"http://dpnet.example/request_password_change\">Forgot password?</a>";
            startUsingNote = "";
            // 75 minutes in ms.
            startUsingNoteTime = 75 * 60 * 1000;

            creditsExpirationCutoffDuration = 2 * 24 * 60 * 60 * 1000; // 2 days

            creditsExpirationMessage = "Account credits are about to expire due to inactivity.";
            creditsExpirationPopupMessage = "Account credits are about to expire in {duration}.";

            temporaryAccountMessage = "Please confirm your email address.";
            temporaryAccountPopupMessage = "Your account is not yet confirmed. Please confirm your email address.";

            confirmThanksBut =
                    "Thank you for {action}. Please note that free monthly credits are only"
                            + " available to confirmed users. Please make sure to confirm your email address.";

            nonExistingAccountMessage =
                    "Ooops!"
                            + "<br/>Your email and/or password does not match a registered Dialpoint account."
                            + "<br/>Please note that passwords are case sensitive. If you want to reset your"
                            + " password click <a href=\"http://dpnet.example/request_password_change\">here</a>."
                            + "<br/>If you do not have an account yet and want to sign up,"
                            + " click <a href=\"dpapp://signup_more\">here</a>.";

            fbLoginFailure =
                    "There was a problem with Facebook authorization. "
                            + "Please make sure your Facebook account is verified and Dialpoint is authorized "
                            + "and has all the necessary permissions.";

            regDialogMessage =
                    "Why upgrade to a Dialpoint Account?<br/><br/>"
                            + "Google is ending support for XMPP calling on May 15, 2014. You won't be able to use Dialpoint with Google Voice after that time.<br/><br/>"
                            + "To avoid disruption, create a new Dialpoint account NOW and get:<br/><br/>"
                            + "&#x25cf;Unlimited <b>FREE</b> texting<br/>"
                            + "&#x25cf;Unlimited <b>FREE</b> inbound calling<br/>"
                            + "&#x25cf;Up to 20 <b>FREE</b> outbound call minutes per month<br/>"
                            + "&#x25cf;Your own <b>FREE</b> unique local phone number"
                            + "<br/><br/>"
                            + "Registration is fast and easy.";

            regDialogMessageNonus =
                    "Why upgrade to a Dialpoint Account?<br/><br/>"
                            + "Google is ending support for XMPP calling on May 15, 2014. You won't be able to use Dialpoint with Google Voice after that time.<br><br>"
                            + "To avoid disruption, create a new Dialpoint account NOW and get:<br><br>"
                            + "Unlimited <b>FREE</b> texting<br>"
                            + "Unlimited <b>FREE</b> inbound calling<br>"
                            + "Your own <b>FREE</b> unique local phone number"
                            + "<br><br>"
                            + "Registration is fast and easy";

            regDialogMessageNotAvail =
                    "Google is ending support for XMPP calling on May 15, 2014. You won't be able to use Dialpoint with Google Voice after that time.";

            rateThisAppDialogMessage = "Do you like this app? Please leave a review.";

            bwUpdateAllowedInclude = "all";
            bwUpdateAllowedExclude = "none";

            unicodeWarning = "Due to current limitations of some mobile providers, some non-English characters may get delivered incorrectly. Dialpoint-to-Dialpoint messaging doesn't have that limitation. Would you like to invite {name} to Dialpoint?";

            subscriptionAsterix = "Subscriptions subject to terms of use. Available in select countries.";

            allowSipPictureMessaging = false;

            subsCancelMessage =
                    "Your subscription is currently active. " +
                    "Please contact support at http://support.dialpoint.example if you have any questions.";

            smsNotEnabledMsg =
                    "SMS service is not enabled on your account. In order to activate it, you have to buy the subscription.";

            // Installs the built-in native ad before any stored text is parsed, which may replace
            // it through ad.native.default.
            setDefaultNativeAd(defaultNativeAd());

            // Restores pushed modules: a listed name counts only if both its tag and its content
            // are stored and non-empty.
            String modules = prefs.getString(MODULES_LIST, null);
            if (!StringUtils.isEmpty(modules)) {
                // Splitting drops trailing empty names, e.g. "a;b;" gives a and b.
                String[] split = Pattern.compile(";", Pattern.LITERAL).split(modules);
                moduleTags = new HashMap<>();
                moduleContents = new HashMap<>();
                for(String module : split) {
                    String tag = prefs.getString(MODULE_TAGS + module, null);
                    String content = prefs.getString(MODULE_CONTENTS + module, null);
                    if (!StringUtils.isEmpty(tag) && !StringUtils.isEmpty(content)) {
                        moduleTags.put(module, tag);
                        moduleContents.put(module, content);
                    }
                }
                // If no module survives, both maps return to null so init takes the fetch path
                // instead.
                if (moduleTags.isEmpty() || moduleContents.isEmpty()) {
                    moduleTags = null;
                    moduleContents = null;
                }
            }

            // Fetch path: the last fetched text is applied at once so settings don't wait for the
            // network, then the timer starts and a fetch begins if one is due.
            if (moduleTags == null || moduleContents == null) {
                lastRefresh = prefs.getLong(LAST_REFRESH_PARAM, -1);
                // lastRefresh -1 means no fetch was stored; the empty default for lastConfig skips
                // parsing.
                lastConfig = prefs.getString(LAST_LOADED_PARAM, "");
                if (!StringUtils.isEmpty(lastConfig)) {
                    parse(lastConfig);
                }

                scheduleTimer();
                checkRefresh();
            } else {
                // Module path: modules are parsed in descending name order, so on a shared key the
                // alphabetically first module is parsed last and wins. E.g. if modules "a" and "b"
                // both set tap.chat, "b" is applied first and "a" then overrides it.
                String[] adConfigKeys = moduleContents.keySet().toArray(new String[moduleContents.size()]);
                Arrays.sort(adConfigKeys);
                for(int i = adConfigKeys.length - 1; i >= 0; --i) {
                    String adConfig = moduleContents.get(adConfigKeys[i]);
                    parse(adConfig);
                }
            }
        }
    }

    /**
     * Builds the built-in house ad markup. The body is HTML escaped inside the XML, so once
     * unescaped the ad content is a div holding a non-breaking space.
     */
    private final static String defaultNativeAd() {
        final StringBuilder xml = new StringBuilder(256);
        xml.append("<ad \n");
        xml.append("  base-url=\"file:///android_asset\"\n");
        xml.append("  vendor=\"house\"\n");
        xml.append("  id=\"0\"\n");
        xml.append("  eCPM=\"0.01\"\n");
        xml.append("  tag=\"\"\n");
        xml.append("  sizes=\"0x0\"\n");
        xml.append("  refresh=\"*:30\"\n");
        xml.append("  expires-in=\"63000000\"\n");
        xml.append(">\n");
        xml.append("  &lt;div&gt;\n");
        xml.append("&amp;");
        xml.append("nbsp;");
        xml.append("  &lt;/div&gt;\n");
        xml.append("</ad>");
        return xml.toString();
    }

    /**
     * Binds each config key either to a field, assigned by type, or to a String setter for values
     * that need parsing, range checks or side effects. A name that fails to resolve is logged and
     * skipped, and its key then falls through to setValueForUnknownKey during parse.
     */
    private void createKnownSettings() {
        registerField("refreshInterval", "refresh.interval");

        registerField("latestAvailableVersion", "version.latest");
        registerField("whatsNewInUpdate", "version.whatsnew");


        registerField("smsSignature", "tagline.sms");

        registerField("inviteTemplateEmailSubj", "invite.template.email.subj");
        registerField("inviteTemplateEmailBody", "invite.template.email.body");
        registerField("inviteTemplateSms", "invite.template.sms");

        registerField("inviteTemplateEmailSubjNew", "invite.template.email.subj.new");
        registerField("inviteTemplateEmailBodyNew", "invite.template.email.body.new");
        registerField("inviteTemplateSmsNew", "invite.template.sms.new");

        registerField("inviteTemplateGroupEmailSubj", "invite.template.group.email.subj");
        registerField("inviteTemplateGroupEmailBody", "invite.template.group.email.body");
        registerField("inviteTemplateGroupSms", "invite.template.group.sms");
        registerField("inviteTemplateGroupCreateMessage", "invite.template.group.create");
        registerField("inviteTemplateGroupAddMessage", "invite.template.group.add");

        registerField("howtoSmsForward", "howto.smsforward");
        registerField("howtoSmsOut", "howto.smsout");
        registerField("howtoCallForward", "howto.callforward");
        registerField("howtoCallIn", "howto.callin");
        registerField("howto500", "howto.500");
        registerField("howtoCallOutNonUsCanada", "howto.callout.nonus");
        registerField("howtoCallOut", "howto.callout");


        registerField("googleLoginNote", "google.login.note");
        registerField("locationMessage", "location.message");
        registerField("regFacebookMessage", "reg.facebook.message");
        registerField("regCreditsMessage", "reg.credits.message");
        registerField("bwUpdateAllowedInclude", "bw.update.allowed.include");
        registerField("bwUpdateAllowedExclude", "bw.update.allowed.exclude");
        registerField("unicodeWarning", "messaging.unicode.warning");

        registerField("tapChat", "tap.chat");

        registerField("nonExistingAccountMessage", "non.existing.acc.message");
        registerField("fbLoginFailure", "fb.login.failure.message");

        registerSetter("setAdPosition", "d.whr");
        registerSetter("setLandscapeAdPosition", "d.whr.lndscp");
        registerSetter("setLocReportInterval", "l.rprt");
        registerSetter("setFbnRefresh", "fbn.refresh");
        registerSetter("setFbnTTL", "fbn.ttl");
        registerSetter("setFbnMinInventory", "fbn.min.inventory");
        registerSetter("setFbnForceRefreshInterval", "fbn.force.refresh.interval");
        registerSetter("setFbnBatchWalkThroughs", "fbn.batch.walkthroughs");
        registerSetter("setFryRefresh", "fry.refresh");
        registerSetter("setFryTTL", "fry.ttl");
        registerSetter("setFryInventoryToKeep", "fry.keep.inventory");
        registerSetter("setFryReloadThreshold", "fry.request.threshold");
        registerSetter("setFryPerFbn", "fry.per.fbn");
        registerSetter("setAdGeos", "d.cnts");
        registerSetter("setNsFix", "dns.fix");

        registerField("isLimit","d.is.lt");

        registerSetter("setEchoPathExceptions", "echo");
        registerSetter("setEchoPathNativeExceptions", "echo.native");
        registerSetter("setCallStreamType", "call.stream");
        registerSetter("setFbCallTemplateNormal", "fb.call.nrm");
        registerSetter("setFbCallTemplateNoApp", "fb.call.noapp");

        registerField("supportUrl", "web.support");
        registerField("howtoUrl", "web.howto");
        registerField("aboutUrl", "web.about");
        registerField("faqUrl", "web.faq");
        registerField("tabletHomeUrl", "web.tablet.home");

        registerField("subscriptionAsterix", "subscr.asterix.note");
        registerSetter("setRateLimitDuration", "cntc.rate");

        // Boolean fields go through Boolean.parseBoolean, so any value other than "true" in any
        // case turns them off.
        registerField("allowSipPictureMessaging","sip.picture.messaging.enabled");

        registerField("eventTrackingEnabled","event.tracking.enabled");
        registerField("eventTrackingMPEnabled","event.tracking.mp.enabled");
        registerField("eventTrackingMPBlocked","event.tracking.mp.blockedversions");
        registerField("eventTrackingURL","event.tracker.url");
        registerField("eventTrackingBatchSize","event.batch.size");

        registerField("creditsAboutText","credits.about.text");
        registerField("creditsAboutTextWorld","credits.about.text.world");
        registerField("aboutBuyPhoneWorld","about.buy.phone.world");
        registerField("startUsingNote","reg.sms.availability");
        registerField("startUsingNoteTime","reg.sms.availability.time");
        registerSetter("setInviteTrigger","invite.trigger");
        registerField("creditsBuyURL","gv.credits.buy.url");

        registerField("httpAdUrl","q15.http");
        registerField("httpSipRegUrl","sip.reg.url");
        registerField("sipTosURL","sip.tos.url");
        registerField("sipPrivacyURL","sip.prvc.url");
        registerField("sipSupportURL","sip.spprt.url");

        registerField("verifyNumberText","verify.number.text");
        registerField("verifyCodeText","verify.code.text");

        // A config value for this key replaces the built-in native ad through NativeAdController.
        registerSetter("setDefaultNativeAd", "ad.native.default");

        registerField("linkFBExtraMessage","reg.link.fb.extra");
        registerField("linkFBExtraMessageNonus","reg.link.fb.extra.nonus");
        registerField("linkPhoneExtraMessage","reg.link.phone.extra");

        registerField("noMoreLimitsMessage","reg.no.more.limits");
        registerField("confirmBenefitsMessage","reg.confirm.email.benefits");
        registerField("confirmBenefitsMessageNonus","reg.confirm.email.benefits.nonus");
        registerField("confirmBenefitsMessageInb","reg.confirm.email.benefits.inbonly");
        registerField("confirmBenefitsMessageOtb","reg.confirm.email.benefits.otbonly");

        registerField("confirmBenefitsConfirmed","reg.confirm.email.confirmed");
        registerField("confirmBenefitsConfirmedNonus","reg.confirm.email.confirmed.nonus");
        registerField("confirmBenefitsConfirmedInb","reg.confirm.email.confirmed.inbonly");
        registerField("confirmBenefitsConfirmedOtb","reg.confirm.email.confirmed.otbonly");

        registerField("confirmEmail","reg.confirm.email");
        registerField("confirmEmailMessageCongratulations","reg.confirm.email.message.congrats");
        registerField("confirmEmailMessageConfirmation","reg.confirm.email.message.confirm");
        registerField("congratsInfoMessage","reg.congrats.info.message");
        registerField("confirmMoreMessage","reg.confirm.more");
        registerField("confirmMoreMessageNonus","reg.confirm.more.nonus");
        registerField("confirmMoreMessageInb","reg.confirm.more.inbonly");
        registerField("confirmMoreMessageOtb","reg.confirm.more.otbonly");
        registerField("creditsExpirationCutoffDuration","expiration.cutoff.duration");
        registerField("creditsExpirationMessage","expiration.message.statusbar");
        registerField("creditsExpirationPopupMessage","expiration.message.popup");
        registerField("temporaryAccountMessage","temporary.account.message.statusbar");
        registerField("temporaryAccountPopupMessage","temporary.account.popup");
        registerField("confirmThanksBut","reg.link.thanks.but");
        registerField("resetPasswordMessage","login.reset.passwd");

        registerField("regDialogMessage", "reg.dialog.message");
        registerField("regDialogMessageNonus", "reg.dialog.message.nonus");
        registerField("regDialogMessageNotAvail", "reg.dialog.message.notavail");

        registerField("rateThisAppDialogMessage", "rate.app.message");

        // Setters must take exactly one String, because registerSetter looks them up with that
        // signature.
        registerSetter("setShouldOfferLinkedAlternative", "ui.guid.linked");

        registerField("subsCancelMessage", "subs.cancel.message");

        registerField("smsNotEnabledMsg", "sms.not.enabled");
    }

    /**
     * getDeclaredField sees only fields declared on this class, not inherited ones; a miss is
     * logged and leaves the key unregistered.
     */
    private void registerField(String fieldName, String configFileName) {
        Field f;
        try {
            f = getClass().getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            LOGGER.warn("Cannot register field for " + configFileName, e);
            return;
        }
        fieldMap.put(configFileName, f);
    }

    /**
     * Matches only a method with a single String parameter, because parse invokes it with the raw
     * trimmed value.
     */
    private void registerSetter(String setterName, String configFileName) {
        Method m;
        try {
            m = getClass().getDeclaredMethod(setterName, String.class);
        } catch (NoSuchMethodException e) {
            LOGGER.warn("Cannot register setter for " + configFileName, e);
            return;
        }
        settersMap.put(configFileName, m);
    }

    /**
     * Posts checkTask once, 15 minutes out; ConfigCheckTask calls this again on every run, which
     * forms a repeating timer that lapses once moduleTags is set. Needs the handler created by
     * init.
     */
    final void scheduleTimer() {
        handler.postDelayed(checkTask, 15 * 60 * 1000);
    }

    /**
     * A fixed 10 minutes in ms.
     */
    public long getMaxAgeToReuseAd() {
        return 10 * 60 * 1000;
    }

    /**
     * Wall-clock ms of the last successful fetch: -1 when none is stored, and 0 after a module
     * push.
     */
    long lastRefresh;
    /**
     * Text of the last fetched config; FetchConfigTask compares against it to avoid reparsing
     * unchanged text.
     */
    String lastConfig;
    /**
     * Module name to pushed text; null unless at least one module has been pushed.
     */
    private Map<String, String> moduleContents;
    /**
     * Module name to tag; while non-null, checkRefresh, load and FetchConfigTask results all do
     * nothing.
     */
    Map<String, String> moduleTags;

    public String adGeoRestrictions(String adId) {
        return "";
    }

    /**
     * Parses "product:delay;product:delay" and returns the delay of the first entry whose product
     * equals Build.PRODUCT ignoring case, or -1 if none does. E.g. with product "foo", "bar:40;
     * FOO : 120" yields 120 after trimming. Entries without a colon are skipped. A non-numeric
     * delay on the matching entry throws, which parse logs, leaving the previous value.
     */
    private static int parseEchoPathExceptions(String value) {
        int echoDelay = -1;
        if (!StringUtils.isEmpty(value)) {
            StringTokenizer tok = new StringTokenizer(value, ";");
            while (tok.hasMoreTokens()) {
                String echoDelay_ = tok.nextToken();
                int colon = echoDelay_.indexOf(':');
                if (colon >= 0) {
                    String product = echoDelay_.substring(0, colon).trim();
                    String delay = echoDelay_.substring(colon + 1).trim();
                    if (product.equalsIgnoreCase(Build.PRODUCT)) {
                        echoDelay = Integer.parseInt(delay);
                        break;
                    }
                }
            }
        }
        return echoDelay;
    }

    /**
     * An echo list that doesn't name this device resets the delay to -1, so each value replaces
     * the previous one entirely.
     */
    void setEchoPathExceptions(String value) {
        echoDelay = parseEchoPathExceptions(value);
    }

    void setEchoPathNativeExceptions(String value) {
        echoDelayNative = parseEchoPathExceptions(value);
    }

    /**
     * Same "product:value;..." format as the echo lists. callStream is reset to 0 first, so a list
     * that omits this device, or a bad number for it, leaves 0. The local variable shadows the
     * field, hence this.callStream.
     */
    void setCallStreamType(String value) {
        callStream = 0;
        if (!StringUtils.isEmpty(value)) {
            StringTokenizer tok = new StringTokenizer(value, ";");
            while (tok.hasMoreTokens()) {
                String device = tok.nextToken();
                int colon = device.indexOf(':');
                if (colon >= 0) {
                    String product = device.substring(0, colon).trim();
                    String callStream = device.substring(colon + 1).trim();
                    if (product.equalsIgnoreCase(Build.PRODUCT)) {
                        this.callStream = Integer.parseInt(callStream);
                        break;
                    }
                }
            }
        }
    }

    public int getCallStreamType() {
        return callStream;
    }

    public boolean didLoadFromServer() {
        return didLoadCfgFromServer;
    }

    /**
     * -1 means this device has no override.
     */
    private int echoDelay = -1;

    public int getEchoDelay() {
        return echoDelay;
    }

    private int echoDelayNative = -1;

    public int getEchoDelayNative() {
        return echoDelayNative;
    }

    /**
     * Applies a pushed module. The stream is gunzipped and parsed first, and the module is
     * recorded and persisted only afterwards. Persisting removes the srv.cfg.* fetch state and
     * makes moduleTags non-null, which stops the fetch path from then on. Pushing the same module
     * name again replaces its tag and content.
     */
    public synchronized void handleModulePush(String module, String tag, InputStream in)
            throws IOException {
        String content;
        // A stream that isn't gzip throws IOException here, before any state changes.
        content = StringUtils.readAll(StringUtils.toReader(new GZIPInputStream(in)));
        if (!parse(content)) {
            LOGGER.warn("An error occurred while parsing config");
            return;
        }

        if (moduleTags == null) {
            moduleTags = new HashMap<>();
        }
        if (moduleContents == null) {
            moduleContents = new HashMap<>();
        }
        moduleTags.put(module, tag);
        moduleContents.put(module, content);

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(LAST_LOADED_PARAM);
        editor.remove(LAST_REFRESH_PARAM);
        editor.remove(LAST_LOADED_VERSION);
        // The stored list is rebuilt from every module currently in memory, not only the new one.
        editor.putString(MODULES_LIST, StringUtils.join(moduleTags.keySet(), ";"));
        editor.putString(MODULE_TAGS + module, tag);
        editor.putString(MODULE_CONTENTS + module, content);
        // Mirrors the removed timestamp in memory.
        lastRefresh = 0;
        editor.apply();
    }

    /**
     * Returns the live map itself once modules exist, so callers see later pushes; otherwise an
     * immutable empty map.
     */
    public Map<String, String> getModuleTags() {
        return moduleTags == null ? Collections.<String, String>emptyMap() : moduleTags;
    }

    /**
     * Starts an asynchronous fetch for the current app version unless modules exist;
     * FetchConfigTask.onPostExecute applies the result. AsyncTask.execute has to be called on the
     * main thread.
     */
    private void load() {
        if(moduleTags != null) {
            return;
        }
        String appVersion = AppSettings.instance.getAppVersionName();
        new FetchConfigTask(this).execute(appVersion);
    }

    /**
     * Copies until read returns -1. On success both streams are closed here, so callers must not
     * reuse the input; if read throws, the input is left for the caller to close.
     */
    final byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        byte[] buffer = new byte[2048];
        int bytesRead;
        while((bytesRead = in.read(buffer)) >= 0) {
            out.write(buffer, 0, bytesRead);
        }
        out.close();
        in.close();
        return out.toByteArray();
    }

    /**
     * Fetches when the stored version differs from the running version (nothing stored counts as
     * different), or when refreshInterval seconds have passed since lastRefresh. E.g. with
     * refreshInterval 86400 and lastRefresh T, the first check after T + 86,400,000 ms fetches. A
     * lastRefresh of -1 is always overdue.
     */
    final void checkRefresh() {
        if (moduleTags != null) {
            return;
        }
        String lastLoadedVersion = prefs.getString(LAST_LOADED_VERSION, "");
        String actualVersion = AppSettings.instance.getAppVersionName();
        if (!StringUtils.areEqual(lastLoadedVersion, actualVersion)) {
            load();
        } else {
            final long now = System.currentTimeMillis();
            if (now > lastRefresh + refreshInterval * 1000) {
                load();
            }
        }
    }

    /**
     * Applies one "key=value" line at a time. Blank lines and lines starting with # are skipped,
     * as are lines with no '=' or with '=' first (index ≤ 0). Only the first '=' splits, so values
     * may contain '='. Key and value are trimmed, and a literal backslash-n in the value becomes a
     * newline. Keys absent from the text keep their current values, so each text is an overlay. A
     * failing line is logged and skipped while later lines still apply, and true is returned in
     * every case.
     */
    final boolean parse(String cfgFile) {
        StringTokenizer tok = new StringTokenizer(cfgFile, "\n");
        while(tok.hasMoreTokens()) {
            String line = tok.nextToken().trim();
            if(line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            int index = line.indexOf('=');
            if(index <= 0) {
                continue;
            }
            String k = line.substring(0, index).trim();
            String v = line.substring(index + 1).trim().replace("\\n", "\n");
            try {
                // Lookup order: field table, then setter table, then the ad-config fallback.
                Field f = fieldMap.get(k);
                if(f != null) {
                    setFieldValue(v, f);
                    continue;
                }
                Method m = settersMap.get(k);
                if (m != null) {
                    // Exceptions thrown by the setter arrive wrapped in InvocationTargetException
                    // and are caught below with the rest.
                    m.invoke(this, v);
                    continue;
                }
                setValueForUnknownKey(k, v);
            } catch (Exception e) {
                LOGGER.warn("Cannot assign {} to {}", k, v);
            }
        }
        return true;
    }

    /**
     * Converts the text by the field's declared type. CharSequence fields take the string as-is.
     * Numeric primitives use the matching parse method, which throws on bad text and is caught by
     * parse, leaving the old value. Booleans use Boolean.parseBoolean. A field of any other type
     * is left unchanged without error.
     */
    private void setFieldValue(String v, Field f) throws IllegalAccessException {
        Class<?> cls = f.getType();
        if(CharSequence.class.isAssignableFrom(cls)) {
            f.set(this, v);
        } else
        if(cls == int.class) {
            f.setInt(this, Integer.parseInt(v));
        } else
        if(cls == boolean.class) {
            f.setBoolean(this, Boolean.parseBoolean(v));
        } else
        if(cls == long.class) {
            f.setLong(this, Long.parseLong(v));
        } else
        if(cls == double.class) {
            f.setDouble(this, Double.parseDouble(v));
        } else
        if(cls == float.class) {
            f.setFloat(this, Float.parseFloat(v));
        } else
        if(cls == short.class) {
            f.setShort(this, Short.parseShort(v));
        } else
        if(cls == byte.class) {
            f.setByte(this, Byte.parseByte(v));
        }
    }

    /**
     * Handles unregistered keys: "d.cfg" carries a whole ad config, and "d.cfg.<name>" with a
     * non-empty value carries one named entry; other keys are ignored. Both are posted to the UI
     * thread, so AdManager runs there whatever thread parse runs on. E.g. "d.cfg.banner=x" leads
     * to AdManager.setConfig("banner", "x").
     */
    private void setValueForUnknownKey(String k, String v) {
        if (!StringUtils.isEmpty(k)) {
            if (k.equals(AD_CONFIG)) {
                UiThreads.instance.postToUi(new AdConfigTask(v));
            } else if (k.startsWith(AD_CONFIG_DOT) && v != null && !v.isEmpty()) {
                UiThreads.instance.postToUi(new AdConfigKeyTask(k, v));
            }
        }
    }

    /**
     * Replaces the whole map from "id:geos;id:geos", split at the first colon without trimming.
     * Entries with no colon or an empty id are skipped. E.g. "12:US,CA;bad;:x" yields only 12 →
     * "US,CA".
     */
    final void setAdGeos(String cfgAdGeos) {
        adGeoRestrictions.clear();
        if (!StringUtils.isEmpty(cfgAdGeos)) {
            StringTokenizer tok = new StringTokenizer(cfgAdGeos, ";");
            while (tok.hasMoreTokens()) {
                String adGeo = tok.nextToken();
                int colon = adGeo.indexOf(':');
                if (colon > 0) {
                    String adId = adGeo.substring(0, colon);
                    String geos = adGeo.substring(colon + 1);
                    adGeoRestrictions.put(adId, geos);
                }
            }
        }
    }
    /**
     * Set by FetchConfigTask after an IOException, asking for another fetch.
     */
    final AtomicBoolean shouldReReadConfig = new AtomicBoolean(false);
    /**
     * compareAndSet clears the flag atomically, so one failure leads to at most one retry even if
     * callers race.
     */
    public final void expeditePendingOperations() {
        if (shouldReReadConfig.compareAndSet(true, false)) {
            load();
        }
    }

    /**
     * One ConfigCheckTask instance, posted again by scheduleTimer on each cycle.
     */
    private final Runnable checkTask = new ConfigCheckTask(this);

    /**
     * Splits a '|'-separated list of templates; pickTemplate later chooses one of them.
     */
    final void setFbCallTemplateNormal(String divider) {
        fbCallTemplatesNormal = StringUtils.split(divider, "|");
    }

    final void setFbCallTemplateNoApp(String divider) {
        fbCallTemplatesNoApp = StringUtils.split(divider, "|");
    }

    /**
     * The value is seconds and may be fractional, e.g. "2.5" gives 2500 ms; text that doesn't
     * parse falls back to 60000 ms.
     */
    final void setRateLimitDuration(String value) {
        try {
            rateLimiterTime = (int) (Double.parseDouble(value)*1000);
        } catch (NumberFormatException e) {
            rateLimiterTime = (int) (60*1000);
        }
    }

    public final int getRateLimitDuration() {
        return rateLimiterTime;
    }


    /**
     * Returns null for an empty array, the only element for a single-element array, and otherwise
     * a uniformly random element.
     */
    static String pickTemplate(String[] templates) {
        String tpl;
        switch(templates.length) {
        case 0:
            tpl = null;
            break;
        case 1:
            tpl = templates[0];
            break;
        default:
            tpl = templates[new Random().nextInt(templates.length)];
            break;
        }
        return tpl;
    }

    public String pickFbNormalCallTemplate() {
        return pickTemplate(fbCallTemplatesNormal);
    }

    public String pickFbNoAppCallTemplate() {
        return pickTemplate(fbCallTemplatesNoApp);
    }

    public String getFbCallMarker() {
        return "Dialpoint call id:";
    }

    public String getLatestAvailableVersion() {
        return latestAvailableVersion;
    }

    /**
     * Never returns null: a null signature is replaced by "" and kept.
     */
    public String getSmsSignature() {
        if(smsSignature == null) {
            smsSignature = "";
        }
        return smsSignature;
    }

    /**
     * The "New" variants are chosen when AppSettings reports a new account; the same applies to
     * the two getters below.
     */
    public String getInviteTemplateEmailSubj() {
        return AppSettings.instance.isNewTktnAccount()?
               inviteTemplateEmailSubjNew : inviteTemplateEmailSubj;
    }

    public String getInviteTemplateEmailBody() {
        return AppSettings.instance.isNewTktnAccount()?
               inviteTemplateEmailBodyNew : inviteTemplateEmailBody;
    }

    public String getInviteTemplateSms() {
        return AppSettings.instance.isNewTktnAccount()?
               inviteTemplateSmsNew : inviteTemplateSms;
    }

    public String getGroupCreateInviteMessage() {
        return inviteTemplateGroupCreateMessage;
    }

    public String getGroupAddInviteMessage() {
        return inviteTemplateGroupAddMessage;
    }

    public String getGroupInviteTemplateSms() {
        return inviteTemplateGroupSms;
    }

    public String getGroupInviteTemplateEmailSubj() {
        return inviteTemplateGroupEmailSubj;
    }

    public String getGroupInviteTemplateEmailBody() {
        return inviteTemplateGroupEmailBody;
    }

    public String getSubscriptionAsterix() {
        return subscriptionAsterix;
    }

    public String getGoogleLoginNote() {
        return googleLoginNote;
    }

    public String getLocationMessage() {
        return locationMessage;
    }

    /**
     * Compares version strings with String.compareTo, character by character, e.g. "2.1" against
     * "2.0.5" is true because '1' > '0' at the third character. An empty or unset latest version
     * means no update.
     */
    public boolean hasUpdateAvailable() {
        if(!StringUtils.isEmpty(latestAvailableVersion)) {
            String actual = AppSettings.instance.getAppVersionName();
            if(latestAvailableVersion.compareTo(actual) > 0) {
                return true;
            }
        }
        return false;
    }

    public String getWhatsNewInUpdate() {
        return whatsNewInUpdate;
    }

    public String getSupportUrl() {
        return supportUrl;
    }

    public String getAboutUrl() {
        return aboutUrl;
    }

    public String getHowtoUrl() {
        return howtoUrl;
    }

    public String getFaqUrl() {
        return faqUrl;
    }

    public String getTabletHomeUrl() {
        return tabletHomeUrl;
    }

    /**
     * Values outside 1..2 become 1, e.g. "0" or "3" gives 1; non-numeric text throws before
     * assignment, leaving the old value.
     */
    final void setAdPosition(String value) {
        adPosition = Integer.parseInt(value);
        if(adPosition <= 0 || adPosition > 2) {
            adPosition = 1;
        }
    }

    final void setLocReportInterval(String value) {
        locReportInterval = Integer.parseInt(value);
    }

    public int getLocReportInterval() {
        return locReportInterval;
    }

    final void setFryRefresh(String value) {
        fryRefresh = Double.parseDouble(value);
    }

    public double getFryRefresh() {
        return fryRefresh;
    }

    final void setFryTTL(String value) {
        fryTTL = Integer.parseInt(value);
    }

    public int getFryTTL() {
        return fryTTL;
    }

    final void setFryPerFbn(String value) {
        fryPerFbn = Integer.parseInt(value);
    }

    public int getFryPerFbn() {
        return fryPerFbn;
    }

    final void setFryInventoryToKeep(String value) {
        fryInventoryToKeep = Integer.parseInt(value);
    }

    public int getFryInventoryToKeep() {
        return fryInventoryToKeep;
    }

    final void setFryReloadThreshold(String value) {
        fryReloadThreshold = Integer.parseInt(value);
    }

    public int getFryReloadThreshold() {
        return fryReloadThreshold;
    }

    final void setFbnRefresh(String value) {
        fbnRefresh = Double.parseDouble(value);
    }

    public double getFbnRefresh() {
        return fbnRefresh;
    }

    final void setFbnTTL(String value) {
        fbnTTL = Integer.parseInt(value);
    }

    public int getFbnTTL() {
        return fbnTTL;
    }

    final void setFbnMinInventory(String value) {
        fbnMinInventory = Integer.parseInt(value);
    }

    public int getFbnMinInventory() {
        return fbnMinInventory;
    }

    final void setFbnBatchWalkThroughs(String value) {
        fbnBatchWalkThroughs = Integer.parseInt(value);
    }

    public int getFbnBatchWalkThroughs() {
        return fbnBatchWalkThroughs;
    }

    final void setFbnForceRefreshInterval(String value) {
        fbnForceRefreshInterval = Integer.parseInt(value);
    }

    public int getFbnForceRefreshInterval() {
        return fbnForceRefreshInterval;
    }


    /**
     * A zero or negative interval from l.rprt turns reporting off.
     */
    public boolean shouldReportLocation() {
        return locReportInterval > 0;
    }

    public int getLandscapeAdPosition() {
        return landscapeAdPosition;
    }

    /**
     * Only 0 or 1 are kept; anything else becomes 1.
     */
    final void setLandscapeAdPosition(String value) {
        landscapeAdPosition = Integer.parseInt(value);
        if(landscapeAdPosition < 0 || landscapeAdPosition > 1) {
            landscapeAdPosition = 1;
        }
    }

    public int getAdPosition() {
        return adPosition;
    }

    /**
     * Cycles 1 → 2 → 0 → 1; 0 can be reached only through this method.
     */
    public void adFlipTest() {
        adPosition++;
        if (adPosition > 2) {
            adPosition = 0;
        }
    }

    public String getHowtoCallOut() {
        return howtoCallOut;
    }

    public String getHowtoCallOutNonUsCanada() {
        return howtoCallOutNonUsCanada;
    }

    public String getHowto500() {
        return howto500;
    }

    public String getHowtoCallIn() {
        return howtoCallIn;
    }


    public String getHowtoCallForward() {
        return howtoCallForward;
    }

    public String getHowtoSmsOut() {
        return howtoSmsOut;
    }

    public String getHowtoSmsForward() {
        return howtoSmsForward;
    }

    public int getIsLimit() {
        return isLimit;
    }

    void setIsLimit(int value) {
        isLimit = value;
    }

    public String getNsFix() {
        return nsFix;
    }

    /**
     * DnsCacheFixer.refresh runs only when the value changes, so reparsing the same config does
     * not trigger it again.
     */
    void setNsFix(String value) {
        if (!StringUtils.areEqual(nsFix, value)) {
            nsFix = value;
            DnsCacheFixer.refresh();
        }
    }

    public final void setEventTrackingEnabled(boolean enabled) {
        eventTrackingEnabled = enabled;
    }

    public boolean getEventTrackingEnabled() {
        return eventTrackingEnabled;
    }

    public final void setEventTrackingMPEnabled(boolean enabled) {
        eventTrackingMPEnabled = enabled;
    }

    public boolean getEventTrackingMPEnabled() {
        return eventTrackingMPEnabled;
    }

    public final void setEventTrackingMPBlocked(String blockedList) {
        eventTrackingMPBlocked = blockedList;
    }

    public String getEventTrackingMPBlocked() {
        return eventTrackingMPBlocked;
    }

    /**
     * Adds ';'-separated "name:count" pairs; pairs that don't split into exactly two parts on ':'
     * are skipped. E.g. "calls:5;bad;sms:3" puts calls → 5 and sms → 3. A non-numeric count
     * throws, and pairs added before it stay.
     */
    public final void setInviteTrigger(String triggerFormula) {
        String[] triggers = triggerFormula.split(";");
        for(String trigger : triggers) {
            String[] trigs = trigger.split(":");
            if(trigs.length == 2) {
                inviteTriggerFormula.put(trigs[0], Integer.parseInt(trigs[1]));
            }
        }
    }

    public String getCreditsBuyURL() {
        return creditsBuyURL;
    }

    public String getEventTrackingURL() {
        return eventTrackingURL;
    }

    public final void setEventTrackingURL(String eventTrackingURL_) {
        eventTrackingURL = eventTrackingURL_;
    }

    public String getAboutBuyPhoneWorld() {
        return aboutBuyPhoneWorld;
    }

    /**
     * AppFlags.isUs selects the per-minute text variant.
     */
    public String getCreditsAboutText() {
        return AppFlags.isUs() ? creditsAboutText : creditsAboutTextWorld;
    }

    public int getEventTrackingBatchSize() {
        return eventTrackingBatchSize;
    }

    public void setEventTrackingBatchSize(int eventTrackingBatchSize_) {
        eventTrackingBatchSize = eventTrackingBatchSize_;
    }

    public String getHttpAdUrl() {
        return httpAdUrl;
    }

    public String getHttpSipRegUrl() {
        return httpSipRegUrl;
    }

    public String getSipTosURL() {
        return sipTosURL;
    }

    public String getSipPrivacyURL() {
        return sipPrivacyURL;
    }

    public String getSipSupportURL() {
        return sipSupportURL;
    }

    public String getVerifyNumberText() {
        return verifyNumberText;
    }

    public String getVerifyCodeText() {
        return verifyCodeText;
    }

    public String getRegFacebookMessage() {
        return regFacebookMessage;
    }

    public String getRegCreditsMessage() {
        return regCreditsMessage;
    }

    public String getStartUsingNote() {
        return startUsingNote;
    }

    public int getStartUsingNoteTime() {
        return startUsingNoteTime;
    }

    /**
     * Called by init with the built-in ad and by parse for ad.native.default.
     */
    public void setDefaultNativeAd(String json) {
        NativeAdController.instance.setDefaultAdJson(json);
    }

    public long getCreditsExpirationCutoffDuration() {
        return creditsExpirationCutoffDuration;
    }

    public String getCreditsExpirationMessage() {
        return creditsExpirationMessage;
    }

    public String getCreditsExpirationPopup() {
        return creditsExpirationPopupMessage;
    }

    public String getTemporaryAccountMessage() {
        return temporaryAccountMessage;
    }

    public String getTemporaryAccountPopupMessage() {
        return temporaryAccountPopupMessage;
    }

    /**
     * The non-US region gets its own variant.
     */
    public String getLinkFBExtraMessage() {
        return AppSettings.getGeoForSipReg() == GeoForSipRegion.GeoForSipRegNonUS ?
               linkFBExtraMessageNonus : linkFBExtraMessage;
    }

    public String getLinkPhoneExtraMessage() {
        return linkPhoneExtraMessage;
    }

    public String getConfirmEmail() {
        return confirmEmail;
    }

    public String getConfirmEmailMessageCongrats() {
        return confirmEmailMessageCongratulations;
    }

    public String getConfirmEmailMessageConfirm() {
        return confirmEmailMessageConfirmation;
    }

    public String getCongratsInfoMessage() {
        return congratsInfoMessage;
    }

    /**
     * Choice order: non-US region first, then outbound-only when inbound isn't selected, then
     * inbound-only when outbound isn't selected, else the full message. E.g. a US user with only
     * outbound selected gets confirmBenefitsMessageOtb.
     */
    public String getConfirmBenefitsMessage() {
        return AppSettings.getGeoForSipReg() == GeoForSipRegion.GeoForSipRegNonUS ? confirmBenefitsMessageNonus :
               !UserSettings.instance.isInboundSelected() ? confirmBenefitsMessageOtb :
               !UserSettings.instance.isOutboundSelected() ? confirmBenefitsMessageInb : confirmBenefitsMessage;
    }

    /**
     * Same choice order as getConfirmBenefitsMessage.
     */
    public String getConfirmBenefitsConfirmed() {
        return AppSettings.getGeoForSipReg() == GeoForSipRegion.GeoForSipRegNonUS ? confirmBenefitsConfirmedNonus :
               !UserSettings.instance.isInboundSelected() ? confirmBenefitsConfirmedOtb :
               !UserSettings.instance.isOutboundSelected() ? confirmBenefitsConfirmedInb : confirmBenefitsConfirmed;
    }

    public String getResetPasswdMessage() {
        return resetPasswordMessage;
    }

    public String getConfirmThanksBut() {
        return confirmThanksBut;
    }

    /**
     * Same choice order as getConfirmBenefitsMessage.
     */
    public String getConfirmMoreMessage() {
        return AppSettings.getGeoForSipReg() == GeoForSipRegion.GeoForSipRegNonUS ? confirmMoreMessageNonus :
               !UserSettings.instance.isInboundSelected() ? confirmMoreMessageOtb :
               !UserSettings.instance.isOutboundSelected() ? confirmMoreMessageInb : confirmMoreMessage;
    }

    public String tapChat() {
        return tapChat;
    }

    public String getNonExistingAccountMessage() {
        return nonExistingAccountMessage;
    }

    public String getFbLoginFailureMessage() {
        return fbLoginFailure;
    }

    /**
     * Non-US and unavailable regions each get their own text; any other region gets the default.
     */
    public String getRegDialogMessage() {
        GeoForSipRegion geo = AppSettings.getGeoForSipReg();

        return geo == GeoForSipRegion.GeoForSipRegNonUS ? regDialogMessageNonus :
               geo == GeoForSipRegion.GeoForSipRegUnavailable ? regDialogMessageNotAvail :
               regDialogMessage;
    }

    public String getRateThisAppDialogMessage() {
        return rateThisAppDialogMessage;
    }

    public boolean isSipPictureMessagingAllowed() {
        return allowSipPictureMessaging;
    }

    private boolean shouldOfferLinkedAlternative = false;

    public boolean shouldOfferLinkedAlternative() {
        return shouldOfferLinkedAlternative;
    }

    /**
     * Any text other than "true" in any case turns the option off.
     */
    public void setShouldOfferLinkedAlternative(String value) {
        shouldOfferLinkedAlternative = Boolean.parseBoolean(value);
    }

    public String getNoMoreLimitsMessage() {
        return noMoreLimitsMessage;
    }

    public String getBWUpdateAllowedInclude() {
        return bwUpdateAllowedInclude;
    }

    public String getBWUpdateAllowedExclude() {
        return bwUpdateAllowedExclude;
    }

    public String getUnicodeWarning() {
        return unicodeWarning;
    }

    public String getSubsCancelMessage() {
        return subsCancelMessage;
    }
}
