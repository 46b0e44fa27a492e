/*
 * Time constants and helpers that read epoch milliseconds in the Asia/Tokyo time zone whatever the
 * device's zone is. Every helper builds a new Calendar through jstCalendar. isTodayWeekOfDay,
 * isToday and minutesForNextClockTime compare against the current time from now.
 */
package jp.co.valvilio.appmarket.common.android;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 時間ユーティリティ。
 *
 */
public final class TimeUtil {
    
    /** 1分あたりの秒数。  */
    public static final int SECONDS_FOR_A_MINUTE = 60;
    
    /** 1時間あたりの分数。 */
    public static final int MINUTES_FOR_AN_HOUR = 60;
    
    /** 1日あたりの時間数。 */
    public static final int HOURS_FOR_A_DAY = 24;
    
    /** 1日あたりの分数。 */
    public static final int MINUTES_FOR_A_DAY = MINUTES_FOR_AN_HOUR * HOURS_FOR_A_DAY;
    
    /** 1日あたりの秒数。 */
    public static final int SECONDS_FOR_A_DAY = SECONDS_FOR_A_MINUTE * MINUTES_FOR_A_DAY;
    
    /** 1時間あたりのミリ秒数。 */
    public static final long MSECS_FOR_AN_HOUR = ((long) 1000) * SECONDS_FOR_A_MINUTE * MINUTES_FOR_AN_HOUR;
    
    /** 1日あたりのミリ秒数。 */
    public static final long MSECS_FOR_A_DAY = ((long) 1000) * SECONDS_FOR_A_DAY;
    
    /**
     * コンストラクタ。
     */
    private TimeUtil() {
    };
    
    /**
     * 現在の時刻の取得。
     * 
     * @return 準拠時刻からの経過ミリ秒。
     */
    public static long now() {
        return System.currentTimeMillis();
    }
    
    /**
     * JSTのカレンダーを取得
     * 
     * @param utc 対象となる経過ミリ秒。
     * @return JSTのカレンダー。
     */
    public static Calendar jstCalendar(final long utc) {
        // A new Calendar is made on each call, so callers may change it freely.
        final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        cal.setTimeInMillis(utc);
        return cal;
    }
    
    /**
     * 日の始まりを表わすJSTの準拠ミリ秒。
     * 
     * @param utc 対象となる経過ミリ秒。
     * @return JSTでの1日の始まりを表わすミリ秒。
     */
    public static long jstStartOfDay(final long utc) {
        final Calendar jstCalendar = jstCalendar(utc);
        // For 15:30 JST this gives midnight JST of the same date, which is 15:00 UTC of the
        // previous day.
        jstCalendar.set(Calendar.HOUR_OF_DAY, 0);
        jstCalendar.set(Calendar.MINUTE, 0);
        jstCalendar.set(Calendar.SECOND, 0);
        jstCalendar.set(Calendar.MILLISECOND, 0);
        return jstCalendar.getTimeInMillis();
    }
    
    /**
     * yyyy/MM/ddスタイルの取得。
     * 
     * @param val 経過ミリ秒。
     * @return yyyy/MM/ddスタイルに準じた日付。
     */
    public static CharSequence yyyyMMddStr(final long val) {
        final Calendar cal = jstCalendar(val);
        // The date is formatted from the JST calendar's fields, so the text can differ from the
        // device's local date near midnight.
        return DateFormat.format("yyyy/MM/dd", cal);
    }
    
    /**
     * 今日の曜日かを判定。
     * 
     * @param weekday 曜日のインデックス(0:日曜～6:土曜)。
     * @return true:同じ曜日/false:違う曜日。
     */
    public static boolean isTodayWeekOfDay(final int weekday) {
        // Maps the index 0 to 6 onto Calendar's own constants, which start at SUNDAY = 1.
        final int[] weekDayIndexes = new int[] { Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, };
        // An index outside 0 to 6 gives false.
        if (0 <= weekday && weekDayIndexes.length > weekday) {
            return jstCalendar(now()).get(Calendar.DAY_OF_WEEK) == weekDayIndexes[weekday];
        }
        return false;
    }
    
    /**
     * 対象となる時間が、今日の時間であるかを判定。
     * 
     * @param time 取得時間。
     * @return true:今日/false:今日以外。
     */
    public static boolean isToday(final long time) {
        final Calendar cal1 = jstCalendar(now());
        final Calendar cal2 = jstCalendar(time);
        
        // Both day of year and year must match, so the same date in another year is not counted as
        // today.
        return cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
                && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }
    
    /**
     * 次回時刻までの時間を取得。
     * 
     * @param hour 時刻。
     * @param min 分刻み。
     * @return 次回時刻までの経過時間(分)。
     */
    public static int minutesForNextClockTime(final int hour, final int min) {
        final Calendar jst = jstCalendar(now());
        final int currentHour = jst.get(Calendar.HOUR_OF_DAY);
        final int currentMinute = jst.get(Calendar.MINUTE);
        // At 10:20 with a target of 10:30 this gives 10. With a target of 12:15 the second branch
        // gives 2*60+15-20 = 115. A target of 9:00 or 10:20 falls to the last branch.
        if (hour == currentHour && currentMinute < min) {
            return min - currentMinute;
        } else if (currentHour < hour) {
            return ((hour - currentHour) * MINUTES_FOR_AN_HOUR) + min - currentMinute;
        } else {
            // At 10:20 with a target of 9:00: 540 + (23-10)*60 + (60-20) = 1360, which is 22h40m
            // to the next day. When the target equals the current time, the result is 1440, a full
            // day, and not 0.
            int ret = hour * MINUTES_FOR_AN_HOUR + min;
            ret += ((HOURS_FOR_A_DAY - 1) - currentHour) * MINUTES_FOR_AN_HOUR;
            ret += (MINUTES_FOR_AN_HOUR - currentMinute);
            return ret;
        }
    }
}
