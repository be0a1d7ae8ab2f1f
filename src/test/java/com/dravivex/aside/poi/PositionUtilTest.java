/*
 * Converts the same point with PositionUtil in both directions between each pair of datums and
 * checks every result against the published figures within D. A point outside China must come back
 * exactly unchanged.
 */
package com.dravivex.aside.poi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Published coordinates of Beijing railway station in the three datums (given to 5 decimals):
 * WGS-84 (39.90105, 116.42079), GCJ-02 (39.90245, 116.42703), BD-09 (39.90851, 116.43351).
 */
@RunWith(RobolectricTestRunner.class)
public class PositionUtilTest {

    /**
     * 2e-5 degrees covers the ±0.5e-5 rounding of the 5-decimal reference values, with room left
     * for the conversions' own error.
     */
    private static final double D = 2e-5;

    @Test
    public void gcj02ToBd09() {
        Gps bd = PositionUtil.gcj02_To_Bd09(39.90245, 116.42703);
        assertEquals(39.90851, bd.getWgLat(), D);
        assertEquals(116.43351, bd.getWgLon(), D);
        Gps gcj = PositionUtil.bd09_To_Gcj02(39.90851, 116.43351);
        assertEquals(39.90245, gcj.getWgLat(), D);
        assertEquals(116.42703, gcj.getWgLon(), D);
    }

    @Test
    public void wgs84ToGcj02() {
        Gps gcj = PositionUtil.gps84_To_Gcj02(39.90105, 116.42079);
        assertEquals(39.90245, gcj.getWgLat(), D);
        assertEquals(116.42703, gcj.getWgLon(), D);
        Gps wgs = PositionUtil.gcj_To_Gps84(39.90245, 116.42703);
        assertEquals(39.90105, wgs.getWgLat(), D);
        assertEquals(116.42079, wgs.getWgLon(), D);
    }

    @Test
    public void noOffsetOutsideChina() {
        Gps paris = PositionUtil.gps84_To_Gcj02(48.8566, 2.3522);
        // A delta of 0 requires the input to be returned exactly, not just nearly.
        assertEquals(48.8566, paris.getWgLat(), 0);
        assertEquals(2.3522, paris.getWgLon(), 0);
    }
}
