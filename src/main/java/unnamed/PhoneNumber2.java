/*
 * A phone number value that keeps the text as given for display and an E.164-normalized form used
 * for equality, hashing, validity and area-code checks. It also holds a type and, for Custom type,
 * a free-text label. typeFromCode turns a numeric type code into a PhoneLabel.
 */
package unnamed;

import java.io.Serializable;

public final class PhoneNumber2 implements PhoneNumber, Serializable, Comparable {
    private String label;
    public final String number;
    /**
     * Kept as given; only formatNumber and isUnknown read it.
     */
    private String rawNumber;
    private PhoneLabel type;

    @Override
    public final int compareTo(Object object) {
        return byName.compare(this, (PhoneNumber) object);
    }

    protected PhoneNumber2() {
        this.label = null;
        this.number = null;
        this.rawNumber = null;
        this.type = null;
    }

    public PhoneNumber2(String str) {
        this(str, (String) null);
    }

    /**
     * Always gives Custom type, even with a null label, as the one-argument constructor and
     * fromRaw pass.
     */
    public PhoneNumber2(String str, String str2) {
        this.rawNumber = str;
        this.number = NameFormatter.toE164(str);
        this.label = str2;
        this.type = PhoneLabel.Custom;
    }

    public PhoneNumber2(String str, PhoneLabel phoneLabel) {
        this.rawNumber = str;
        this.number = NameFormatter.toE164(str);
        this.label = null;
        // A null type falls back to Custom.
        if (phoneLabel == null) {
            this.type = PhoneLabel.Custom;
        } else {
            this.type = phoneLabel;
        }
    }

    /**
     * Eight codes are mapped; any other code gives Custom, e.g. 7 gives Other while 0 or 9 give
     * Custom.
     */
    public static PhoneLabel typeFromCode(int code) {
        switch (code) {
            case 1:
                return PhoneLabel.Home;
            case 2:
                return PhoneLabel.Mobile;
            case 3:
                return PhoneLabel.Work;
            case 4:
                return PhoneLabel.WorkFax;
            case 5:
                return PhoneLabel.HomeFax;
            case 6:
                return PhoneLabel.Pager;
            case 7:
                return PhoneLabel.Other;
            case 12:
                return PhoneLabel.Main;
            default:
                return PhoneLabel.Custom;
        }
    }

    @Override
    public final String formatNumber(boolean E164) {
        return NameFormatter.formatForDisplay(this.rawNumber, true, E164);
    }

    public final boolean isUnknown() {
        return StringUtils.areEqual(this.rawNumber, "unknown");
    }

    /**
     * Compares only the normalized number, so type and label never affect equality; hashCode uses
     * the same field to stay consistent.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && (obj instanceof PhoneNumber2)) {
            return StringUtils.areEqual(this.number, PhoneNumber2.class.cast(obj).number);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.number.hashCode();
    }

    @Override
    public final String toString() {
        return formatNumber(false);
    }

    /**
     * Joins the normalized number with a fixed host suffix; String.valueOf turns a null number
     * into the text null.
     */
    @Override
    public final String getGuid() {
        return String.valueOf(this.number) + "@voice.google.com";
    }

    /**
     * Returns label text, not digits: the custom label for Custom type, otherwise the type's own
     * label.
     */
    @Override
    public final String getFullNumber() {
        if (this.type == PhoneLabel.Custom) {
            return this.label;
        }
        return this.type.label;
    }

    @Override
    public final PhoneLabel getLabel() {
        return this.type;
    }

    public static PhoneNumber2 fromRaw(String rawNumber) {
        return new PhoneNumber2(MessageUtils.extractNumber(rawNumber), (String) null);
    }

    /**
     * Returns the normalized number, not the rawNumber field.
     */
    @Override
    public final String getRawNumber() {
        return this.number;
    }

    /**
     * For +14155550100: longer than 5, starts with +1, and characters 2 to 5 give area code 415,
     * which the registry then checks.
     */
    @Override
    public final boolean isValid() {
        return this.number.length() > 5 && this.number.startsWith("+1") && AreaCodeRegistry.instance.isUsOrTollFree(Integer.parseInt(this.number.substring(2, 5)));
    }

    /**
     * Gives -1 when the number is shorter than 5, lacks the +1 prefix, or its three digits don't
     * parse, e.g. +1ab5550100.
     */
    public final int getAreaCode() {
        if (this.number.length() >= 5 && this.number.startsWith("+1")) {
            try {
                return Integer.parseInt(this.number.substring(2, 5));
            } catch (NumberFormatException unused) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Returns the first 8 characters, e.g. +14155550100 gives +1415555; shorter numbers or ones
     * not starting with +1 give null.
     */
    @Override
    public final String getSimpleNumber() {
        if (this.number.length() < 8 || this.number.indexOf("+1") != 0) {
            return null;
        }
        return this.number.substring(0, 8);
    }
}
