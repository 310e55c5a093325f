package unnamed;

import android.telephony.PhoneNumberUtils;

public final class NameFormatter {
    private static final char[][][] formatRulesByCountry = new char[100][][];
    private static final String[] dialPrefixes = new String[100];
    private static char[][] formatRules;
    private static String areaCode;
    private static String dialPrefix;
    private static String internationalPrefix;
    private static int countryCode;
    private static int rawCountryCode;
    private static boolean isNorthAmerica;

    static {
        final char[][] na = new char[][]{
            "+1 (###) ###-####".toCharArray(), "1 (###) ###-####".toCharArray(),
            "011 $".toCharArray(), "###-####".toCharArray(), "(###) ###-####".toCharArray()
        };
        formatRulesByCountry['\u0001'] = na;
        final char[][] uk = new char[][]{
            "+44 #### ######".toCharArray(), "00 $".toCharArray(), "0#### ######".toCharArray(),
            "0#### - ######".toCharArray()
        };
        formatRulesByCountry[44] = uk;
        final char[][] jp = new char[][]{
            "+81 (#) #### #######".toCharArray(), "001 $".toCharArray(),
            "(0#) #######".toCharArray(), "(0#) #### ####".toCharArray()
        };
        formatRulesByCountry[81] = jp;
        final char[][] fr = new char[][]{
            "+33 # ## ## ## ##".toCharArray(), "00 $".toCharArray(),
            "0# ## ## ## ##".toCharArray(),
        };
        formatRulesByCountry[33] = fr;
        final char[][] gr = new char[][]{
            "+49 (30) ## ## ##".toCharArray(), "+49 (40) ## ## ##".toCharArray(), "+49 (69) ## ## ##".toCharArray(), "+49 (30) #### ####".toCharArray(), "+49 (40) #### ####".toCharArray(), "+49 (69) #### ####".toCharArray(),
            "+49 (3####) ## ## ##".toCharArray(),
            "+49 (###) ## ## ##".toCharArray(),
            "+49 (###) #### ####".toCharArray(),
            "00 $".toCharArray(),
            "(030) ## ## ##".toCharArray(), "(040) ## ## ##".toCharArray(), "(069) ## ## ##".toCharArray(), "(030) #### ####".toCharArray(), "(040) #### ####".toCharArray(), "(069) #### ####".toCharArray(),
            "(03####) ## ## ##".toCharArray(),
            "(0###) ## ## ##".toCharArray(),
            "(0###) #### ####".toCharArray(),
            "## ## ##".toCharArray(),
            "#### ####".toCharArray()
        };
        formatRulesByCountry[49] = gr;
        final char[][] mx = new char[][]{
            "+52 1 55 #### ####".toCharArray(), "+52 1 81 #### ####".toCharArray(), "+52 1 33 #### ####".toCharArray(), "+52 55 #### ####".toCharArray(), "+52 81 #### ####".toCharArray(), "+52 33 #### ####".toCharArray(),
            "+52 1 ### ### ####".toCharArray(),
            "+52 ### ### ####".toCharArray(),
            "00 $".toCharArray(),
            "1 55 #### ####".toCharArray(), "1 81 #### ####".toCharArray(), "1 33 #### ####".toCharArray(),
            "1 ### ### ####".toCharArray(),
            "55 #### ####".toCharArray(), "81 #### ####".toCharArray(), "33 #### ####".toCharArray(),
            "### ### ####".toCharArray()
        };
        formatRulesByCountry[52] = mx;
        final char[][] cn = new char[][]{
            "+86 10 #### - ####".toCharArray(), "+86 2# #### - ####".toCharArray(), "+86 1## - #### - ####".toCharArray(), "+86 ### - ### - ####".toCharArray(), "+86 ### - #### - ####".toCharArray(),
            "10 #### - ####".toCharArray(), "2# #### - ####".toCharArray(), "1## - #### - ####".toCharArray(), "### - ### - ####".toCharArray(), "### - #### - ####".toCharArray()
        };
        formatRulesByCountry[86] = cn;
        final char[][] in = new char[][]{
            "+91 11 #### ####".toCharArray(), "+91 22 #### ####".toCharArray(), "+91 33 #### ####".toCharArray(), "+91 44 #### ####".toCharArray(), "+91 20 #### ####".toCharArray(), "+91 40 #### ####".toCharArray(), "+91 79 #### ####".toCharArray(), "+91 80 #### ####".toCharArray(),
            "+91 9# ## ######".toCharArray(),
            "+91 ### ### ####".toCharArray(),
            "11 #### ####".toCharArray(), "22 #### ####".toCharArray(), "33 #### ####".toCharArray(), "44 #### ####".toCharArray(), "20 #### ####".toCharArray(), "40 #### ####".toCharArray(), "79 #### ####".toCharArray(), "80 #### ####".toCharArray(),
            "9# ## ######".toCharArray(),
            "### ### ####".toCharArray()
        };
        formatRulesByCountry[91] = in;
        final char[][] se = new char[][]{
            "+46 8 ## ## ##".toCharArray(), "+46 8 ### ## ##".toCharArray(), "+46 8 ### ### ##".toCharArray(), "+46 33 ## ## ##".toCharArray(), "+46 33 ### ## ##".toCharArray(), "+46 16 ## ## ##".toCharArray(), "+46 16 ### ## ##".toCharArray(), "+46 26 ## ## ##".toCharArray(), "+46 26 ### ## ##".toCharArray(), "+46 31 ## ## ##".toCharArray(), "+46 31 ### ## ##".toCharArray(), "+46 42 ## ## ##".toCharArray(), "+46 42 ### ## ##".toCharArray(), "+46 36 ## ## ##".toCharArray(), "+46 36 ### ## ##".toCharArray(), "+46 54 ## ## ##".toCharArray(), "+46 54 ### ## ##".toCharArray(), "+46 13 ## ## ##".toCharArray(), "+46 13 ### ## ##".toCharArray(), "+46 46 ## ## ##".toCharArray(), "+46 46 ### ## ##".toCharArray(), "+46 40 ## ## ##".toCharArray(), "+46 40 ### ## ##".toCharArray(), "+46 11 ## ## ##".toCharArray(), "+46 11 ### ## ##".toCharArray(), "+46 19 ## ## ##".toCharArray(), "+46 19 ### ## ##".toCharArray(), "+46 90 ## ## ##".toCharArray(), "+46 90 ### ## ##".toCharArray(), "+46 18 ## ## ##".toCharArray(), "+46 18 ### ## ##".toCharArray(), "+46 21 ## ## ##".toCharArray(), "+46 21 ### ## ##".toCharArray(), "+46 7## ## ## ##".toCharArray(), "+46 ### ## ## ##".toCharArray(),
            "08 ## ## ##".toCharArray(), "08 ### ## ##".toCharArray(), "08 ### ### ##".toCharArray(), "033 ## ## ##".toCharArray(), "033 ### ## ##".toCharArray(), "016 ## ## ##".toCharArray(), "016 ### ## ##".toCharArray(), "026 ## ## ##".toCharArray(), "026 ### ## ##".toCharArray(), "031 ## ## ##".toCharArray(), "031 ### ## ##".toCharArray(), "042 ## ## ##".toCharArray(), "042 ### ## ##".toCharArray(), "036 ## ## ##".toCharArray(), "036 ### ## ##".toCharArray(), "054 ## ## ##".toCharArray(), "054 ### ## ##".toCharArray(), "013 ## ## ##".toCharArray(), "013 ### ## ##".toCharArray(), "046 ## ## ##".toCharArray(), "046 ### ## ##".toCharArray(), "040 ## ## ##".toCharArray(), "040 ### ## ##".toCharArray(), "011 ## ## ##".toCharArray(), "011 ### ## ##".toCharArray(), "019 ## ## ##".toCharArray(), "019 ### ## ##".toCharArray(), "090 ## ## ##".toCharArray(), "090 ### ## ##".toCharArray(), "018 ## ## ##".toCharArray(), "018 ### ## ##".toCharArray(), "021 ## ## ##".toCharArray(), "021 ### ## ##".toCharArray(), "07## ## ## ##".toCharArray(), "0### ## ## ##".toCharArray(),
            "## ##".toCharArray(),
            "## ## ##".toCharArray(), "### ## ##".toCharArray()
        };
        formatRulesByCountry[46] = se;
        final char[][] ru = new char[][]{
            "+7 (3439) ##-##-##".toCharArray(), "+7 (35146) #-##-##".toCharArray(), "+7 (###) ###-##-##".toCharArray(),
            "#-##-##".toCharArray(), "##-##-##".toCharArray(), "###-##-##".toCharArray(),
            "8 (###) ###-##-##".toCharArray(), "(###) ###-##-##".toCharArray()
        };
        formatRulesByCountry[7] = ru;

        for (int i = 0; i < 100; ++i)
            dialPrefixes[i] = "00";
        dialPrefixes['\u0001'] = "011";
        dialPrefixes['Q'] = "010";
        dialPrefixes[7] = "810";

        setCountryCode("1");
    }

    public static String toE164(String input) {
        if (StringUtils.isEmpty(input)) return "";
        input = input.trim();
        if (input.length() == 0) return "";
        final char c0 = input.charAt(0);

        if (c0 == '+') {
            input = input.substring(1).trim();
            if (input.length() == 0) return "";
            return "+" + PhoneNumberUtils.stripSeparators(input);
        }

        input = PhoneNumberUtils.stripSeparators(input);

        if (c0 == '0') {
            // international prefix
            if (countryCode == 1) {
                // 011 - nanp
                if (input.startsWith("011")) {
                    return "+" + input.substring(3);
                }
                return input;
            } else {
                // 00 - everything else
                if (input.startsWith("00")) {
                    return "+" + input.substring(2);
                }
                // domestic prefix
                if (countryCode != 39) input = input.substring(1);
                return "+" + countryCode + input;
            }
        }

        // compare length of the network portion only
        int numberLength = PhoneNumberUtils.extractNetworkPortion(input).length();

        // prepend country code
        if (countryCode == 1) {
            if (numberLength == 7) {
                if (!StringUtils.isEmpty(areaCode)) return "+1" + areaCode + input;
            } else if (numberLength == 10) {
                return "+1" + input;
            } else if (numberLength == 11 && c0 == '1') {
                return '+' + input;
            }
        } else if (StringUtils.isEmpty(areaCode))
            return "+" + countryCode + input;
        else
            return "+" + countryCode + areaCode + input;
        return input;
    }

    public static String formatForDisplay(String input, boolean unknownIfEmpty, boolean hide) {
        String postdial;
        String number;
        boolean lookupCountry;
        boolean replacedPrefix;
        char[][] rules;

        hide = hide && isNorthAmerica;
        number = PhoneNumberUtils.extractNetworkPortion(input);
        postdial = PhoneNumberUtils.extractPostDialPortion(input);
        number = PhoneNumberUtils.stripSeparators(number);
        if (StringUtils.isEmpty(number)) {
            input = unknownIfEmpty ? "Unknown" : "";
            return input;
        }

        lookupCountry = true;
        rules = formatRules;

        if (dialPrefix != null && number.startsWith(dialPrefix)) {
            number = '+' + number.substring(dialPrefix.length());
            replacedPrefix = true;
            hide = false;
        } else {
            replacedPrefix = false;
        }

        if (number.length() > 3 && number.charAt(0) == '+') {
            lookupCountry = number.startsWith(internationalPrefix);
            if (!lookupCountry) {
                // possible country prefix
                for (int i = 2; i > 0; --i) {
                    final int cc;
                    try {
                        cc = Integer.parseInt(number.substring(1, i + 1));
                    } catch (RuntimeException ignore) {
                        continue;
                    }
                    final char[][] cr = formatRulesByCountry[cc];
                    if (cr != null) {
                        rules = cr;
                        hide = false;
                        break;
                    }
                }
            }
        }

        if (hide && lookupCountry) {
            // try to remove country code
            if (number.startsWith(internationalPrefix)) {
                number = number.substring(internationalPrefix.length());
            }
            // try to remove area code
            if (NameFormatter.areaCode != null && number.startsWith(NameFormatter.areaCode)) {
                number = number.substring(NameFormatter.areaCode.length());
            }
        }

        if (rules != null) {
            boolean done;

            final char[] numArr = number.toCharArray();
            final int numLen = numArr.length;
            final StringBuilder output = new StringBuilder(numLen << 1);
            done = false;

            for (char[] rule : rules) {
                // try possible pattern
                final int ruleLen = rule.length;
                // match against pattern
                int iRule = 0, iNum = 0;
                boolean skip = false;
                while (!skip && iNum < numLen && iRule < ruleLen) {
                    char c;
                    final char nc = numArr[iNum];
                    c = rule[iRule++];
                    final boolean literalMatch;
                    // markers
                    if ((c >= '0' && c <= '9') || (c == '+') ||
                        (c == '*') || (c == '#') || (c == ';') || (c == ',')) {
                        literalMatch = true;
                    } else {
                        literalMatch = false;
                    }

                    switch (c) {
                        case '#':
                            // match number pattern
                            if ((nc < '0' || nc > '9')) {
                                skip = true;
                                break;
                            }
                            output.append(nc);
                            iNum++;
                            break;

                        case '$':
                            // skip rest of pattern and return what is left of phone number
                            output.append(number.substring(iNum));
                            iNum = numLen;
                            break;

                        default:
                            // match against actual digits
                            if (literalMatch) {
                                // literal digit or dial character must match exactly
                                if (nc != c) {
                                    skip = true;
                                    break;
                                }
                                output.append(nc);
                                iNum++;
                            } else {
                                // match against mask char
                                output.append(c);
                                // consume the separator if the number has it
                                if (nc == c) iNum++;
                            }
                    }
                }
                // if full phone number has not matched
                if (iNum != numLen) {
                    output.setLength(0);
                    continue;
                }
                done = true;
                number = output.toString();
                break;
            }
            if (!done) number = PhoneNumberUtils.formatNumber(number);
        } else {
            number = PhoneNumberUtils.formatNumber(number);
        }
        if (!StringUtils.isEmpty(number) && replacedPrefix && number.charAt(0) == '+') {
            number = dialPrefix + " " + number.substring(1);
        }
        return number + postdial;
    }

    public static void setCountryCode(String countryCode) {
        if (StringUtils.isEmpty(countryCode)) return;
        if (countryCode.charAt(0) == '+') {
            countryCode = countryCode.substring(1);
        }
        int code;
        try {
            code = Integer.parseInt(countryCode);
        } catch (NumberFormatException e) {
            code = 1;
        }
        if (code == 0) code = 1;
        rawCountryCode = code;
        if (code >= 1000 && code < 2000) {
            // 1xxx encodes a NANP area code
            NameFormatter.countryCode = 1;
            NameFormatter.areaCode = Integer.toString(code - 1000);
        } else if (code != NameFormatter.countryCode) {
            NameFormatter.countryCode = code;
            NameFormatter.areaCode = null;
        }
        NameFormatter.internationalPrefix = '+' + Integer.toString(NameFormatter.countryCode);
        NameFormatter.isNorthAmerica = NameFormatter.countryCode == 1;

        if (NameFormatter.countryCode < 100) {
            NameFormatter.dialPrefix = NameFormatter.dialPrefixes[NameFormatter.countryCode];
            NameFormatter.formatRules = NameFormatter.formatRulesByCountry[NameFormatter.countryCode];
        } else {
            NameFormatter.dialPrefix = "00";
            NameFormatter.formatRules = null;
        }
    }

    /** The number without separators (post-dial ',' and ';' stay). */
    public static String normalize(String input) {
        return PhoneNumberUtils.stripSeparators(input);
    }

    /**
     * The leading part of the raw number that normalizes to base, keeping the raw separators:
     * ("(555) 123-4567,89", "5551234567") gives "(555) 123-4567".
     */
    public static String baseNumber(String raw, String base) {
        int digits = 0, i = 0;
        while (i < raw.length() && digits < base.length()) {
            if (PhoneNumberUtils.isNonSeparator(raw.charAt(i)))
                digits++;
            i++;
        }
        return raw.substring(0, i);
    }

    public static void setAreaCode(String areaCode) {
        if (NameFormatter.rawCountryCode != 1) return;
        if (areaCode != null && areaCode.length() == 0) {
            areaCode = null;
        }
        NameFormatter.areaCode = areaCode;
    }
}
