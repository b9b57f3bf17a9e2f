/*
 * Turns a remaining distance into a list of phrase keys for a spoken progress message, together
 * with the rounded distance it announces. Distances below 995 m are rounded to 10 m and spoken in
 * meters; larger ones are rounded to tenths of a kilometre and spoken as kilometres plus hundreds
 * of meters.
 */
package dev.togo.rider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProgressVoice {
    public static final class Phrase {
        public final List<String> keys; public final double roundedMeters;
        Phrase(List<String> k,double m){keys=Collections.unmodifiableList(k);roundedMeters=m;}
    }
    /**
     * Builds keys for 0–999; for example 345 gives n300, and, n5, and, n40.
     */
    private static void number(List<String> k,int n){
        if(n<0||n>999) throw new IllegalArgumentException("number range");
        if(n>=100){k.add("progress_n"+(n/100*100)); n%=100; if(n==0)return; k.add("progress_and");}
        // Units are spoken before tens.
        if(n>=20&&n%10!=0){k.add("progress_n"+(n%10));k.add("progress_and");k.add("progress_n"+(n/10*10));return;}
        k.add("progress_n"+n);
    }
    private static void integerUnit(List<String> k,int quantity,String unit){
        // Quantities 1 and 2 use their own unit keys, 3 to 10 take the plural key, and every other
        // quantity uses the bare unit key after the spoken number.
        if(quantity==1||quantity==2)k.add("progress_"+unit+quantity); else {number(k,quantity); k.add("progress_"+unit+(quantity>=3&&quantity<=10?"plural":""));}
    }
    public static Phrase format(double rawMeters){
        // Returns null at 35 m or less, above 999900 m, or for NaN and infinity.
        if(!Double.isFinite(rawMeters)||rawMeters<=35||rawMeters>999900)return null;
        ArrayList<String>k=new ArrayList<>();k.add("progress_prefix");
        // For example 347 m rounds to 350 and is spoken as n300, and, n50, m.
        if(rawMeters<995){int m=(int)(Math.round(rawMeters/10.0)*10L);integerUnit(k,m,"m");return new Phrase(k,m);}
        // For example 1260 m gives tenths 13, so km 1 and m 3, spoken as n1, km, and, n300, m,
        // with roundedMeters 1300.
        int tenths=(int)Math.round(rawMeters/100.0); int km=tenths/10,m=tenths%10; if(tenths>9999||km>999)return null;
        if(m==0)integerUnit(k,km,"km"); else {number(k,km);k.add("progress_km");k.add("progress_and");integerUnit(k,m*100,"m");}
        return new Phrase(k,tenths*100.0);
    }
}
