/*
 * Builds a month-sectioned list of days from a cursor of readings. Each section pairs a month
 * label with GiornoListItem entries, and each day holds MisurazioneLayout views placed by time of
 * day. The constructor walks the cursor once, grouping consecutive rows by month and then by day
 * number, and reports progress to the owning ListaActivity after every row. The lookup methods map
 * flat list positions to sections and days by summing section sizes, in the same way as
 * ListaAdapter.
 */
package com.brarevia.tdcheck;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Point;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ListaGiorniAdapter extends AmazingAdapter{

    ListaActivity parent_activity;
    SimpleDateFormat sdf;
    Cursor cursor;
    int progress;

    List<Pair<String, List<GiornoListItem>>> all;


    public ListaGiorniAdapter(Cursor c, Activity activity) {

        cursor = c;
        all = new ArrayList<Pair<String,List<GiornoListItem>>>();
        // The cast requires the activity to be a ListaActivity, which receives the progress
        // updates.
        parent_activity = (ListaActivity)activity;

        if (cursor.getCount() < 1)
            return;

        progress = 0;
        float totale = cursor.getCount();

        // The pattern splits at commas into four parts: "MMM yyyy" for the section label, the day
        // of the month, the short weekday and "H:mm".
        sdf = new SimpleDateFormat("MMM yyyy,d,EEE,H:mm", Locale.getDefault());


        Calendar calendar = Calendar.getInstance();
        long olddate = calendar.getTimeInMillis();

        cursor.moveToFirst();
        calendar.setTimeInMillis(cursor.getLong(4));
        String sottodata[] = sdf.format(calendar.getTime()).split(",");

        String oraminuti[] = sottodata[3].split(":");
        // The month abbreviation is capitalised for the text label passed to each
        // MisurazioneLayout.
        String mese = Character.toUpperCase(sottodata[0].charAt(0)) + sottodata[0].substring(1);
        // The time expressed as a fraction of the day in [0, 1); 9:05 gives (540 + 5) / 1440 ≈
        // 0.378.
        // Integer.valueOf also reads the digits of languages that do not write 0-9.
        float posizione = (Integer.valueOf(oraminuti[0]) * 60 + Integer.valueOf(oraminuti[1])) / (1440f);

        List<GiornoListItem> giorni = new ArrayList<GiornoListItem>();
        GiornoListItem giorniItem = new GiornoListItem(Integer.valueOf(sottodata[1]), sottodata[2]);

        // Cursor columns 2, 8, 9, 10, 11 (as a string) and 12 are passed through with the day
        // fraction and a label such as "9:05  3 Mar".
        MisurazioneLayout misurazioneLayout = new MisurazioneLayout(parent_activity, cursor.getInt(2), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10), cursor.getString(11), posizione, sottodata[3] + "  " + sottodata[1] + " " + mese, cursor.getInt(12));
        giorniItem.misurazioni.add(misurazioneLayout);
        giorni.add(giorniItem);

        Pair<String, List<GiornoListItem>> sezione = new Pair<String, List<GiornoListItem>>(sottodata[0], giorni);

        all.add(sezione);

        cursor.moveToNext();

        while (!cursor.isAfterLast()) {

            calendar.setTimeInMillis(cursor.getLong(4));
            sottodata = sdf.format(calendar.getTime()).split(",");

            oraminuti = sottodata[3].split(":");
            mese = Character.toUpperCase(sottodata[0].charAt(0)) + sottodata[0].substring(1);
            posizione = (Integer.valueOf(oraminuti[0]) * 60 + Integer.valueOf(oraminuti[1])) / (1440f);

            misurazioneLayout = new MisurazioneLayout(parent_activity, cursor.getInt(2), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10), cursor.getString(11), posizione, sottodata[3] + "  " + sottodata[1] + " " + mese,cursor.getInt(12));


            // A row joins the current day only if it has the same month label and day number as
            // the last day built; otherwise a new day or a new month section starts. Only adjacent
            // rows merge, so the cursor must be ordered by time.
            if (sottodata[0].equals(sezione.first))
                if (Integer.valueOf(sottodata[1]) == giorniItem.giorno){
                        // Readings for the same day are inserted at the front, so within a day
                        // they end up in the reverse of cursor order.
                        giorniItem.misurazioni.add(0, misurazioneLayout);
                    }
                else{
                        giorniItem = new GiornoListItem(Integer.valueOf(sottodata[1]), sottodata[2]);
                        giorniItem.misurazioni.add(misurazioneLayout);
                        giorni.add(giorniItem);
                    }
            else{
                giorni = new ArrayList<GiornoListItem>();
                giorniItem = new GiornoListItem(Integer.valueOf(sottodata[1]), sottodata[2]);
                giorniItem.misurazioni.add(misurazioneLayout);
                giorni.add(giorniItem);
                sezione = new Pair<String, List<GiornoListItem>>(sottodata[0], giorni);
                all.add(sezione);
            }
        this.notifyDataSetChanged();
        cursor.moveToNext();
            // The progress is a percentage after each step; with 50 rows, reaching position 25
            // gives 25*100/50.0 = 50. The value reaches 100 once the cursor passes the last row.
            progress = (int)(cursor.getPosition()*100 / totale);
        parent_activity.setProgressBar(progress);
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

    @Override
    public GiornoListItem getItem(int position) {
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
            String[] sottodata = getSections()[getSectionForPosition(position)].split(" ");
            view.findViewById(R.id.header).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.header_month)).setText(Character.toUpperCase(sottodata[0].charAt(0)) + sottodata[0].substring(1));
            ((TextView) view.findViewById(R.id.header_year)).setText(sottodata[1]);
        } else {
            view.findViewById(R.id.header).setVisibility(View.GONE);
        }
    }

    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {
        View res = convertView;
        if (res == null) {
            LayoutInflater vi = parent_activity.getLayoutInflater();
            res = vi.inflate(R.layout.item_giorno, null);
        }

        // The day's readings are laid out across the screen width minus the day-text column; for
        // example, 1080 px minus 200 px leaves 880 px.
        GiornoListItem giornoListItem = getItem(position);
        TextView TVgiorno = (TextView) res.findViewById(R.id.giorno_n);
        GiornoLayout giornolayout = (GiornoLayout)res.findViewById(R.id.misurazioni);

        Display display =  parent_activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        giornolayout.SetupGiorno(giornoListItem, size.x - (int)parent_activity.getResources().getDimension(R.dimen.diario_giorno_text_width));
        // The short weekday and the day number are shown on two lines.
        TVgiorno.setText(giornoListItem.nomegiorno + "\n" + Integer.toString(giornoListItem.giorno));

        // The row is measured with no size constraints after the day layout has been set up.
        res.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        res.getMeasuredWidth();



        return res;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        // The section label "MMM yyyy" splits on its space into month and year, and the month is
        // shown capitalised.
        String[] sottodata = getSections()[getSectionForPosition(position)].split(" ");
        ((TextView) header.findViewById(R.id.header_month)).setText(Character.toUpperCase(sottodata[0].charAt(0)) + sottodata[0].substring(1));
        ((TextView) header.findViewById(R.id.header_year)).setText(sottodata[1]);
    }

    @Override
    public int getPositionForSection(int section) {
        // The section index is clamped; with no sections it becomes -1 and the method returns 0.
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

    @Override
    public int getSectionForPosition(int position) {
        // Returns -1 when the position lies beyond the last day.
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
