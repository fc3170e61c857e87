/*
 * Robolectric tests of the diary screen. Readings are written straight to the database through
 * TestSupport, and the screen is opened from the menu as a user would open it. The tests then
 * check the day list, its month sections and coloured reading balloons, the period statistics and
 * the regression. Every test enters as a guest before anything else. openDiary blocks until the
 * day list is attached and the main looper has run, so each assertion after it sees the finished
 * list.
 */
package com.brarevia.tdcheck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DiaryTest {

    /**
     * Saves a reading with upload flag 0. pasto is the meal flag; the filters below show that 1 is
     * picked by the pre-meal filter and 2 by the post-meal filter.
     */
    private static void save(int valore, long data, int pasto) {
        TestSupport.saveReading(valore, data, pasto, 0);
    }

    /**
     * Calendar months count from 0, hence month - 1. Seconds are zeroed but milliseconds keep the
     * current clock's value, so only minute precision is fixed.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(year, month - 1, day, hour, minute, 0);
        return c.getTimeInMillis();
    }

    /**
     * Takes the current day shifted back by days, at the given hour on the hour. Because it is
     * relative to today, the span filters below see the same ages whatever day the test runs.
     */
    private static long daysAgo(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return c.getTimeInMillis();
    }

    /** Opens the diary from the menu, as a user does, once the day list is built. */
    private ListaActivity openDiary() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.LIB_diario).performClick();
        ListaActivity diary = Robolectric.buildActivity(ListaActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        // The day list arrives later than setup, so the wait ends only when the list frame holds
        // it as its first child. Idling the main looper then runs the work posted to lay it out.
        TestSupport.waitFor(() -> ((FrameLayout) diary.findViewById(R.id.listframe)).getChildAt(0) == diary.lista_giorni);
        shadowOf(Looper.getMainLooper()).idle();
        return diary;
    }

    private static String text(ListaActivity diary, int id) {
        return ((TextView) diary.findViewById(id)).getText().toString();
    }

    /**
     * Idling after setSelection lets the spinner's selection listener run, which recomputes the
     * statistics before they are read.
     */
    private static void select(ListaActivity diary, int spinner, int position) {
        ((Spinner) diary.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "ar-rEG")
    public void dayListIsBuiltWhenTheLanguageWritesItsOwnDigits() {
        TestSupport.enterAsGuest();
        save(100, at(2026, 11, 3, 8, 30), 0);
        ListaActivity diary = openDiary();
        assertEquals(3, ((ListaGiorniAdapter) diary.lista_giorni.getAdapter()).getItem(0).giorno);
    }

    @Test
    public void dayListShowsEachDayBalloonsByMonth() {
        TestSupport.enterAsGuest();
        save(100, at(2026, 11, 3, 8, 0), 1);
        save(200, at(2026, 11, 3, 20, 0), 0);
        save(50, at(2026, 11, 2, 12, 0), 0);
        save(120, at(2026, 10, 20, 9, 30), 0);
        ListaActivity diary = openDiary();

        ListaGiorniAdapter days = (ListaGiorniAdapter) diary.lista_giorni.getAdapter();
        assertArrayEquals(new String[] { "Nov 2026", "Oct 2026" }, days.getSections());
        assertEquals(3, days.getCount());
        assertEquals(3, days.getItem(0).giorno);
        assertEquals(2, days.getItem(1).giorno);
        assertEquals(20, days.getItem(2).giorno);

        View first = days.getView(0, null, diary.lista_giorni);
        assertEquals(View.VISIBLE, first.findViewById(R.id.header).getVisibility());
        assertEquals("Nov", text(first, R.id.header_month));
        assertEquals(View.GONE, days.getView(1, null, diary.lista_giorni).findViewById(R.id.header).getVisibility());

        GiornoLayout row = first.findViewById(R.id.misurazioni);
        assertEquals(2, row.getChildCount());
        MisurazioneLayout morning = (MisurazioneLayout) row.getChildAt(0);
        MisurazioneLayout evening = (MisurazioneLayout) row.getChildAt(1);
        assertEquals(100, morning.miGlicemia);
        // Readings of one day are placed left to right by time, so morning comes before evening.
        assertTrue(morning.getX() < evening.getX());
        assertEquals(R.drawable.misurazione_green_bg, shadowOf(morning.mllContenuto.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.misurazione_yellow_bg, shadowOf(evening.mllContenuto.getBackground()).getCreatedFromResId());
        MisurazioneLayout low = (MisurazioneLayout) ((GiornoLayout) days.getView(1, null, diary.lista_giorni).findViewById(R.id.misurazioni)).getChildAt(0);
        assertEquals(R.drawable.misurazione_red_bg, shadowOf(low.mllContenuto.getBackground()).getCreatedFromResId());

        // Clicking a balloon opens a dialog with that reading's details, starting with its glucose
        // and carbohydrates.
        evening.performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Glicemia: 200 mg/dL\nCarboidrati: 0 g"));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void periodChartStatisticsFollowSpanBandAndMeal() {
        TestSupport.enterAsGuest();
        save(100, daysAgo(2, 7), 1);
        save(200, daysAgo(5, 9), 2);
        save(150, daysAgo(10, 13), 0);
        save(300, daysAgo(40, 13), 0);
        ListaActivity diary = openDiary();
        assertEquals("150.0", text(diary, R.id.media));
        assertEquals("40.8", text(diary, R.id.devst));

        // Position 3 takes all four readings: mean 750/4 = 187.5, squared deviations sum to 21875,
        // and sqrt(21875/4) = 74.0.
        select(diary, R.id.SPFiltroTimeline, 3);
        assertEquals("187.5", text(diary, R.id.media));
        assertEquals("74.0", text(diary, R.id.devst));
        // Position 2 keeps only the readings 2 and 5 days old: mean 150, deviation 50.
        select(diary, R.id.SPFiltroTimeline, 2);
        assertEquals("150.0", text(diary, R.id.media));
        assertEquals("50.0", text(diary, R.id.devst));

        // band 2 runs from 8:00 to 10:00
        select(diary, R.id.SPFiltroTimeline, 0);
        select(diary, R.id.SPfascia, 2);
        // Only the 9:00 reading, 200, falls in band 2.
        assertEquals("200.0", text(diary, R.id.media));
        select(diary, R.id.SPfascia, 0);
        // The pre-meal filter keeps only the pasto 1 reading (100); the post-meal filter keeps
        // only pasto 2 (200).
        diary.findViewById(R.id.LL_diario_tab3_prepasto).performClick();
        assertEquals("100.0", text(diary, R.id.media));
        diary.findViewById(R.id.LL_diario_tab3_postpasto).performClick();
        assertEquals("200.0", text(diary, R.id.media));
        // Tapping post-meal a second time turns the filter off, so all three readings count again.
        diary.findViewById(R.id.LL_diario_tab3_postpasto).performClick();
        assertEquals("150.0", text(diary, R.id.media));
    }

    @Test
    public void regressionUsesOnlyTheWindow() {
        TestSupport.enterAsGuest();
        ListaActivity diary = openDiary();
        // With no readings the list is empty and the mean shows 0.0.
        assertEquals(0, diary.lista_giorni.getAdapter().getCount());
        assertEquals("0.0", text(diary, R.id.media));

        // The points (x, y) are (-1,3), (-2,5), (-3,7) and (-40,100), with window -30..0. The last
        // point is dropped, giving mean 5 and population deviation sqrt(8/3). The line y = -2x + 1
        // then gives intercept 1 and slope -2 in the last two slots.
        double[] r = diary.getStatisticsAndRegression(Arrays.asList(-1.0, -2.0, -3.0, -40.0), Arrays.asList(3.0, 5.0, 7.0, 100.0), -30, 0);
        assertArrayEquals(new double[] { 5, Math.sqrt(8.0 / 3), 1, -2 }, r, 1e-9);
        // Window -30..-5 contains neither x = -1 nor x = -2, so every slot is 0.
        assertArrayEquals(new double[] { 0, 0, 0, 0 }, diary.getStatisticsAndRegression(Arrays.asList(-1.0, -2.0), Arrays.asList(3.0, 5.0), -30, -5), 0);
    }
}
