/*
 * Shared constants and static state used across screens: intent extra keys, a photo bitmap, a list
 * of Dieta items, and stringToDate, which turns a dd-MM-yyyy string into a Date.
 */
package com.torvalio.fitxatges_app.Globals;

import android.graphics.Bitmap;

import com.torvalio.fitxatges_app.Dieta;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public final class GLOBALS {
    public static final String EXTRA_KEY_POSICIO = "POSICIO";
    public static final String EXTRA_KEY_VACANCES = "VACANCES";
    public static final String EXTRA_KEY_PHOTO_PATH = "PATH_PHOTO";
    public static Bitmap photoBitmap;
    public static ArrayList<Dieta> dietes = new ArrayList<>();
    //******************* METODES ***************************************************+++++$++++++++++
    public static Date stringToDate(String data) {
        // Expects day, month and year separated by "-", e.g. "05-03-YYYY".
        String[] t = data.split("-");
        // Hours, minutes and milliseconds come from the current moment, not midnight.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, Integer.parseInt(t[2]));
        // Calendar months start at 0, so "03" becomes 2.
        cal.set(Calendar.MONTH, Integer.parseInt(t[1])-1);
        cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(t[0]));
        return cal.getTime();
    }
}
