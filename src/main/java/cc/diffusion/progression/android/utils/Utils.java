/*
 * Static helpers for the Android client: colour and text formatting, parsing, padding, hashing,
 * preference access, temp-folder housekeeping, text downloads, device diagnostics and support
 * e-mails. Most preference reads and writes go through the ProgressionDao singleton for the given
 * Context. A separate pair of helpers reads the platform's default SharedPreferences instead. The
 * support path runs in order: sendLog asks for a description, then on a worker thread calls zipLog
 * to pack the log files and the database, then sendEmail, which builds its body from
 * getClientVersion and getStatusDetails. The public static formatters and CURRENCY_FORMAT are
 * shared by every caller of the class.
 */
package cc.diffusion.progression.android.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.LoginActivity;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.component.GpsStatus;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.tasks.TasksCalendarActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.firebase.CrashlyticsKeys;
import cc.diffusion.progression.android.firebase.CrashlyticsUtils;
import cc.diffusion.progression.android.service.GpsService;
import cc.diffusion.progression.ws.mobile.auth.Cie;
import cc.diffusion.progression.ws.mobile.auth.CieConfig;
import cc.diffusion.progression.ws.mobile.auth.CieConfigKey;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.location.Location;
import cc.diffusion.progression.ws.mobile.task.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public final class Utils {

	/**
	 * Log4j logger shared by every helper; the worker thread started by sendLog also uses it to
	 * report outcomes.
	 */
	private static final Logger log = Logger.getLogger(Utils.class);

    /**
     * Date time format.
     */
    public static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Two-digit year, month and day with no separators.
     */
    public static final SimpleDateFormat SHORT_DATE_FORMAT = new SimpleDateFormat("yyMMdd");

    /**
     * Date format.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Time format.
     */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");


    /**
     * Chunk size in bytes used by copyLarge when the caller gives no buffer.
     */
    private static final int DEFAULT_BUFFER_SIZE = 4096;
    /**
     * The 64-bit FNV offset basis and prime from the published FNV hash definition, used only by
     * fnv_1_hash.
     */
    private static final long fnv_hash_offset_basis = 0xcbf29ce484222325L;
    private static final long fnv_hash_prime = 1099511628211L;
    /**
     * Number format shared by formatCurrency; it is set up once in the static block below and is
     * mutable, so changing it affects every later call.
     */
    public static DecimalFormat CURRENCY_FORMAT = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
    /**
     * End-of-stream marker returned by InputStream.read; copy also returns it when the byte count
     * does not fit in an int.
     */
    private static final int EOF = -1;

    static {
        // Starts from French-Canadian symbols and then forces '.' as decimal and a space as
        // grouping separator, so 1234.5 formats as "1 234.50".
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(new Locale("fr", "CA"));
        dfs.setDecimalSeparator('.');
        dfs.setGroupingSeparator(' ');
        CURRENCY_FORMAT.setDecimalFormatSymbols(dfs);
        // Between 2 and 5 decimals with half-up rounding: "3" becomes "3.00" and "0.123456"
        // becomes "0.12346".
        CURRENCY_FORMAT.setMaximumFractionDigits(5);
        CURRENCY_FORMAT.setMinimumFractionDigits(2);
        CURRENCY_FORMAT.setRoundingMode(RoundingMode.HALF_UP);
    }


    /**
     * Only static members, so the constructor is private to block instances.
     */
    private Utils() {
    }

    /**
     * Reads the defaultText colour resource through the Resources of the given Context.
     */
    public static int getDefaultColor(Context context) {
        return context.getResources().getColor(R.color.defaultText);
    }

    /**
     * Return a text color readable on the given color: the default text color on light colors,
     * white on dark ones.
     *
     * @param context
     * @param defaultColor
     * @return
     */
    public static int getReadableColor(Context context, int defaultColor) {

        // A colour int of 0 (fully transparent black) is treated as "no colour" and gets the
        // default text colour.
        if (defaultColor == 0) {
            return context.getResources().getColor(R.color.defaultText);
        }

        int brightness;

        final String white = "#ffffffff";
        // Perceived brightness from weighted RGB (0.299, 0.587, 0.114), rounded to 0..255; yellow
        // (255,255,0) gives 226 and blue (0,0,255) gives 29.
        brightness = (int) Math.round(Color.red(defaultColor) * 0.299 + Color.green(defaultColor) * 0.587 + Color.blue(defaultColor) * 0.114);

        int light = 255 - brightness;

        // Light backgrounds (brightness above 150, so light below 105) get the default text
        // colour: yellow gives light 29 and takes it, while blue gives 226 and falls through to
        // white.
        if (light < 105) {
            return context.getResources().getColor(R.color.defaultText);
        } else {
            return Color.parseColor(white);
        }
    }


    /**
     * Resolves the property path named by the mobile configuration's txListNumber on the task,
     * through getTaskPropertyPathNullSafe. When that path is "duration" and the value parses as a
     * long, it is shown as days, hours and minutes via formatDurationWithDays. Otherwise the raw
     * text or "N/A" is returned.
     */
    public static String getTaskTxListNumber(ProgressionDao dao, Task task, ProgressionActivity activity) {
        String txListNumber = dao.getMobileConf().txListNumber;
        String result = Utils.getTaskPropertyPathNullSafe(dao, task, txListNumber);

        if ("duration".equalsIgnoreCase(txListNumber) && GenericValidator.isLong(result)) {
            return formatDurationWithDays(Long.parseLong(result), activity);
        }
        return result;
    }

    /**
     * Returns the String.valueOf of the value found at the path, or "N/A" when the value is null
     * or the lookup throws anything; callers never see an exception from here.
     */
    public static String getTaskPropertyPathNullSafe(ProgressionDao dao, Task task, String path) {
        String result = "N/A";

        try {
            Object obj = RecordsUtils.getPropertyPathValue(dao, task, path);

            if (obj != null) {
                result = String.valueOf(obj);
            }
        } catch (Exception e) {
            // ignore this.
        }

        return result;
    }

	/**
	 * Generate UUID.
	 *
	 * @return String
	 */
	public static String createUID() {
		return UUID.randomUUID().toString();
	}

    /**
     * Convenience form that tests the current moment against the range.
     */
    public static boolean isDateInRange(Calendar startCalendar, Calendar endCalendar) {
        Calendar now = Calendar.getInstance();
        return isDateInRange(startCalendar, endCalendar, now);
    }

    /**
     * Inclusive range test that also handles ranges wrapping past their end, such as a night
     * shift. Equal start and end always match. A start before the end needs start <= now <= end. A
     * start after the end matches when now <= end or now >= start: with start 22:00 and end 06:00,
     * both 23:00 and 05:00 match, 12:00 does not. Equality uses Calendar.equals, not just the time
     * value.
     */
    public static boolean isDateInRange(Calendar startCalendar, Calendar endCalendar, Calendar currentTime) {
        boolean flag = false;

        if (startCalendar.equals(endCalendar)) {
            flag = true;
        } else if (startCalendar.before(endCalendar)) {
            if ((currentTime.after(startCalendar) || currentTime.equals(startCalendar))
                    && (currentTime.before(endCalendar) || currentTime.equals(endCalendar))) {
                flag = true;
            }
        } else if (startCalendar.after(endCalendar)) {
            if ((currentTime.before(endCalendar) || currentTime.equals(endCalendar))
                    || (currentTime.after(startCalendar) || currentTime.equals(startCalendar))) {
                flag = true;
            }
        }

        return flag;
    }

    /**
     * Returns an empty string for anything GenericValidator does not accept as a double. Otherwise
     * the text is formatted from a BigDecimal, not a double, so CURRENCY_FORMAT rounds the exact
     * decimal value.
     */
    public static String formatCurrency(String unitPrice) {
        if (GenericValidator.isDouble(unitPrice)) {
            return CURRENCY_FORMAT.format(new BigDecimal(unitPrice));
        }
        return "";
    }

    /**
     * Pads on the left with zeros up to len; "42" with 5 gives "00042", and a string already at
     * least len long is returned unchanged.
     */
    public static String padLeft(String src, int len) {
        if (src.length() >= len) {
            return src;
        }

        int padding = len - src.length();
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < padding; i++) {
            sb.append('0');
        }

        sb.append(src);

        return sb.toString();
    }

    /**
     * Pads on the right with zeros, not spaces: "42" with 5 gives "42000"; longer or equal strings
     * are returned as they are.
     */
    public static String padRight(String s, int n) {
        if (s.length() >= n) {
            return s;
        }

        int padding = n - s.length();
        StringBuffer sb = new StringBuffer(s);

        for (int i = 0; i < padding; i++) {
            sb.append('0');
        }

        return sb.toString();
    }

    /**
     * 64-bit hash of the string's bytes in the platform default charset, so equal strings give
     * equal values on the same platform.
     */
    public static long hashcode64(String s) {
        return fnv_1_hash(s.getBytes());
    }

    /**
     * FNV-1 order: each byte multiplies first and then XORs into the hash; the long multiplication
     * wraps silently on overflow, which the algorithm relies on.
     */
    private static long fnv_1_hash(byte[] value) {
        long hval = fnv_hash_offset_basis;
        for (int i = 0; i < value.length; i++) {
            hval *= fnv_hash_prime;
            hval ^= value[i];
        }
        return hval;
    }

    /**
     * Starts a new plain thread for each call; nothing joins it or reports its failure back to the
     * caller.
     */
    public static void run(Runnable r) {
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Builds today's Calendar at the given hour and minute with seconds and milliseconds cleared;
     * "7:05" gives 07:05:00.000 today. A blank time falls back to defaultTime, and the chosen text
     * must contain a colon with integers on both sides, or substring or parseInt throws.
     */
    public static Calendar parseTime(String time, String defaultTime) {

        if (StringUtils.isBlank(time)) {
            time = defaultTime;
        }

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        int index = time.indexOf(":");
        String hour = time.substring(0, index);
        String minute = time.substring(index + 1);

        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
        cal.set(Calendar.MINUTE, Integer.parseInt(minute));

        return cal;
    }

    public static String formatFileSize(long fileSize) {

        // Up to 1024 bytes the raw count is shown. Above that it is divided by 1024 or 1024*1024
        // with two decimals, half-down: 1536 gives "1.50 kb", 1025 gives "1.00 kb". Dividing by a
        // power of two always ends, so BigDecimal.divide needs no MathContext.
        if (fileSize <= 1024) {
            return fileSize + " b";
        } else if (fileSize <= 1024 * 1024) {
            return newBigDecimal(fileSize)
                    .divide(newBigDecimal(1024)).setScale(2, BigDecimal.ROUND_HALF_DOWN) + " kb";
        } else {
            return newBigDecimal(fileSize).divide(newBigDecimal(1024 * 1024))
                    .setScale(2, BigDecimal.ROUND_HALF_DOWN) + " mb";
        }
    }

    /**
     * Returns the versionName of this app's package, or null after logging when the package
     * manager cannot find it.
     */
    public static String getVersionName(Context context) {
        String version = null;

        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            log.error("Error", e);
        }

        return version;
    }

    /**
     * Same check as below, opening the login screen when the session is not valid.
     */
    public static boolean validateCurrentSession(Context context) {
        return validateCurrentSession(context, true);
    }

    /**
     * A session is valid only when the UID preference is non-blank and the DAO returns a profile.
     * The profile lookup runs only when the UID check passes, because of the short-circuit ||.
     */
    public static boolean validateCurrentSession(Context context, boolean showLoginActivity) {
        boolean valid = true;

        if (GenericValidator.isBlankOrNull(getPreference(context, ProgressionPreference.UID, null))
                || ProgressionDao.getInstance(context).getProfile(true) == null) {
            valid = false;

            if (showLoginActivity) {
                LoginActivity.showLoginActivity(context);
            }
        }

        return valid;
    }

    /**
     * Returns null instead of throwing when the text is not a number.
     */
    public static Double parseDouble(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

	/**
	 * Returns null for unparsable text; Long.parseLong also throws NumberFormatException on null,
	 * so null input gives null here too.
	 */
	public static Long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

	/**
	 * Upper-cases the first character in the default locale and lower-cases the rest with French
	 * rules, so "hÉLLO" becomes "Héllo"; null or blank input comes back as is.
	 */
	public static String capitalize(String str) {
		if (GenericValidator.isBlankOrNull(str)) {
			return str;
		}

		return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase(Locale.FRENCH);
	}

    /**
     * Returns the copied byte count, or -1 when it exceeds Integer.MAX_VALUE; neither stream is
     * closed here.
     */
    public static int copy(InputStream input, OutputStream output) throws IOException {
        long count = copyLarge(input, output);
        if (count > Integer.MAX_VALUE) {
            return EOF;
        }
        return (int) count;
    }

    public static long copyLarge(InputStream input, OutputStream output) throws IOException {
        return copyLarge(input, output, new byte[DEFAULT_BUFFER_SIZE]);
    }

    /**
     * Reads until read returns -1 and writes only the n bytes actually filled each time, so a
     * short read never writes stale buffer data.
     */
    public static long copyLarge(InputStream input, OutputStream output, byte[] buffer) throws IOException {
        long count = 0;
        int n = 0;
        while (EOF != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Opens both files and delegates to the stream version, which closes them; a missing source or
     * unwritable target is only logged.
     */
    public static void copyfile(String srFile, String dtFile) {
        File f1 = new File(srFile);
        File f2 = new File(dtFile);
        try {
            copyfile(new FileInputStream(f1), new FileOutputStream(f2));
        } catch (FileNotFoundException ex) {
            log.error(ex.getMessage() + " in the specified directory.");
        }
    }

    /**
     * Copies until read returns 0 or less, then closes both streams; the finally block closes them
     * again quietly so they are released on every path, including a failed copy.
     */
    public static void copyfile(InputStream in, OutputStream out) {
        try {
            int len;
            byte[] buf = new byte[1024];
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            System.out.println("File copied.");
        } catch (FileNotFoundException ex) {
            log.error(ex.getMessage() + " in the specified directory.");
        } catch (IOException ex) {
            log.error("Error copy file", ex);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Goes through String.valueOf so a double keeps its short decimal form: 0.1 becomes exactly
     * 0.1 instead of the long binary expansion new BigDecimal(0.1) would give.
     */
    public static BigDecimal newBigDecimal(Object value) {
        return new BigDecimal(String.valueOf(value));
    }

    /**
     * Replace special character like accents or cedilla to their simple equivalent.
     *
     * @param input
     * @return
     */
    public static String replaceAccents(CharSequence input) {

        if (input == null) {
            return null;
        }

        // NFD splits accented letters into a base letter plus combining marks, and the regex then
        // drops every non-ASCII char: "é" becomes "e", "ç" becomes "c", while a char with no ASCII
        // base, such as "ß", is removed entirely.
        return Normalizer.normalize(input, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }

    public static void savePreference(Context context, ProgressionPreference key, String value) {
        // The server value is also recorded under the cie_server key through CrashlyticsUtils
        // before it is stored.
        if (key == ProgressionPreference.SERVER) {
            CrashlyticsUtils.getInstance().setValue(CrashlyticsKeys.cie_server, value);
        }

        ProgressionDao.getInstance(context).savePreference(key.toString(), value);
    }

    public static void savePreference(Context context, String key, String value) {
        ProgressionDao.getInstance(context).savePreference(key, value);
    }

    /**
     * The key's toString is the stored name; a missing entry yields an empty string.
     */
    public static String getPreference(Context context, ProgressionPreference key) {
        return ProgressionDao.getInstance(context).getPreference(key.toString(), "");
    }

	public static String getPreference(Context context, ProgressionPreference key, String defaultValue) {
		return getPreference(context, key.toString(), defaultValue);
	}

	public static String getPreference(Context context, String key) {
		return getPreference(context, key, "");
	}

	public static String getPreference(Context context, String key, String defaultValue) {
		return ProgressionDao.getInstance(context).getPreference(key, defaultValue);
	}

	/**
	 * Reads the platform's default SharedPreferences, a different store from the DAO-backed
	 * getPreference methods, so values saved with savePreference are not visible here.
	 */
	public static String getSharedPreference(Context context, ProgressionPreference key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key.toString(), defaultValue);
    }

	public static boolean getSharedPreferenceBoolean(Context context, ProgressionPreference key, boolean defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key.toString(), defaultValue);
	}

    /**
     * The separator goes only between elements: ["a","b"] with "," gives "a,b", and an empty list
     * gives "".
     */
    public static String join(List<String> collection, String separator) {
        StringBuilder stringBuilder = new StringBuilder();
        String usedSeparator = "";

        for (String str : collection) {
            stringBuilder.append(usedSeparator).append(str);
            usedSeparator = separator;
        }

        return stringBuilder.toString();
    }

    /**
     * Splits on every separator and keeps empty pieces: "a,,b" gives ["a","","b"], "a," gives
     * ["a",""]. Null or empty text gives an empty list, not a list with one empty string.
     */
    public static List<String> split(String strings, char separator) {
        List<String> result = new ArrayList<String>();

        if (StringUtils.isNotEmpty(strings)) {

            // Each pass takes the text before the first separator and continues after it; whatever
            // is left after the last separator is added after the loop.
            while (strings.indexOf(separator) >= 0) {
                result.add(strings.substring(0, strings.indexOf(separator)));
                strings = strings.substring(strings.indexOf(separator) + 1);
            }

            result.add(strings);
        }

        return result;
    }

    /**
     * The tmp folder under the app's external files directory, created with any missing parents on
     * first use.
     */
    public static File getTempDirectory(Context context) {
        File tempDir = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/tmp/");

        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }

        return tempDir;
    }

    /**
     * Path string with a trailing slash, which callers can append file names to; it does not
     * create the folder.
     */
    public static String getStaticDirectoryName(Context context) {
        return context.getExternalFilesDir(null).getAbsolutePath() + "/static/";
    }

    public static File getStaticDirectory(Context context) {
        File staticDir = new File(getStaticDirectoryName(context));

        if (!staticDir.exists()) {
            staticDir.mkdirs();
        }

        return staticDir;
    }

    /**
     * Deletes the top-level files of the app temp folder except names in exclusion, then
     * everything in the public temp folder with no exclusions. When exceptSignatureAndLogo is
     * true, the logo and signature names are added to the caller's own list, so a list passed in
     * is changed. Any exception, such as a null listing, silently ends the work, and the second
     * folder is then skipped.
     */
    public static void deleteTempFiles(Context context, boolean exceptSignatureAndLogo, List<String> exclusion) {

        if (exclusion == null) {
            exclusion = new ArrayList<String>();
        }

        if (exceptSignatureAndLogo) {
            exclusion.add("cie_logo.png");
            exclusion.add("my_signature");
        }

        try {
            for (File f : getTempDirectory(context).listFiles()) {
                if (!exclusion.contains(f.getName())) {
                    f.delete();
                }
            }

            for (File f : new File(getPublicTempDirectory(context)).listFiles()) {
                f.delete();
            }
        } catch (Exception e) {
            // ignore this.probably no files to delete.
        }
    }

    /**
     * Opposite of deleteTempFiles: only files in the temp folder whose names appear in the list
     * are deleted, and errors are ignored.
     */
    public static void deleteTempFilesFromList(Context context, List<String> list) {
        try {
            for (File f : getTempDirectory(context).listFiles()) {
                if (list.contains(f.getName())) {
                    f.delete();
                }
            }
        } catch (Exception e) {
            // ignore this.probably no files to delete.
        }
    }

    /**
     * Downloads a text file line by line, optionally rewriting each line with the processor and
     * saving the result under filename in destinationDirectory. Any failure is logged, never
     * thrown.
     */
    public static void getTextFileFromWeb(Context context, String filename, String directoryPath, File destinationDirectory, LineProcessor processor) {
        //retrieve files from web
        String protocol = getPreference(context, ProgressionPreference.PROTOCOL, "http");
        String urlString;

        if (directoryPath.startsWith("http:") || directoryPath.startsWith("https")) {
            urlString = String.format("%s/%s", directoryPath, filename);
        } else {
            urlString = String.format("%s://%s/%s/%s", protocol, getPreference(context, ProgressionPreference.SERVER), directoryPath, filename);
        }

        if (log.isDebugEnabled()) {
            log.debug("url=" + urlString);
        }

        InputStream in = null;
        PrintWriter out = null;

        try {
            URL url = new URL(urlString);
            File file = null;
            if (destinationDirectory != null) {
                file = new File(destinationDirectory, filename);
            }

            if (file != null && log.isDebugEnabled()) {
                log.debug("Saving file " + filename + " to " + file.getAbsoluteFile());
            }

            URLConnection uc = url.openConnection();
            // Only the read timeout is set, to 30 seconds; the connect timeout stays at the
            // URLConnection default.
            uc.setReadTimeout(30000);
            if (file != null) {
                out = new PrintWriter(file);
            }
            in = uc.getInputStream();

            Scanner scanner = new Scanner(in);

            try {
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();

                    if (processor != null) {
                        line = processor.processLine(line);
                    }

                    // With no destination directory, lines are still read and passed to the
                    // processor but nothing is written.
                    if (file != null) {
                        out.println(line);
                    }
                }
            } finally {
                scanner.close();
            }

            in.close();

            if (out != null) {
                out.close();
            }
        } catch (Exception e) {
            // problem fetching the static file, we skip it.
            log.error("Error fetching static files for offline print", e);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }

    }

	/**
	 * Returns 0 when this app's package info cannot be read.
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * One-line description such as "Android <release> Version: <name> (<code>) (<Brand> <model>
	 * <product>)". When package info cannot be read the version part is empty, leaving two spaces
	 * in the middle.
	 */
	public static String getClientVersion(Context context) {
        String info = "";

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            info = String.format("Version: %s (%d)", pi.versionName, pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // keep the version info empty
        }


        // Get the Android version
        String androidVersion = Build.VERSION.RELEASE;

        return "Android " + androidVersion + " " + info + " (" + Utils.capitalize(Build.BRAND) + " " + Build.MODEL + " " + Build.PRODUCT + ")";
    }


    /**
     * Builds the ordered name/value rows shown for diagnostics and copied into support e-mails by
     * sendEmail. Rows named "-----" with a null value act as section separators. A missing profile
     * leaves its rows empty or omitted.
     */
    public static List<Property> getStatusDetails(Context context) {
        ProgressionDao dao = ProgressionDao.getInstance(context);

        Profile profile = dao.getProfile(false);

        List<Property> result = new ArrayList<Property>();

        String username = getPreference(context, ProgressionPreference.USERNAME);

        result.add(new Property("Username", username));

        if (profile != null && profile.getHumanResource() != null) {
            String hr = profile.getHumanResource().getLabel();
            result.add(new Property("HR", hr));
        }

        if (profile != null && profile.getUserRef() != null) {
            String userRef = profile.getUserRef().getLabel();
            result.add(new Property("User", userRef));
        }

        String phoneLang = Locale.getDefault().toString();
        result.add(new Property("Phone Lang", phoneLang));

        try {
            TimeZone timezone = TimeZone.getDefault();
            // Current offset, including daylight time, converted to whole hours truncated toward
            // zero, so UTC-03:30 shows as "GMT-3". Positive offsets get an explicit "+" and zero
            // shows as "GMT0".
            long diffhours = TimeUnit.MILLISECONDS.toHours(timezone.getOffset(System.currentTimeMillis()));
            String timezoneInfo = timezone.getID() + " [GMT" + (diffhours > 0 ? "+" : "") + diffhours + "]";
            result.add(new Property("Timezone", timezoneInfo));
        } catch (Exception e) {
            log.error("Unable to read timezone info");
            result.add(new Property("Timezone", "Unable to read time zone info"));
        }

        String serverDesc = context.getString(R.string.server);
        String serverValue = String.format("%s://%s", getPreference(context, ProgressionPreference.PROTOCOL, "http"), getPreference(context, ProgressionPreference.SERVER));
        result.add(new Property(serverDesc, serverValue));

        String companyDesc = context.getString(R.string.shortCompany);
        String company = profile != null && profile.getCie() != null ? profile.getCie().getDescription() : "";
        result.add(new Property(companyDesc, company));

        String role = profile != null && profile.getRole() != null ? profile.getRole().getLabel() : "";
        result.add(new Property("Role", role));

        String lang = profile != null ? profile.getLanguage() : "";
        result.add(new Property("Lang", lang));

        String mobileConf = dao.getMobileConf() != null ? dao.getMobileConf().getLabel() : "";
        result.add(new Property("MobileConf", mobileConf));

        String uid = getPreference(context, ProgressionPreference.UID, "");
        result.add(new Property("UID", uid));

        String deviceId = getPreference(context, ProgressionPreference.DEVICE_ID, "");
        result.add(new Property("PIN", deviceId));

        result.add(new Property("-----", null));

        String basicMode = getGpsStatus();
        result.add(new Property("Tracking", basicMode));

        StringBuilder location = new StringBuilder();
        Location lastLocation = GpsService.getLastLocation();
        if (lastLocation != null) {
            location.append(lastLocation.getLatitude()).append("/").append(lastLocation.getLongitude()).append(" [").append(lastLocation.getSource()).append("]");
        }

        result.add(new Property("Last location", location.toString()));

        String lastLocationUpdate = GpsService.getLastLocationUpdate() != null ? DATETIME_FORMAT.format(new Date(GpsService.getLastLocationUpdate().getTimeInMillis())) : "";
        result.add(new Property("Last location update", lastLocationUpdate));

        String locationProvider = GpsService.getCurrentProvider();
        result.add(new Property("Location provider", locationProvider));

        // The background location permission exists only from Android 10 (API 29), so that row is
        // added only there; granted permissions show as "X", others as empty text.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            String gpsPermissionBackground = GpsService.isGpsPermissionGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ? "X" : "";
            result.add(new Property("GPS permission background", gpsPermissionBackground));
        }

        String gpsPermission = GpsService.isGpsPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION) ? "X" : "";
        result.add(new Property("GPS permission", gpsPermission));

        result.add(new Property("-----", null));

        Integer outbox = dao.getCommandEntriesCount(null);
        result.add(new Property("Outbox", outbox));

        result.add(new Property("-----", null));

        String storage = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ? "X" : "";
        result.add(new Property("Write storage permission", storage));

        String camera = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ? "X" : "";
        result.add(new Property("Camera permission", camera));

        result.add(new Property("-----", null));

		try {
			// get info about mem
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			// Fallback shown in megabytes (1048576 bytes); from API 16, where totalMem exists, the
			// share of free memory is shown instead, for example 1 GiB free of 4 GiB gives "25 %".
			long availableMegs = mi.availMem / 1048576L;
			String memory;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				long availMem = mi.availMem;
				long totalMem = mi.totalMem;
				memory = (long) (((availMem * 1.0) / totalMem) * 100) + " %";
			} else {
				memory = availableMegs + " mb";
			}
			
			result.add(new Property("Free memory", memory));
		} catch (Exception e) {
			result.add(new Property("Memory", "N/A"));
		}

		return result;
	}

    /**
     * Copies a file, or a folder tree recursively, to the target path. A missing target folder is
     * created with mkdir, so its parent must already exist. File contents are copied in 1 KB
     * chunks and both streams are closed even when copying fails.
     */
    public static void copyDirectoryOneLocationToAnotherLocation(File sourceLocation, File targetLocation)
            throws IOException {

        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }

            String[] children = sourceLocation.list();
            for (int i = 0; i < sourceLocation.listFiles().length; i++) {
                copyDirectoryOneLocationToAnotherLocation(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]));
            }
        } else {

            InputStream in = new FileInputStream(sourceLocation);
            OutputStream out = null;

            try {
                out = new FileOutputStream(targetLocation);
                // Copy the bits from instream to outstream
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
            }
        }

    }

    /**
     * Children are deleted first because File.delete only removes empty directories; failures are
     * not reported.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Checks only the UID preference, unlike validateCurrentSession, which also needs a stored
     * profile.
     */
    public static boolean isLoggedIn(Context context) {
        return StringUtils.isNotBlank(Utils.getPreference(context, ProgressionPreference.UID));
    }

    public static String getLogLocation(Context context) {
		// with debug logging on qa, support or a local server, the log goes to another folder
		String server = getPreference(context, ProgressionPreference.SERVER, "");
        boolean debugEnabled = "true".equals(getPreference(context, ProgressionPreference.LOG_DEBUG, "false"));

        String logLocation = context.getExternalFilesDir(null).getAbsolutePath() + "/log/progression.log";

        // The alternate log folder is used only when debug logging is "true" and the SERVER
        // preference contains one of the listed host names or a "192.168." address.
        if (debugEnabled && (server.contains("qa.company.example") || server.contains("support.company.example") || server.contains("192.168."))) {
            logLocation = context.getExternalFilesDir(null).getAbsolutePath() + "/progression/log/progression.log";
        }

		return logLocation;
	}

    /**
     * Temporary folder in the external files directory.
     *
     * @param context
     * @return the folder path
     */
    public static String getPublicTempDirectory(Context context) {
        // Returned as a path string with a trailing slash, after creating the folder with any
        // missing parents.
        String filename = context.getExternalFilesDir(null).getAbsolutePath() + "/progression/temp/";
        File tempDir = new File(filename);

        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }

        return filename;
    }

    /**
     * Blank input is rejected first; InternetAddress.validate then applies the stricter javax.mail
     * address rules, and any AddressException means invalid.
     */
    public static boolean isValidEmailAddress(String email) {
        if (GenericValidator.isBlankOrNull(email)) {
            return false;
        }

        try {
            InternetAddress emailAddr = new InternetAddress(email);
            emailAddr.validate();
        } catch (AddressException ex) {
            return false;
        }
        return true;
    }

    /**
     * Entry point for a user-started support report. It stops early when there is no network, then
     * shows a dialog that demands a non-empty problem description. Only after OK with text does it
     * hand off to the three-argument sendLog with a fixed support address.
     */
    public static void sendLog(final Activity activity) {

        if (!ProgressionActivity.isNetworkAvailable(activity, true, R.string.noNetwork, null)) {
            return;
        }

        final Dialog inputDialog = new Dialog(activity, R.style.dialogWithTitle);
        inputDialog.setTitle(R.string.problemDescription);
        inputDialog.setContentView(R.layout.input_multi_line_box);
        inputDialog.setCancelable(true);
        final EditText input = (EditText) inputDialog.findViewById(R.id.field);
        input.setMinLines(3);

        Button ok = (Button) inputDialog.findViewById(R.id.okButton);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // An empty description keeps the input dialog open and only shows an alert, so the
                // user can type and press OK again.
                if (input.getText().length() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCancelable(false);
                    builder.setMessage(R.string.mandatoryProblemDescription);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();

                } else {
                    inputDialog.dismiss();
                    sendLog(activity, input.getText().toString(), "support@company.example");
                }
            }
        });

        inputDialog.show();

        // pop the keyboard
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard to show so the description can be typed right away in the
        // multi-line field.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * The profile is read on the calling thread; the zipping and sending run on a new thread while
     * a progress dialog is shown, and results come back as toasts through runOnUiThread. A zipping
     * failure is reported but does not stop the e-mail, which still names the zip path as its
     * attachment.
     */
    public static void sendLog(final Activity activity, final String exceptionString, final String email) {
        // get the company name if possible.
        Profile profile = ProgressionDao.getInstance(activity).getProfile(false);
        Cie cie = null;

        if (profile != null) {
            cie = profile.getCie();
        }

        final ProgressDialog dialog =
                ProgressDialog.show(activity, "", activity.getString(R.string.pleaseWait), true, true);

        final Cie cie1 = cie;
        new Thread(new Runnable() {

            public void run() {
                // check for the receipt files if any.
                File f = new File(Utils.getTempDirectory(activity) + "/receipt/");
                if (f.exists()) {
                    log.info("Receipt files found : ");
                    for (File file : f.listFiles()) {
                        log.info(file.getAbsolutePath() + " ==> size : " + FileUtils.byteCountToDisplaySize(file.length()));
                    }
                }


                final String zipLong = Utils.getZipLocation(activity);

                String logFile = Utils.getLogLocation(activity);

                try {
                    Utils.zipLog(activity, logFile, zipLong);
                } catch (Exception e) {
                    activity.runOnUiThread(() -> Toast.makeText(activity, R.string.errorLogRead, Toast.LENGTH_LONG).show());
                    log.error("problem zipping log files", e);
                }

                try {
                    final boolean emailSent =
                            Utils.sendEmail(activity, cie1, email, null, exceptionString, zipLong, null);

                    activity.runOnUiThread(new Runnable() {

                        public void run() {
                            if (emailSent) {
                                Toast.makeText(activity, R.string.emailSent, Toast.LENGTH_LONG).show();
                                log.debug("Email was sent successfully.");
                            } else {
                                Toast.makeText(activity, R.string.emailNotSent, Toast.LENGTH_LONG).show();
                                log.error("Email was not sent.");
                            }
                        }
                    });
                } catch (final Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, activity.getString(R.string.emailNotSent) + " : " + e.toString(),
                                    Toast.LENGTH_LONG).show();
                            log.error("There was a problem sending the email.", e);
                        }
                    });
                }

                dialog.dismiss();
            }
        }).start();
    }

    /**
     * Writes a new zip at zipDestination, creating its parent folders, overwriting any existing
     * file. It holds every file beside zipSource whose name starts with "progression.log", such as
     * rotated copies, plus the vacuumed database as "progression.db". A failure on the database
     * part is logged and the zip still closes with the log entries.
     */
    public static void zipLog(Context context, String zipSource, String zipDestination) throws Exception {
        File f = new File(zipDestination);
        new File(f.getParent()).mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipDestination));
        try {

        File source = new File(zipSource);

        File[] files = new File(source.getParent()).listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
                if (name.startsWith("progression.log")) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        for (File logFile : files) {
            ZipEntry ze = new ZipEntry(logFile.getName());
            out.putNextEntry(ze);

            InputStream input = new FileInputStream(logFile);

            try {
                copy(input, out);
            } finally {
                input.close();
            }
            out.closeEntry();
        }

        try {
            ProgressionDao defaultDao = ProgressionDao.getInstance(context);
            log.debug("db path = " + defaultDao.getDbFilename());
            // Vacuuming compacts the database file before it is copied, so the attached copy is
            // smaller.
            defaultDao.vacuum();

            ZipEntry dbZipEntry = new ZipEntry("progression.db");
            out.putNextEntry(dbZipEntry);

            InputStream inputDB = new FileInputStream(defaultDao.getDbFilename());

            try {
                copy(inputDB, out);
            } finally {
                inputDB.close();
            }
            out.closeEntry();
        } catch (Exception e) {
            log.error("Unable to include database in zip file" + e.toString());
        }

        } finally {
            out.close();
        }
    }

    /**
     * Send the log e-mail with the status details and an optional attachment.
     *
     * @param context
     * @param cie
     * @param email
     * @param subject
     * @param exceptionString
     * @param zipLongLocation
     * @param postExecute
     * @return true if the e-mail was sent
     * @throws Exception
     */
    public static boolean sendEmail(Context context, Cie cie, String email, String subject,
                                  String exceptionString, String zipLongLocation, final Runnable postExecute) throws Exception {
        // Sends through MailSender on port 465 with setSecure; the call blocks until send returns,
        // so callers run it off the UI thread. A blank email picks one of two fixed recipients,
        // depending on whether the SERVER preference is an IP address.
        MailSender mail = new MailSender();
        mail.setSecure();
        mail.setPort(465);

        if (GenericValidator.isBlankOrNull(email)) {
            if (!IPAddressValidator.isIPAddress(getPreference(context, ProgressionPreference.SERVER))) {
                mail.setTo(new String[]{"android-support@company.example"});
            } else {
                mail.setTo(new String[]{"dev@company.example"});
            }
        } else {
            mail.setTo(new String[]{email});
        }

        mail.setFrom("android_log@company.example");

        // Default subject is "<company description> (<company id>) - android - <username>", or
        // just "android - <username>" when no company is known.
        if (subject == null) {
            StringBuilder builder = new StringBuilder();
            if (cie != null) {
                builder.append(cie.getDescription()).append(" (").append(cie.getId()).append(") - ");
            }
            subject = builder.append("android - ").append(getPreference(context, ProgressionPreference.USERNAME, ""))
					.toString();

        }

        mail.setSubject(subject);
        StringBuilder body = new StringBuilder();
        body.append("Problème : ").append(exceptionString);
        body.append("\n\n-------------------------\n\n");

		body.append("Version info : ").append(Utils.getClientVersion(context)).append("\n");

		// When sent from the login screen, the server and username typed into its fields are
		// added, since no stored session may exist yet.
		if (context instanceof LoginActivity) {
			LoginActivity activity = (LoginActivity) context;
			body.append("\n\n-------------------------\n\n");
			body.append("LoginActivity - servername: ").append(((EditText) activity.findViewById(R.id.server)).getText())
					.append('\n');
			body.append("LoginActivity - username: ").append(((EditText) activity.findViewById(R.id.username)).getText())
					.append('\n');
			body.append("\n\n-------------------------\n");
		}

		List<Property> statusDetails = getStatusDetails(context);

		for (Property property : statusDetails) {
            body.append(property.getName());

            // Separator rows print only their dashes; other rows print "name: value", with a null
            // value leaving just "name: ".
            if (!"-----".equals(property.getName())) {
                body.append(": ");

                if (property.getValue() != null) {
                    body.append(property.getValue());
                }
            }

            body.append('\n');
        }

        mail.setBody(body.toString());

        if (zipLongLocation != null) {
            mail.addAttachment(zipLongLocation);
        }

        boolean sent = mail.send();

        // postExecute runs on the sending thread after send returns, whatever the result, but not
        // when send throws.
        if (postExecute != null) {
            postExecute.run();
        }

        return sent;
    }

    public static String getZipLocation(Context context) {
        return context.getExternalFilesDir(null).getAbsolutePath() + "/progression/log/progression.zip";
    }

    public static final String stripControlChars(StringBuilder builder) {
        return stripControlChars(builder.toString());
    }

    /**
     * Removes every char below 0x20, including tab, newline and carriage return: "a\tb\n" becomes
     * "ab". DEL and non-ASCII chars are kept, and null or empty input is returned unchanged.
     */
    public static final String stripControlChars(String s) {
        String clean = s;

        if (s != null && !s.isEmpty()) {
            char[] chars = s.toCharArray();
            StringBuilder valid_chars = new StringBuilder();

            for (int i = 0; i < chars.length; i++) {

                if (chars[i] >= 0x20)// keep only characters from space upward
                {
                    valid_chars.append(chars[i]);
                }
            }

            clean = valid_chars.toString();
        }

        return clean;
    }

    public static int dipToPixels(Context context, float dipValue) {
        // The float result is cast, so it truncates: 10 dip at density 2.625 is 26.25 and gives 26
        // pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
    }

    /**
     * Appends hours and minutes after whatever the builder already holds, ignoring seconds. The
     * days already printed are subtracted first. Hours above zero give "2h05" for 7,500,000 ms;
     * otherwise only minutes, such as "45 min.". The whole text, day label included, is
     * lower-cased at the end.
     */
    private static String formatDuration(long duration, StringBuilder sb, long lastDayCount) {
        long restDuration = duration - TimeUnit.DAYS.toMillis(lastDayCount);
        int diffHours = (int) (lastDayCount > 0 ? TimeUnit.MILLISECONDS.toHours(restDuration) : TimeUnit.MILLISECONDS.toHours(duration));
        long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(restDuration - TimeUnit.HOURS.toMillis(diffHours));

        if (diffHours > 0) {
            sb.append(diffHours).append("h");

            if (diffMinutes < 10) {
                sb.append("0");
			}

            sb.append(diffMinutes);
        } else {
            sb.append(diffMinutes).append(" min.");
        }

        return sb.toString().toLowerCase();
    }

    public static String formatDuration(long duration) {
        StringBuilder sb = new StringBuilder();
        long lastDayCount = 0;
        return formatDuration(duration, sb, lastDayCount);
    }

    /**
     * Prefixes whole days with the localized day label: 98,400,000 ms (1 day, 3 h, 20 min) gives
     * "1 <day label> 3h20". On large layouts, except the tasks calendar, a line break follows the
     * day part.
     */
    public static String formatDurationWithDays(long duration, ProgressionActivity activity) {
        StringBuilder sb = new StringBuilder();
        long lastDayCount = TimeUnit.MILLISECONDS.toDays(duration);

        if (lastDayCount > 0) {
            sb.append(lastDayCount).append(" ").append(activity.getString(R.string.dayFormat)).append(" ");

            if (activity.isLargeLayout() && !(activity instanceof TasksCalendarActivity)) {
                sb.append("\n");
            }
        }

        return formatDuration(duration, sb, lastDayCount);
    }

    /**
     * Applies the profile language to the JVM default locale, and to the application and given
     * context resources only when their current language differs. An empty language leaves
     * everything as is.
     */
    public static void setLanguageFromProfile(Context context) {
        Profile profile = ProgressionDao.getInstance(context).getProfile(false);

        if (profile != null && StringUtils.isNotEmpty(profile.getLanguage())) {
            Locale locale = new Locale(profile.getLanguage());
            Locale.setDefault(locale);
            Configuration config = context.getApplicationContext().getResources().getConfiguration();

            if (config.locale == null || !config.locale.getLanguage().equals(locale.getLanguage())) {
                config.locale = locale;
                context.getApplicationContext().getResources().updateConfiguration(config, context.getApplicationContext().getResources().getDisplayMetrics());
                context.getResources().updateConfiguration(config, context.getApplicationContext().getResources().getDisplayMetrics());
            }
        }
    }


    /**
     * Return -1 if version1 < version2, 0 if version1 == version2 and 1 if version1 > version2.
     *
     * @param firstVersion
     * @param secondVersion
     * @return
     */
    public static int versionCompare(String firstVersion, String secondVersion) {
        // Numeric segment comparison: equal leading segments, compared as text, are skipped, and
        // the first differing pair is compared as integers, so "1.2.10" beats "1.2.9" and "1.02"
        // equals "1.2". When one is a prefix of the other the longer wins, so "1.2" < "1.2.0". A
        // non-numeric differing segment throws NumberFormatException.
        String[] vals1 = firstVersion.split("\\.");
        String[] vals2 = secondVersion.split("\\.");
        int i = 0;

        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }

        if (i < vals1.length && i < vals2.length) {
			int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
			return Integer.signum(diff);
        } else {
            return Integer.signum(vals1.length - vals2.length);
        }
    }

    /**
     * Looks up the R.id field with that name by reflection and finds the view. A missing field or
     * a view not in the layout both end as IllegalArgumentException, because the inner throw is
     * caught and rethrown with the same message.
     */
    public static View findViewById(Activity activity, String fieldName) {
		try {
			View view = activity.findViewById(R.id.class.getField(fieldName).getInt(null));
			if (view == null) {
				throw new IllegalArgumentException("Field not found " + fieldName);
			} else {
				return view;
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Field not found " + fieldName);
		}
	}

	/**
	 * Same reflective lookup, limited to the views inside the given group.
	 */
	public static View findViewById(ViewGroup viewGroup, String fieldName) {
		try {
			View view = viewGroup.findViewById(R.id.class.getField(fieldName).getInt(null));
			if (view == null) {
				throw new IllegalArgumentException("Field not found " + fieldName);
			} else {
				return view;
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Field not found " + fieldName);
		}
	}

    /**
     * True only when the offline-print company setting exists with the exact text "true".
     */
    public static boolean isOfflinePrint(Profile profile) {
        CieConfig cieConfig = RecordsUtils.getConfigKey(profile, CieConfigKey._KEY.tx_mobile_print_offline);
        return cieConfig != null && "true".equals(cieConfig.getValue());
    }

    /**
     * The company setting holds minutes and is returned in milliseconds: "90" gives 5,400,000. No
     * setting or a non-numeric value gives 0.
     */
    public static Long getTaskDurationDefaultValue(Profile profile) {
        Long orElse = 0L;
        CieConfig cieConfig = RecordsUtils.getConfigKey(profile, CieConfigKey._KEY.tx_duration);
        if (cieConfig != null) {
            long taskDurationMinutes = 0;
            if (GenericValidator.isLong(cieConfig.getValue())) {
                taskDurationMinutes = Long.parseLong(cieConfig.getValue());
            }
            orElse = TimeUnit.MINUTES.toMillis(taskDurationMinutes);
        }

        return orElse;
    }

    /**
     * Status name, plus the tracking interval in whole minutes for ACTIVE_HOURS and QUIET_HOURS
     * when it is positive: a 300,000 ms interval adds " (5 min)". A null status gives an empty
     * string.
     */
    public static String getGpsStatus() {
        StringBuilder builder = new StringBuilder();
        GpsStatus gpsStatus = GpsService.getGpsStatus();

        if (gpsStatus != null) {
            builder.append(gpsStatus.name());
        }

        if (gpsStatus == GpsStatus.ACTIVE_HOURS || gpsStatus == GpsStatus.QUIET_HOURS) {
            if (GpsService.getInterval() > 0) {
                builder.append(" (").append(GpsService.getInterval() / 60000).append(" min)");
            }
        }

        return builder.toString();
    }
}
