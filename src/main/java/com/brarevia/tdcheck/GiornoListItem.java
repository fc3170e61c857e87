package com.brarevia.tdcheck;

import java.util.ArrayList;
import java.util.List;

/**
 * One diary day: its number, its weekday name and the balloons of that day's readings.
 */
public class GiornoListItem {
    int giorno;
    String nomegiorno;
    List<MisurazioneLayout> misurazioni = new ArrayList<MisurazioneLayout>();

    public GiornoListItem(int giorno, String nomegiorno) {
        this.giorno = giorno;
        this.nomegiorno = nomegiorno;
    }
}
