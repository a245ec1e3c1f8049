/*
 * Static helpers that convert between date strings and Date objects, and that render an elapsed
 * time as a relative phrase built from string resources. The name arrays are plain lookup tables
 * for callers.
 */
package unnamed;

import android.content.Context;
import android.text.format.DateFormat;

import com.obtetec.music.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    public static final String[] DAY_NAMES = {"Sun", "Mon", "Tue", "Wed", "Thur", "Fri", "Sat"};
    public static final String[] TAG_CODES = {"T1", "T2", "T3", "T4", "T5", "T6", "T7", "T8", "T9", "T10", "T11", "T12"};
	public static final String[] MONTH_NAMES = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
	public static final String TAG = DateUtil.class.getSimpleName();

	/**
	 * Builds a new SimpleDateFormat with the default locale on each call. On a parse failure it
	 * prints the stack trace and returns null, so callers must check the result.
	 */
	public static Date parseDate(String dateString,String format) {

		final SimpleDateFormat formatter = new SimpleDateFormat(format);
		Date convertedDate = null;

		try {
			convertedDate = formatter.parse(dateString);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return convertedDate;
	}

	/**
	 * Returns null when either argument is null; otherwise it formats the date's millisecond time
	 * with Android's DateFormat pattern letters.
	 */
	public static String formatDate(Date date, String format) {
        if(date == null || format == null){
            return null;
        }
        return DateFormat.format(format, date.getTime()).toString();
	}

	// time is given in seconds; the longer ranges are compared in minutes
	public static String getTimeAgo(Context context, long time) {
        // Float division widened to double; for example, 90 seconds give 1.5 minutes.
        double minutes = time / 60.0F;

        // Negative times also land here and read as just now.
        if (time < 5L) {
            return context.getString(R.string.title_just_now);
        }
        if (time < 60L) {
            return String.valueOf(time) + " " + context.getString(R.string.title_second_ago);
        }
        if (time < 120L) {
            return context.getString(R.string.title_a_minute_ago);
        }
        // Reached only from 120 seconds on; for example, 1500 seconds are 25 minutes and give 25
        // followed by the minute-ago text.
        if (minutes < 60.0) {
            return String.valueOf((int) minutes) + " " + context.getString(R.string.title_minute_ago);
        }
        if (minutes < 120.0) {
            return context.getString(R.string.title_a_hour_ago);
        }
        // 1440 minutes make one day; 7200 seconds are 120 minutes, which gives 2 hours.
        if (minutes < 1440.0) {
            return String.valueOf((int) Math.floor(minutes / 60.0)) + " " + context.getString(R.string.title_hour_ago);
        }
        if (minutes < 2880.0) {
            return context.getString(R.string.title_yester_day);
        }
        if (minutes < 10080.0) {
            return String.valueOf((int) Math.floor(minutes / 1440.0)) + " " + context.getString(R.string.title_day_ago);
        }
        if (minutes < 20160.0) {
            return context.getString(R.string.title_last_week);
        }
        if (minutes < 44640.0) {
            return String.valueOf((int) Math.floor(minutes / 10080.0)) + " " + context.getString(R.string.title_weeks_ago);
        }

        if (minutes < 87840.0) {
            return context.getString(R.string.title_last_month);
        }
        // Months are counted as 30 days, or 43200 minutes; 100 days (144000 minutes) give 3.
        if (minutes < 525960.0) {
            return String.valueOf((int) Math.floor(minutes / 43200.0)) + " " + context.getString(R.string.title_month_ago);
        }

        if(minutes < 1.05264E06){
            return context.getString(R.string.title_last_year);
        }
        // Years divide by 525600 minutes, which is 365 days; a value of exactly 1.05264E06 matches
        // neither branch and falls through to the unknown text.
        if(minutes > 1.05264E06){
            return String.valueOf((int) Math.floor(minutes / 525600.0)) + " " + context.getString(R.string.title_year_ago);
        }

        return context.getString(R.string.title_unknown);
    }
}
