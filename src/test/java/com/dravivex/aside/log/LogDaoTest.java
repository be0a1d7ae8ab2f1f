/*
 * Inserts rows through LogDao on the test application and checks the queries' paging, order and
 * day filter. Each test builds its own LogDao and starts from an empty database.
 */
package com.dravivex.aside.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * What the request-log viewer lists: the days, then a day's requests 20 a page, newest first.
 */
@RunWith(RobolectricTestRunner.class)
public class LogDaoTest {

    private static Log log(String time, String info, String day) {
        Log log = new Log();
        log.setTime(time);
        log.setInfo(info);
        log.setDay(day);
        return log;
    }

    @Test
    public void listsADaysRequestsNewestFirstTwentyAPage() {
        // Both tests pass 1 as the second argument.
        LogDao dao = new LogDao(RuntimeEnvironment.getApplication(), 1);
        for (int i = 0; i < 25; i++) {
            // 25 rows on one day and 1 on another, so page 0 holds 20 rows, page 1 the remaining
            // 5, and the other day's row never mixes in.
            dao.insertLogData(log("10:00:" + i, "http://h/req" + i, "2026-01-02"));
        }
        dao.insertLogData(log("09:00:00", "http://h/other", "2026-01-01"));

        ArrayList<Log> first = dao.getLogData("2026-01-02", 0);
        assertEquals(20, first.size());
        // The order follows insertion rather than the time text: as strings, "10:00:9" would sort
        // above "10:00:24", yet req24 leads page 0 and req0 is last on page 1.
        assertEquals("http://h/req24", first.get(0).getInfo());
        assertEquals("10:00:24", first.get(0).getTime());
        ArrayList<Log> second = dao.getLogData("2026-01-02", 1);
        assertEquals(5, second.size());
        assertEquals("http://h/req0", second.get(4).getInfo());
        assertEquals(1, dao.getLogData("2026-01-01", 0).size());
    }

    @Test
    public void keepsEachDayOnce() {
        LogDao dao = new LogDao(RuntimeEnvironment.getApplication(), 1);
        // A new database has no days yet, so insertDayData is the only writer here.
        assertFalse(dao.isDayExist("2026-01-02"));
        dao.insertDayData("2026-01-02");
        assertTrue(dao.isDayExist("2026-01-02"));
        assertEquals(1, dao.getDayData().size());
        assertEquals("2026-01-02", dao.getDayData().get(0));
    }
}
