/*
 * Static helpers used across the app: a Gson setup limited to annotated fields, a process-wide
 * cache of font assets, unit and random-number math, SMS part counting, minutes left until
 * midnight, preference access and keyboard hiding. Every method is static, and the only state a
 * method changes is the typeface map, which fills on the first request for each asset name. SMS
 * counting is the one multi-step path: get_number_of_sms asks get_data_coding whether every
 * character lies in the two character-set strings, counts code points with count_char_utf8_text,
 * then divides by the part sizes held in the int_* fields.
 */
package se.belveza.Infoping.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RandomHelper {


    /*
    ####################################################
    Request codes
    ####################################################
     */

    public static final int CREATE_RESPONSE_TYPE_REQUEST_CODE = 4215;
    public static final int SELECT_RESPONSE_TYPE_REQUEST_CODE = 6875;
    public static final int SELECT_RECIPIENTS_REQUEST_CODE = 7305;

    public static final int RegistrationCompleteRequestCode = 2581;
    public static final int RegistrationRequestCode = 3894;


    /*
    ####################################################
    MessageSettings request codes
    ####################################################
     */

    public static final int MESSAGE_SETTINGS_DELIVERY_TYPE_SELECTION_REQUEST_CODE = 8751;
    public static final int MESSAGE_SETTINGS_REMINDER_AFTER_SENT_SELECTION_REQUEST_CODE = 1432;
    public static final int MESSAGE_SETTINGS_REMINDER_BEFORE_END_SELECTION_REQUEST_CODE = 1433;
    public static final int MESSAGE_SETTINGS_DETAILED_STATISTICS_SELECTION_REQUEST_CODE = 1434;

    //region Constants
    public static String apiBaseURL = "https://service.example/REST/";
    /**
     * The value ends with "function=", so a caller appends a function name directly and it becomes
     * that query parameter's value.
     */
    public static String newApiBaseURL = "https://service.example/REST2/ask/Q/json/?function=";

    /**
     * These are the per-message limits get_number_of_sms uses: a message fits in one part up to
     * the single value, and above it the count is divided by the multi value and rounded up.
     */
    private static int int_single_utf8 = 70;
    private static int int_multi_utf8 = 67;
    private static int int_single_gsm7 = 160;
    private static int int_multi_gsm7 = 153;

    /**
     * The map is static and never cleared, so a loaded Typeface stays here for the life of the
     * process, keyed by its asset file name.
     */
    private static HashMap<String, Typeface> cachedTypefaces = new HashMap<>();

    private int ESC_INDEX = 27;
    //endregion

    //region JSON
    public static Gson getGson() {
        // A new Gson is built on each call from getGsonBuilder, so both methods apply the same
        // field rules.
        return getGsonBuilder().create();
    }

    public static GsonBuilder getGsonBuilder() {
        // Only fields marked @Expose are read or written, and Java field names map to lower-case
        // underscore JSON keys, so messageKey becomes message_key.
        return new GsonBuilder().
                excludeFieldsWithoutExposeAnnotation().
                setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
    }
    //endregion

    //region Fonts
    private static Typeface getTypeface(Context context, String typefaceName) {
        // The first request for a name loads the asset through the given context, and later
        // requests return the cached Typeface whatever context they pass. If the asset is missing,
        // createFromAsset throws and nothing is stored.
        if (!cachedTypefaces.containsKey(typefaceName)) {
            cachedTypefaces.put(typefaceName, Typeface.createFromAsset(context.getAssets(), typefaceName));
        }

        return cachedTypefaces.get(typefaceName);
    }

    /**
     * Each accessor from here on passes a fixed asset file name, which must match a file in the
     * app's assets exactly, including case.
     */
    public static Typeface semplicitaPro(Context context) {
        return getTypeface(context, "CanadaType-SemplicitaPro.otf");
    }

    public static Typeface semplicitaProBold(Context context) {
        return getTypeface(context, "CanadaType-SemplicitaProBold.otf");
    }

    public static Typeface semplicitaProItalic(Context context) {
        return getTypeface(context, "CanadaType-SemplicitaProItalic.otf");
    }

    public static Typeface openSansBold(Context context) {
        return getTypeface(context, "OpenSans-Bold.ttf");
    }

    public static Typeface openSansBoldItalic(Context context) {
        return getTypeface(context, "OpenSans-BoldItalic.ttf");
    }

    public static Typeface openSansExtraBold(Context context) {
        return getTypeface(context, "OpenSans-ExtraBold.ttf");
    }

    public static Typeface openSansExtraBoldItalic(Context context) {
        return getTypeface(context, "OpenSans-ExtraBoldItalic.ttf");
    }

    public static Typeface openSansItalic(Context context) {
        return getTypeface(context, "OpenSans-Italic.ttf");
    }

    public static Typeface openSansLight(Context context) {
        return getTypeface(context, "OpenSans-Light.ttf");
    }

    public static Typeface openSansLightItalic(Context context) {
        return getTypeface(context, "OpenSans-LightItalic.ttf");
    }

    public static Typeface openSansRegular(Context context) {
        return getTypeface(context, "OpenSans-Regular.ttf");
    }

    public static Typeface openSansSemiBold(Context context) {
        return getTypeface(context, "OpenSans-Semibold.ttf");
    }

    public static Typeface openSansSemiBoldItalic(Context context) {
        return getTypeface(context, "OpenSans-SemiboldItalic.ttf");
    }

    public static Typeface fontAwesome(Context context) {
        return getTypeface(context, "fontawesome-webfont.ttf");
    }
    //endregion


    /*
    ####################################################
    Math stuff
    ####################################################
     */
    public static int randInt(int min, int max) {

        // NOTE: Usually this should be a field rather than a method
        // variable so that it is not re-seeded every call.
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        return rand.nextInt((max - min) + 1) + min;

    }

    public static int dpToPx(int dp, Context c) {

        // The value is scaled by the screen's reported horizontal dpi over the 160 dpi baseline
        // and then rounded: at an xdpi of 320, 10 dp gives round(10 * 2.0) = 20 px.
        return Math.round(dp * (c.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));

    }


    /*
    ####################################################
    SMS stuff
    ####################################################
    */
    static String BASIC_SET = "@£$¥èéùìòÇ\nØø\rÅå?_?????????1bÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ`¿abcdefghijklmnopqrstuvwxyzäöñüà";
    /**
     * Both sets are searched only with indexOf, so all that matters is whether a character appears
     * in the string, not where it appears.
     */
    static String EXTENSION_SET = "````````````````````^```````````````````{}`````\\````````````[~]`|````````````````````````````````````€``````````````````````````";

    /**
     * Empty text counts as one part. Null text, or any other exception, gives 0:
     * count_char_utf8_text swallows its own failure, but get_data_coding then throws, and the
     * catch below resets the count.
     */
    public static int get_number_of_sms(String to_phone_numbers_msg) {


        // Count sms parts to send message
        int sms_count = 0;
        try {
            int count_all = count_char_utf8_text(to_phone_numbers_msg);
            // An empty data coding string means every character is in either the basic set or the
            // extension set.
            boolean isBasicGsm7 = get_data_coding(to_phone_numbers_msg).equals("");

            sms_count = 1;
            if (isBasicGsm7 == true) {
                // An extension-set character takes two septets: the escape and the character.
                for (char ch_msg : to_phone_numbers_msg.toCharArray()) {
                    // In this branch any character that is not in the basic set must be in the
                    // extension set, so each one adds one more to the count: 159 basic characters
                    // plus one extension character count as 161.
                    if (BASIC_SET.indexOf(ch_msg) == -1) count_all++;
                }
                // Up to 160 counted characters stay in one part. 161 gives ceil(161 / 153) = 2,
                // and 307 gives ceil(307 / 153) = 3.
                if (count_all > int_single_gsm7) {
                    double ceil_dbl = (double) count_all / (double) int_multi_gsm7;
                    sms_count = Double.valueOf(Math.ceil(ceil_dbl)).intValue();
                }
            } else {
                // Outside the two sets only code points are counted: 70 stay in one part, 71 gives
                // ceil(71 / 67) = 2, and 135 gives 3.
                if (count_all > int_single_utf8) {
                    double ceil_dbl = (double) count_all / (double) int_multi_utf8;
                    sms_count = Double.valueOf(Math.ceil(ceil_dbl)).intValue();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            sms_count = 0;
        }
        return sms_count;

    }

    static int count_char_utf8_text(String str_text) {

        // Counts code points: UTF-32 uses four bytes per character
        int count = 0;
        try {
            // Because the count is in four-byte units, a surrogate pair such as an emoji counts as
            // one character, whereas the loops in get_number_of_sms step through UTF-16 chars.
            byte[] bytes = str_text.getBytes("UTF-32"); // no BOM in resulting byte array
            int utf32length = bytes.length;
            count = utf32length / 4;
        } catch (Exception ex) {
            // On failure, including null input, the count stays 0.
            ex.printStackTrace();
        }
        return count;

    }

    /**
     * The method returns "8" when any character is missing from both sets and "" otherwise, so an
     * empty message yields "".
     */
    static String get_data_coding(String message) {

        // Compare the message characters with the basic and extension sets.
        // If all are found in the two sets the message is basic GSM 7bit

        Boolean isBasicGsm7 = true;

        // Extended ('UTF-8')
        String data_coding = "8";

        char[] arr_message = message.toCharArray();
        // The loop does not stop at the first miss, and once the flag turns false it never turns
        // back to true.
        for (char ch_msg : arr_message) {
            if (BASIC_SET.indexOf(ch_msg) == -1) {
                if (EXTENSION_SET.indexOf(ch_msg) == -1) {
                    // Special character found that is not inside any of the two character sets, set data coding to UTF-8
                    isBasicGsm7 = false;
                }
            }
        }

        if (isBasicGsm7 == true) {
            data_coding = "";
        }

        return data_coding;
    }

    /*
    ####################################################
    Midnight time calculation
    ####################################################
     */

    public static int minutesToMidnight() {
        // The current hour and minute are read in the device's default time zone.
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // The target time is parsed from this fixed string, and with "00:00" both the pattern
        // check and the range check below pass.
        String token = "00:00";
        Pattern p = Pattern.compile("(\\d{2}):(\\d{2})");
        Matcher m = p.matcher(token);
        if (!m.matches()) {
            throw new IllegalArgumentException("Invalid time format: " + token);
        }

        int hours = Integer.parseInt(m.group(1));
        int minutes = Integer.parseInt(m.group(2));

        if (hours < 24 && minutes < 60) {
            int interval = hours * 60;
            interval = interval + minutes;

            // The current time of day, in minutes, is subtracted from the target time in minutes.
            interval = interval - (hour * 60 + minute);
            // A negative result wraps by one day: at 22:30 the interval is 0 - 1350 = -1350, and
            // adding 1440 gives 90. At exactly 00:00 the result is 0, so the range is 0 to 1439.
            if (interval < 0) {
                interval = interval + 24 * 60;
            }
            return interval;
        } else {
            throw new IllegalArgumentException("Invalid time format: " + token);
        }
    }


    /*
    ####################################################
    Misc
    ####################################################
     */

    public static SharedPreferences getSharedPref(Context context) {

        // Every call opens the same private preferences file, named prefs, so all callers share
        // one set of keys.
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

    }



    public static void hideSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager)
                v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token is used with no flags, so the view must be attached to a window
        // for the token to refer to one.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void hideSoftKeyboard(Activity a) {
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);

        // If nothing has focus there is no window token to pass, and the method does nothing.
        View v = a.getCurrentFocus();

        if (v != null) {
            imm.hideSoftInputFromWindow(a.getCurrentFocus().getWindowToken(), 0);
        }

    }


}
