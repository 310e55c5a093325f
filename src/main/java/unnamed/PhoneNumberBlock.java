/*
 * Sends registration requests for phone numbers, phone and code verification, email resend and
 * email change, and turns the server's replies into RegistrationResult values for a
 * RegistrationListener. Each public request method builds an XmlElement inside
 * UiThreads.instance.executeInBackground and sends it with connection.sender.sendIq, passing a
 * reply listener and a failure listener. Replies, failures and IOExceptions from sending are all
 * routed through deliverResult, which runs the callback on the UI thread. Separately, a handler
 * for the "acc-confirm-options" stanza rebuilds the shared confirmation options in
 * PhoneRegistrationState and broadcasts them through MessageDispatcher. parsePhones is shared by
 * the two number-request paths to pull out the offered numbers and the suggested one.
 */
package unnamed;

import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works through the connection and getModule inherited from AbstractXmppModule, so every request
 * goes out on the connection given to the constructor.
 */
public class PhoneNumberBlock extends AbstractXmppModule {
    /**
     * Used only on the changeEmail path, to record an IOException thrown while sending.
     */
    static final Logger log = LoggerFactory.getLogger(PhoneNumberBlock.class);

    public PhoneNumberBlock(XmppConnection connection) {
        super(connection);
    }

    @Override
    public final void registerHandlers() {
        // Calls the superclass first so its own registrations still happen, and then adds the
        // confirmation-options handler.
        super.registerHandlers();
        // The listener only forwards to the static onAvailabilityChanged, which uses no instance
        // state.
        connection.registerHandler("acc-confirm-options", new StanzaListener() {
            @Override
            public void handle(XmlElement event) {
                onAvailabilityChanged(event);
            }
        });
    }

    /**
     * The flags are read on the thread that delivers the event, while the shared state is written
     * only inside the posted Runnable. For example, fb="yes" with sms="false" and no other flags
     * yields the set {fb}.
     */
    private static void onAvailabilityChanged(XmlElement event) {
        // Each flag counts only when its attribute matches "true" or "yes" as tested by StringUtils.areEqual.
        // Anything else, including an absent attribute, leaves that option out. An event with no
        // flags therefore still clears the stored options and marks them loaded.
        final StringSet options = new StringSet();
        if (StringUtils.areEqual(event.attributes.get("fb"), "true") || StringUtils.areEqual(event.attributes.get("fb"), "yes")){
            options.add("fb");
        }

        if (StringUtils.areEqual(event.attributes.get("purchase"), "true") || StringUtils.areEqual(event.attributes.get("purchase"), "yes")){
            options.add("purchase");
        }

        if (StringUtils.areEqual(event.attributes.get("sms"), "true") || StringUtils.areEqual(event.attributes.get("sms"), "yes")){
            options.add("sms");
        }

        if (StringUtils.areEqual(event.attributes.get("abtest_purchase"), "true") || StringUtils.areEqual(event.attributes.get("abtest_purchase"), "yes")){
            options.add("abtest_purchase");
        }

        // Posting to the UI thread means the clear, the refill and the loaded flag all happen
        // together in one UI-thread task, and UI-thread readers never see a half-filled set.
        UiThreads.postToUi(new Runnable() {
            @Override
            public void run() {
                StringSet current = PhoneRegistrationState.INSTANCE.confirmationOptions;
                // The existing set is cleared and refilled in place rather than replaced, so code
                // that already holds this StringSet reference sees the new contents.
                current.items.clear();
                current.items.addAll(options.items);
                // The flag is set only after the items are copied, so a reader that checks it
                // finds the set already filled.
                PhoneRegistrationState.INSTANCE.optionsLoaded = true;
                // Wraps the new options under the key "ao" and sends the returned value as the
                // payload of the "acc-con-opt-notification" notification.
                String hash = MessageDispatcher.instance.createBunchWith("ao", options);
                MessageDispatcher.instance.notifyAsync(this, "acc-con-opt-notification", hash);
            }
        });
    }

    /**
     * Reply handling works as follows. A null reply is a "fail" error. Status "ok" succeeds with
     * an empty result. Status "no-numbers" fails but carries the alternative numbers. Any other
     * status fails with the reply's reason, or a fixed text if there is none, and uses the status
     * as the code. For example, status="busy" with no reason gives "Failed to process your
     * request. Please contact support." with code "busy".
     */
    public final void requestPhoneNumber(final String phone, final boolean ewaEnabled,
                                         final long ewaTimestamp, final boolean inbSelected,
                                         final long inbCheckTs, final long inbAcceptTs,
                                         final long ngfiValue,
                                         final RegistrationListener callback){
        UiThreads.instance.executeInBackground(new Runnable() {
            @Override
            public void run() {
                XmlElement clientId = new XmlElement("gimme", null, null);
                clientId.attributes.put("xmlns", "http://www.elderix.com/rvs-p");
                clientId.attributes.put("phone", phone);
                // The ewa pair is sent only when the flag is set, so the ewa attribute, when
                // present, is always "true", and ewa-ts is left out entirely when the flag is
                // false.
                if (ewaEnabled) {
                    clientId.attributes.put("ewa", String.valueOf(ewaEnabled));
                    clientId.attributes.put("ewa-ts", String.valueOf(ewaTimestamp));
                }
                // These four values are always sent as decimal strings, even when zero; for
                // example, inbCheckTs 0 is sent as "0".
                clientId.attributes.put("inb-selected", String.valueOf(inbSelected));
                clientId.attributes.put("inb-check-ts", String.valueOf(inbCheckTs));
                clientId.attributes.put("inb-accept-ts", String.valueOf(inbAcceptTs));
                clientId.attributes.put("ngfi", String.valueOf(ngfiValue));

                try {
                    // Sent as a "get" IQ. The first listener handles the reply element, and the
                    // second handles the failure path with the element it receives.
                    connection.sender.sendIq("get", null, clientId.toString(), new StanzaListener() {
                        @Override
                        public void handle(XmlElement result) {
                            if (result == null) {
                                deliverResult(false, RegistrationResult.createFailure("Failed to get phone number", "fail"), callback);
                                return;
                            }
                            if (StringUtils.areEqual(result.attributes.get("status"), "ok")) {
                                RegistrationResult rr = new RegistrationResult();
                                deliverResult(true, rr, callback);
                            } else if (StringUtils.areEqual(result.attributes.get("status"), "no-numbers")) {
                                RegistrationResult rr = RegistrationResult.createFailure(("The requested number is not available"), "no-numbers");
                                // If the reply has no phones child, parsePhones returns two nulls,
                                // and both keys are then put with null values.
                                Pair<PhoneEntry, List<PhoneEntry>> parsed = parsePhones(result);
                                rr.put("SipRegBlock.phonesList", parsed.second);
                                rr.put("SipRegBlock.phonesSuggested", parsed.first);
                                deliverResult(false, rr, callback);
                            } else {
                                String err = result.attributes.get("reason");
                                err = (err == null ? "Failed to process your request. Please contact support." : err);
                                RegistrationResult rr = RegistrationResult.createFailure(err, result.attributes.get("status"));
                                deliverResult(false, rr, callback);
                            }
                        }
                    }, new StanzaListener() {
                        // The element passed to the failure listener is ignored; the user gets a
                        // fixed connectivity message with code "fail".
                        @Override
                        public void handle(XmlElement result) {
                            deliverResult(false, RegistrationResult.createFailure("Failed to request phone number, please check your Internet connection and try again.", "fail"), callback);
                        }
                    });
                } catch (IOException e) {
                    deliverResult(false, RegistrationResult.createFailure("Failed to request phone number", "fail"), callback);
                }
            }
        });
    }

    /**
     * When areaCode is null, no area-code attribute is added to the request. Status "ok" succeeds
     * with the offered list and the suggested number. Status "no-numbers" fails with the server's
     * reason as its message, which may be null, and attaches no alternatives, unlike
     * requestPhoneNumber. Any other status fails with the reason or a fixed text.
     */
    public final void listPhoneNumbers(final String areaCode, final RegistrationListener callback){
        UiThreads.instance.executeInBackground(new Runnable() {
            @Override
            public void run() {

                XmlElement clientId = new XmlElement("get-numbers", null, null);
                clientId.attributes.put("xmlns", "http://www.elderix.com/rvs-p");
                if (areaCode != null) {
                    clientId.attributes.put("area-code", areaCode);
                }

                try {
                    connection.sender.sendIq("get", null, clientId.toString(), new StanzaListener() {
                        @Override
                        public void handle(XmlElement result) {
                            if (result == null) {
                                deliverResult(false, RegistrationResult.createFailure("Failed to read phone numbers list", "fail"), callback);
                                return;
                            }
                            // The list and the suggested number are returned on success here,
                            // whereas requestPhoneNumber returns them only on "no-numbers".
                            if (StringUtils.areEqual(result.attributes.get("status"), "ok")) {
                                Pair<PhoneEntry, List<PhoneEntry>> parsed;
                                RegistrationResult rr = new RegistrationResult();
                                parsed = parsePhones(result);
                                rr.put("SipRegBlock.phonesList", parsed.second);
                                rr.put("SipRegBlock.phonesSuggested", parsed.first);

                                deliverResult(true, rr, callback);
                            } else if (StringUtils.areEqual(result.attributes.get("status"), "no-numbers")) {
                                RegistrationResult rr = RegistrationResult.createFailure((result.attributes.get("reason")), "no-numbers");
                                deliverResult(false, rr, callback);
                            } else {
                                String err = result.attributes.get("reason");
                                err = (err == null ? "Failed to process your request. Please contact support." : err);
                                RegistrationResult rr = RegistrationResult.createFailure(err, result.attributes.get("status"));
                                deliverResult(false, rr, callback);
                            }
                        }
                    }, new StanzaListener() {
                        @Override
                        public void handle(XmlElement result) {
                            deliverResult(false, RegistrationResult.createFailure("Failed to retrieve phone numbers, please check your Internet connection and try again.", "fail"), callback);
                        }
                    }
                    );
                } catch (IOException e) {
                    deliverResult(false, RegistrationResult.createFailure("Failed to retrieve phone numbers", "fail"), callback);
                }
            }
        });
    }

    /**
     * Unlike the other requests, no status attribute is read. A reply element named "error" gives
     * a failure whose message is that element's text, and any other reply succeeds with an empty
     * result.
     */
    public final void resendEmail(final RegistrationListener callback){
        UiThreads.instance.executeInBackground(new Runnable() {
            @Override
            public void run() {

                XmlElement id = new XmlElement("resend-email", null, null);
                id.attributes.put("xmlns", "http://www.elderix.com/rvs-p");

                try {
                    connection.sender.sendIq("get", null, id.toString(), new StanzaListener() {
                        @Override
                        public void handle(XmlElement result) {
                            if ( StringUtils.areEqual(result.name, "error")) {
                                deliverResult(false, RegistrationResult.createFailure((result.text), "fail"), callback);
                            } else {
                                RegistrationResult rr = new RegistrationResult();
                                deliverResult(true, rr, callback);
                            }
                        }
                    }, new StanzaListener() {
                        @Override
                        public void handle(XmlElement result) {
                            deliverResult(false, RegistrationResult.createFailure("Failed to resend email.", "fail"), callback);
                        }
                    }
                    );
                } catch (IOException e) {
                    deliverResult(false, RegistrationResult.createFailure("Failed to resend confirmation email.", "fail"), callback);
                }
            }
        });
    }

    /**
     * On "ok", the reply's length attribute is parsed as an int and returned under "length"; for
     * example, length="6" gives the Integer 6.
     */
    public final void verifyPhone(final String phone, final RegistrationListener callback){
        UiThreads.instance.executeInBackground(new Runnable() {
            @Override
            public void run() {

                XmlElement clientId = new XmlElement("verify-client-phone", null, null);
                clientId.attributes.put("xmlns", "http://www.elderix.com/rvs-p");
                clientId.attributes.put("phone", phone);

                try {
                    connection.sender.sendIq("get", null, clientId.toString(), new StanzaListener() {
                        @Override
                        public void handle(XmlElement result) {
                            if (result == null) {
                                deliverResult(false, RegistrationResult.createFailure("Failed to verify phone number", "fail"), callback);
                                return;
                            }
                            if (StringUtils.areEqual(result.attributes.get("status"), "ok")) {
                                String length = result.attributes.get("length");
                                RegistrationResult rr = new RegistrationResult();
                                rr.put("length", Integer.parseInt(length));
                                deliverResult(true, rr, callback);
                            } else {
                                // The error message prefers the reply's text body, then its reason
                                // attribute, and only then the fixed text below; the status is
                                // used as the error code.
                                String err = (result.text != null ? result.text : result.attributes.get("reason"));
                                err = (err == null ? "Failed to send a verification code. Please try again." : err);
                                RegistrationResult rr = RegistrationResult.createFailure(err, result.attributes.get("status"));
                                deliverResult(false, rr, callback);
                            }
                        }
                    }, new StanzaListener() {
                        @Override
                        public void handle(XmlElement result) {
                            deliverResult(false, RegistrationResult.createFailure("Failed to process your request. Please contact support.", "fail"), callback);
                        }
                    }
                    );
                } catch (IOException e) {
                    deliverResult(false, RegistrationResult.createFailure("Failed to process your request. Please contact support.", "fail"), callback);
                }
            }
        });
    }

    /**
     * Sent as a "set" IQ whose email travels as a child text element rather than as an attribute.
     * Errors are reported under the "error" key of a plain RegistrationResult instead of through
     * createFailure.
     */
    public final void changeEmail(final String email, final RegistrationListener callback){
        UiThreads.instance.executeInBackground(new Runnable(){
           @Override
           public void run() {
               XmlElement clientId = new XmlElement("new-email-start", null, null);
               clientId.attributes.put("xmlns","http://www.elderix.com/rvs-p");
               clientId.addChild(XmlElement.textElement("email", email));

               try{
                   connection.sender.sendIq("set", null, clientId.toString(), new StanzaListener() {
                       @Override
                       public void handle(XmlElement result) {
                           // Any reply counts as success, and the callback's onSuccess receives
                           // null instead of a RegistrationResult.
                           deliverResult(true, null, callback);
                       }
                   }, new StanzaListener() {
                       @Override
                       public void handle(XmlElement result) {
                           RegistrationResult rr = new RegistrationResult();
                           // The error text comes from the failure element's "error" child when
                           // there is one; otherwise a generic hint is used.
                           rr.put("error", result.getChild("error") == null ? "please try again or contact support" : result.getChild("error").text);
                           deliverResult(false, rr, callback);
                       }
                   });
               }catch (IOException e){
                   // This is the only path in the class that logs; the user then gets the same
                   // generic hint as the failure listener.
                   log.error("change error", e);
                   RegistrationResult rr = new RegistrationResult();
                   rr.put("error", "please try again or contact support");
                   deliverResult(false, rr, callback);
               }
           }
        });
    }

    /**
     * On "ok", success is reported and a vCard update is requested from the AvatarLoader2 module.
     * Other statuses fail with the reply's text, then its reason, then a fixed wrong-code message,
     * and use the status as the code.
     */
    public final void verifyCode(final String code, final RegistrationListener callback){
        UiThreads.instance.executeInBackground(new Runnable() {
            @Override
            public void run() {

                XmlElement clientId = new XmlElement("verify-client-code", null, null);
                clientId.attributes.put("xmlns", "http://www.elderix.com/rvs-p");
                clientId.attributes.put("code", code);

                try {
                    connection.sender.sendIq("get", null, clientId.toString(), new StanzaListener() {
                        @Override
                        public void handle(XmlElement result) {
                            if (result == null) {
                                deliverResult(false, RegistrationResult.createFailure("Failed to process your request. Please contact support.", "fail"), callback);
                                return;
                            }
                            if (StringUtils.areEqual(result.attributes.get("status"), "ok")) {
                                RegistrationResult rr = new RegistrationResult();
                                deliverResult(true, rr, callback);
                                // deliverResult only posts the callback, so requestVCardUpdate
                                // starts on the current thread before onSuccess has necessarily
                                // run.
                                getModule(AvatarLoader2.class).requestVCardUpdate();

                            } else {
                                String err = (result.text != null ? result.text : result.attributes.get("reason"));
                                err = (err == null ? "Wrong verification code. Please try again." : err);
                                RegistrationResult rr = RegistrationResult.createFailure(err, result.attributes.get("status"));
                                deliverResult(false, rr, callback);
                            }
                        }
                    }, new StanzaListener() {
                        @Override
                        public void handle(XmlElement result) {
                            deliverResult(false, RegistrationResult.createFailure("Failed to process your request. Please contact support.", "fail"), callback);
                        }
                    }
                    );
                } catch (IOException e) {
                    deliverResult(false, RegistrationResult.createFailure("Failed to request phone number", "fail"), callback);
                }
            }
        });
    }

    /**
     * The success flag picks onSuccess or onError, and either call runs on the UI thread through
     * postToUi. The callback is dereferenced without a check, so every caller must pass a non-null
     * listener.
     */
    private static void deliverResult(final boolean success, final RegistrationResult result, final RegistrationListener callback){
        UiThreads.postToUi(new Runnable() {
            @Override
            public void run() {
                if (success){
                    callback.onSuccess(result);
                } else {
                    callback.onError(result);
                }
            }
        });
    }

    // Returns the suggested phone (if any) and all offered phones from the "phones" child.
    private static Pair<PhoneEntry, List<PhoneEntry>> parsePhones(XmlElement result) {

        // Without a phones child, both parts of the pair are null rather than an empty list, and
        // callers store these nulls as they are.
        XmlElement child = result.getChild("phones");
        if (child == null) {
            return new Pair<PhoneEntry, List<PhoneEntry>>(null, null);
        }
        List<PhoneEntry> phonesList = new ArrayList<PhoneEntry>();
        PhoneEntry phonesSuggested = null;
        // Only children named "phone" become entries, and all other child elements are skipped.
        for (XmlElement phone : child.children) {
            if (StringUtils.areEqual("phone", phone.name)) {
                PhoneEntry p = new PhoneEntry();
                p.number = phone.text;
                // An empty or absent location attribute is stored as null so
                // that consumers see a single "no location" value.
                p.location = StringUtils.isEmpty(phone.attributes.get("location")) ? null : phone.attributes.get("location");
                // Any non-empty suggested attribute, whatever its text, marks the entry. If
                // several entries are marked, the last one wins; for example, if the second and
                // third phones are both marked, the third is returned.
                if (!StringUtils.isEmpty(phone.attributes.get("suggested"))) {
                    phonesSuggested = p;
                }
                // The suggested entry is also added to the list as the same object, so it appears
                // in both parts of the result.
                phonesList.add(p);
            }
        }
        // first is the suggested entry, which may be null, and second is the full list, which is
        // empty when no phone children are present.
        return new Pair<PhoneEntry, List<PhoneEntry>>(phonesSuggested, phonesList);
    }
}
