/*
 * Date helpers that format, parse and calculate in the time zone of the current thread. Each
 * thread keeps its own zone, so a setThreadTimezone call affects only the thread that made it.
 * Parse failures return null, and formatting a null date returns "".
 */
package softlenz.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers. Formatting, parsing and day arithmetic use the time zone set for the current thread
 * by setThreadTimezone (the JVM default until then).
 */
public class Datetime {
	private static final Locale PT_BR = new Locale("pt", "BR");
	/**
	 * Each thread takes the JVM default zone on first use unless setThreadTimezone runs first.
	 */
	private static final ThreadLocal<TimeZone> TIMEZONE = ThreadLocal.withInitial(TimeZone::getDefault);

	public static void setThreadTimezone(TimeZone tz) {
		TIMEZONE.set(tz);
	}

	private static String format(Date d, String pattern) {
		if (d == null) return "";
		// A new formatter is made on each call, because SimpleDateFormat keeps mutable state and
		// can't be shared across threads.
		SimpleDateFormat f = new SimpleDateFormat(pattern, PT_BR);
		f.setTimeZone(TIMEZONE.get());
		return f.format(d);
	}

	private static Date parse(String s, String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, PT_BR);
		f.setTimeZone(TIMEZONE.get());
		// Strict parsing rejects out-of-range fields, so month 13 gives null rather than rolling
		// into the next year.
		f.setLenient(false);
		try {
			return f.parse(s.trim());
		} catch (ParseException | NullPointerException e) {
			return null;
		}
	}

	private static Calendar calendar(Date d) {
		Calendar c = Calendar.getInstance(TIMEZONE.get(), PT_BR);
		c.setTime(d);
		return c;
	}

	private static Date sum(Date d, int field, int n) {
		Calendar c = calendar(d);
		c.add(field, n);
		return c.getTime();
	}

	/** Midnight of the day of d. */
	private static Date startOfDay(Date d) {
		Calendar c = calendar(d);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	// Differences are absolute: callers pass the dates in either order.
	public static long dateDiffInMiliSeconds(Date a, Date b) {
		return Math.abs(a.getTime() - b.getTime());
	}

	public static long dateDiffInSeconds(Date a, Date b) {
		return dateDiffInMiliSeconds(a, b) / 1000;
	}

	public static int dateDiffInDays(Date a, Date b) {
		// Both dates are moved to midnight first, so 23:59 and 00:01 of the next day are 1 day
		// apart.
		return (int) (dateDiffInMiliSeconds(startOfDay(a), startOfDay(b)) / (24L * 3600 * 1000) );
	}

	/** 1 = Sunday ... 7 = Saturday. */
	public static int dayOfWeek(Date d) {
		return calendar(d).get(Calendar.DAY_OF_WEEK);
	}

	public static Date firstDayOfMonth(Date d) {
		// The time is cleared first, so the result is midnight on day 1.
		Calendar c = calendar(startOfDay(d));
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c.getTime();
	}

	public static Date firstDayOfLastMonth(Date d) {
		return sum(firstDayOfMonth(d), Calendar.MONTH, -1);
	}

	public static Date lastDayOfLastMonth(Date d) {
		// The day before the first of this month is the last day of the previous month.
		return sumDays(firstDayOfMonth(d), -1);
	}

	public static Date getToday() {
		return startOfDay(new Date());
	}

	public static Date getYesterday() {
		return sumDays(getToday(), -1);
	}

	public static long milisecondsUntilNow(Date d) {
		// Positive for past dates and negative for future ones; this one is not absolute.
		return new Date().getTime() - d.getTime();
	}

	public static long secondsUntilNow(Date d) {
		return milisecondsUntilNow(d) / 1000;
	}

	public static long untilNowInSecond(Date d) {
		return secondsUntilNow(d);
	}

	public static Date minutesFromNow(int minutes) {
		return sumMinutes(new Date(), minutes);
	}

	public static String nowHH_MM_SS() {
		return toStr_HH_MM_SS(new Date());
	}

	public static String nowYYYY_MM_DD_HH_MM_SS() {
		return toStr_YYYY_MM_DD_HH_MM_SS(new Date());
	}

	public static String nowYYYY_MM_DD_HH_MM_SS_SSS() {
		return toStr_YYYY_MM_DD_HH_MM_SS_SSS(new Date());
	}

	public static String todayYYYY_MM_DD() {
		return toStr_YYYY_MM_DD(new Date());
	}

	public static Date sumDays(Date d, int n) {
		// Calendar.add carries over month and year boundaries: adding 1 to the last day of a month
		// gives the 1st of the next.
		return sum(d, Calendar.DAY_OF_MONTH, n);
	}

	public static Date sumHours(Date d, int n) {
		return sum(d, Calendar.HOUR_OF_DAY, n);
	}

	public static Date sumMinutes(Date d, int n) {
		return sum(d, Calendar.MINUTE, n);
	}

	public static Date sumSeconds(Date d, int n) {
		return sum(d, Calendar.SECOND, n);
	}

	/** Month from 1 to 12. */
	public static Date toDate(int year, int month, int day) {
		// Starting from epoch 0 in the thread's zone, then setting every field, so no part of the
		// current time leaks in.
		Calendar c = calendar(new Date(0));
		// Calendar months count from 0, so month 1 becomes January.
		c.set(year, month - 1, day, 0, 0, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/** null when the text is not a date. */
	public static Date toDate_DD_MM_YYYY(String s) {
		return parse(s, "dd/MM/yyyy");
	}

	public static Date toDate_YYYY_MM_DD_HH_MM_SS(String s) {
		return parse(s, "yyyy-MM-dd HH:mm:ss");
	}

	public static String toStr_DD_MMM(Date d) {
		return format(d, "dd/MMM");
	}

	public static String toStr_DD_MM_YYYY_HH_MM_SS(Date d) {
		return format(d, "dd/MM/yyyy HH:mm:ss");
	}

	public static String toStr_HH_MM(Date d) {
		return format(d, "HH:mm");
	}

	public static String toStr_HH_MM_SS(Date d) {
		return format(d, "HH:mm:ss");
	}

	public static String toStr_MMM_YYYY(Date d) {
		return format(d, "MMM/yyyy");
	}

	/** ISO 8601 in UTC, whatever the thread's zone. */
	public static String toStr_UTC(Date d) {
		if (d == null) return "";
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// The zone is fixed to UTC, matching the literal 'Z' in the pattern.
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	public static String toStr_YYYY_MM(Date d) {
		return format(d, "yyyy-MM");
	}

	public static String toStr_YYYY_MM_DD(Date d) {
		return format(d, "yyyy-MM-dd");
	}

	public static String toStr_YYYY_MM_DD_HH_MM_SS(Date d) {
		return format(d, "yyyy-MM-dd HH:mm:ss");
	}

	public static String toStr_YYYY_MM_DD_HH_MM_SS_SSS(Date d) {
		return format(d, "yyyy-MM-dd HH:mm:ss.SSS");
	}
}
