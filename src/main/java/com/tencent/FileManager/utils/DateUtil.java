/*
 * Tests whether a timestamp's day lies less than five days before the day held by the given
 * calendar, comparing local midnights; FIVE_DAY is five days in milliseconds.
 */
package com.tencent.FileManager.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtil
{
  public static final long FIVE_DAY = 432000000L;

  public static boolean isRecentFiveDay(Calendar calendar, long time)
  {
    boolean recent = false;
    long savedMillis = calendar.getTimeInMillis();
    Date currentDay = calendar.getTime();
    currentDay.setHours(0);
    currentDay.setMinutes(0);
    currentDay.setSeconds(0);
    // Setting hours, minutes and seconds leaves the milliseconds, so dividing by 1000 and
    // multiplying back drops them.
    long currentDayStart = currentDay.getTime() / 1000 * 1000;
    calendar.setTimeInMillis(time);
    Date fileDay = calendar.getTime();
    fileDay.setHours(0);
    fileDay.setMinutes(0);
    fileDay.setSeconds(0);
    long fileDayStart = fileDay.getTime() / 1000 * 1000;
    // Restore the calendar to its original time
    calendar.setTimeInMillis(savedMillis);
    // A file from four days back counts and one from five days back does not; a later-dated file
    // gives a negative difference and counts.
    if (currentDayStart - fileDayStart < FIVE_DAY)
      recent = true;
    return recent;
  }
}
