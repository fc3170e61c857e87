/*
 * Turns a cursor of readings into a sectioned list for AmazingAdapter, with one section per
 * calendar day. Each section is a Pair of a day label and its readings. The constructor walks the
 * cursor once and groups consecutive rows that share a day label. Every later lookup maps a flat
 * list position onto a section and an index within it by summing section sizes in order.
 */
package com.brarevia.tdcheck;

import android.app.Activity;
import android.database.Cursor;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ListaAdapter extends AmazingAdapter{

    Activity parent_activity;
    SimpleDateFormat sdf;

    /**
     * Sections in cursor order; the flat position of an item is the sum of the sizes of the
     * sections before it plus its index in its own section.
     */
    List<Pair<String, List<Misurazione>>> all;

    class Misurazione{
        String glicemia;
        String bolo;
        String ora;
        boolean pasto;
        boolean nota;
        public Misurazione(String glicemia, String bolo, String ora, boolean pasto, boolean nota){
            this.glicemia = glicemia;
            this.bolo = bolo;
            this.ora = ora;
            this.pasto = pasto;
            this.nota = nota;
        }
    }

    /**
     * An empty cursor leaves the list with no sections and a count of zero, and sdf stays null.
     */
    public ListaAdapter(Cursor cursor, Activity activity) {
        all = new ArrayList<Pair<String,List<Misurazione>>>();
        parent_activity = activity;

        if (cursor.getCount() < 1)
            return;

        // Four or more pattern letters give full weekday and month names. The comma splits each
        // formatted timestamp into a day label and a time, such as "weekday day month year" and
        // "H:mm".
        sdf = new SimpleDateFormat("EEEEEEEEEE d MMMMMMMMMM yyyy,H:mm", Locale.getDefault());



        Calendar calendar = Calendar.getInstance();
        long olddate = calendar.getTimeInMillis();

        cursor.moveToFirst();
        calendar.setTimeInMillis(cursor.getLong(4));
        String sottodata[] = sdf.format(calendar.getTime()).split(",");

        List<Misurazione> misurazioni = new ArrayList<Misurazione>();
        // Column 4 holds the timestamp in milliseconds, column 2 the value shown as glicemia, and
        // column 8 the bolo text; pasto and nota are set to false here.
        misurazioni.add(new Misurazione(Integer.toString(cursor.getInt(2)), cursor.getString(8), sottodata[1], false, false));
        Pair<String, List<Misurazione>> sezione = new Pair<String, List<Misurazione>>(sottodata[0], misurazioni);

        all.add(sezione);

        cursor.moveToNext();

        while (!cursor.isAfterLast()) {

            calendar.setTimeInMillis(cursor.getLong(4));
            sottodata = sdf.format(calendar.getTime()).split(",");

            int indexsezione = all.size() - 1;
            // Only the newest section is compared, so rows join a day only when they are adjacent
            // in the cursor. The cursor must be sorted by time for each day to form a single
            // section.
            if (sottodata[0].equals(all.get(indexsezione).first))
                        all.get(indexsezione).second.add(new Misurazione(Integer.toString(cursor.getInt(2)), cursor.getString(8), sottodata[1], false, false));
                else {
                        List<Misurazione> misurazioni1 = new ArrayList<Misurazione>();
                        misurazioni1.add(new Misurazione(Integer.toString(cursor.getInt(2)), cursor.getString(8), sottodata[1], false, false));
                        sezione = new Pair<String, List<Misurazione>>(sottodata[0], misurazioni1);
                        all.add(sezione);
                    }
        cursor.moveToNext();
        }

        calendar.setTimeInMillis(olddate);

    }



    @Override
    public int getCount() {
        int res = 0;
        for (int i = 0; i < all.size(); i++) {
            res += all.get(i).second.size();
        }
        return res;
    }

    /**
     * Walks the sections, accumulating sizes. With sections of 3 and 2 items, position 4 falls in
     * the second section at index 1. A position past the end returns null.
     */
    @Override
    public Misurazione getItem(int position) {
        int c = 0;
        for (int i = 0; i < all.size(); i++) {
            if (position >= c && position < c + all.get(i).second.size()) {
                return all.get(i).second.get(position - c);
            }
            c += all.get(i).second.size();
        }
        return null;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
        if (displaySectionHeader) {
            // The day label splits on spaces into its four words: weekday, day number, month and
            // year, which fill the four header fields.
            String[] sottodata = getSections()[getSectionForPosition(position)].split(" ");
            view.findViewById(R.id.header).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.header_dayname)).setText(sottodata[0]);
            ((TextView) view.findViewById(R.id.header_day)).setText(sottodata[1]);
            ((TextView) view.findViewById(R.id.header_month)).setText(sottodata[2]);
            ((TextView) view.findViewById(R.id.header_year)).setText(sottodata[3]);
        } else {
            view.findViewById(R.id.header).setVisibility(View.GONE);
        }
    }

    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {
        View res = convertView;
        if (res == null) {
            LayoutInflater inflater = parent_activity.getLayoutInflater();
            res = inflater.inflate(R.layout.item_misurazione, null);
        }

        TextView Tvglicemia = (TextView) res.findViewById(R.id.misurazione_glicemia);
        TextView Tvbolo = (TextView) res.findViewById(R.id.misurazione_bolo);


        Misurazione misurazione = getItem(position);

        Tvglicemia.setText(misurazione.glicemia);
        Tvbolo.setText(misurazione.bolo);


        return res;
    }

    /**
     * Unlike bindSectionHeader, this always shows the header, filling it for the section of the
     * given position.
     */
    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        String[] sottodata = getSections()[getSectionForPosition(position)].split(" ");
        header.findViewById(R.id.header).setVisibility(View.VISIBLE);
        ((TextView) header.findViewById(R.id.header_dayname)).setText(sottodata[0]);
        ((TextView) header.findViewById(R.id.header_day)).setText(sottodata[1]);
        ((TextView) header.findViewById(R.id.header_month)).setText(sottodata[2]);
        ((TextView) header.findViewById(R.id.header_year)).setText(sottodata[3]);
    }

    @Override
    public int getPositionForSection(int section) {
        // The section index is clamped into range. With no sections it becomes -1, the loop does
        // not run, and 0 is returned.
        if (section < 0)
            section = 0;
        if (section >= all.size())
            section = all.size() - 1;
        int c = 0;
        for (int i = 0; i < all.size(); i++) {
            if (section == i) {
                return c;
            }
            c += all.get(i).second.size();
        }
        return 0;
    }

    /**
     * Returns -1 for a position beyond the last item; callers above index getSections() with the
     * result.
     */
    @Override
    public int getSectionForPosition(int position) {
        int c = 0;
        for (int i = 0; i < all.size(); i++) {
            if (position >= c && position < c + all.get(i).second.size()) {
                return i;
            }
            c += all.get(i).second.size();
        }
        return -1;
    }

    @Override
    public String[] getSections() {
        String[] res = new String[all.size()];
        for (int i = 0; i < all.size(); i++) {
            res[i] = all.get(i).first;
        }
        return res;
    }

    @Override
    protected void onNextPageRequested(int page) {

    }


}
