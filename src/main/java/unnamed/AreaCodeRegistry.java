package unnamed;

import com.elderix.intandroid.ElderixApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Scanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Table of three-digit area codes, indexed directly by code 0 to 999.
 */
public class AreaCodeRegistry {

    private static final Logger LOG = LoggerFactory.getLogger(AreaCodeRegistry.class);

    public static final AreaCodeRegistry instance = new AreaCodeRegistry();
    private final AreaCodeInfo[] areaCodes = new AreaCodeInfo[1000];

    protected AreaCodeRegistry() {
    }

    public final void loadAsync() {
        UiThreads.instance.executeInBackground(new Runnable() {
            @Override
            public final void run() {
                loadAreaCodes();
            }
        });
    }

    /**
     * Synchronized with isUsOrTollFree so lookups never see a half-filled entry during loading.
     */
    final synchronized void loadAreaCodes() {
        try
        {
            InputStream codeStream = ElderixApplication.getAppContext().getAssets().open("area_codes.csv");
            Scanner s = new Scanner(codeStream);
            try {
                while (s.hasNextLine()) {
                    final List<String> fields = ActivityThemer.splitCsvLine(s.nextLine());
                    final String[] values = fields.toArray(new String[fields.size()]);

                    // Strips non-digits; an empty result makes parseInt throw
                    // NumberFormatException, which is not caught here.
                    values[0] = values[0].replaceAll("[^\\d]", "");

                    final int idx = Integer.parseInt(values[0]);
                    // Codes out of range are skipped; a later line for the same code overwrites
                    // the earlier one.
                    if (idx > 999 || idx < 0) {
                        continue;
                    }

                    if (areaCodes[idx] == null) {
                        areaCodes[idx] = new AreaCodeInfo();
                    }

                    final AreaCodeInfo ai = areaCodes[idx];
                    ai.code = idx;
                    // Rows need at least five fields, else the index throws and ends loading.
                    values[2] = values[2].replaceAll("\"", "");
                    values[3] = values[3].replaceAll("\"", "");
                    if (values[3].length() == 0) {
                        ai.region = "";
                    }
                    else if (values[3].equals("US")) {
                        ai.region = "US";
                    }
                    else if (values[3].equals("CANADA")) {
                        ai.region = "CANADA";
                    }
                    else {
                        ai.region = values[3];
                    }

                    values[4] = values[4].replaceAll("\"", "");

                    if (values[4].length() == 0) {
                        ai.type = "";
                    }
                    else if (values[4].equals("TF")) {
                        ai.type = "TF";
                    }
                    else {
                        ai.type = values[4];
                    }
                }

            } finally {
                s.close();
            }
        } catch (IOException e) {
            // asset not readable: registry stays empty
        }
    }

    /**
     * True for US region, toll-free or premium entries; unloaded or out-of-range codes give false.
     */
    public final synchronized boolean isUsOrTollFree(final int areaCode)
    {
        if (areaCode > 999 || areaCode < 0)
            return false;

        boolean result = false;
        final AreaCodeInfo ai = areaCodes[areaCode];
        if (ai != null && ai.code == areaCode) {
            if (ai.region.equals("US")) {
                result = true;
            }
            else if (ai.type.equals("TF")) {
                result = true;
            }
            else if (ai.type.equals("Premium Services")) {
                result = true;
            }
        }

        return result;
    }

}
