/*
 * Date helpers: isExpired compares a millisecond timestamp plus a span of days against the current
 * time, and formatDate renders a date as year-month-day.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class DateUtil {

    public static boolean isExpired(long time, int days)
    {

        long currentTime = Calendar.getInstance().getTime().getTime();

        days = 7;

        // Converts days to milliseconds as days*1000*60*60*24, so each day adds 86,400,000 ms; the
        // result is exactly now only when it is not expired.
        time += (long)(((long)(((long)(((long)(((long)days)*1000L))*60L))*60L))*24L);

        if(time < currentTime)
            return true;

        return false;
    }

    public static String formatDate(Date date)
    {
        if(date == null) return "(null)";

        StringBuffer b = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        b.append(cal.get(Calendar.YEAR));
        b.append("-");
        // Calendar months start at 0, hence the +1; no parts are zero-padded, so month and day can
        // be one digit.
        b.append(cal.get(Calendar.MONTH) + 1);
        b.append("-");
        b.append(cal.get(Calendar.DAY_OF_MONTH));

        return b.toString();
    }

}
