package lansavio;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

public class SystemVariables extends Hashtable {

    Lansavio lansavio;

    // 加算される前の時間の値
    long timeAtBoot;
    long elapsedAtBoot;


    public SystemVariables(Lansavio lansavio) {

	this.lansavio = lansavio;

	timeAtBoot = System.currentTimeMillis();

	// 保存済み変数から得られる旧時間値の取り寄せ
	String ruikeiji = lansavio.getVariable().get("累計時");
	// Placeholder that update() overwrites at once; close() saves whatever update() stored last.
	put("累計時", (ruikeiji == null) ? "0" : ruikeiji);

	String ruikeifun = lansavio.getVariable().get("累計分");
	put("累計分", (ruikeifun == null) ? "0" : ruikeifun);

	String ruikeibyou = lansavio.getVariable().get("累計秒");
	put("累計秒", (ruikeibyou == null) ? "0" : ruikeibyou);

	try {
	    // Turns the saved hours, minutes and seconds back into ms, with 60L keeping the hour term
	    // long: 2, 30 and 5 give 9005000. One unparsable part zeroes the whole total, and the
	    // sub-second part of the last run is lost.
	    elapsedAtBoot =
		((ruikeiji == null) ? 0 : Integer.parseInt(ruikeiji) * 60L * 60 * 1000) +
		((ruikeifun == null) ? 0 : Integer.parseInt(ruikeifun) * 60 * 1000) +
		((ruikeibyou == null) ? 0 : Integer.parseInt(ruikeibyou) * 1000);
	} catch (Exception e) {
	    elapsedAtBoot = 0;
	}

	update();

    }

    public void close() {
	Variable var = lansavio.getVariable();
	var.put("累計時", (String)get("累計時"));
	var.put("累計分", (String)get("累計分"));
	var.put("累計秒", (String)get("累計秒"));
	var.put("ゴースト起動時間累計(ms)", (String)get("ゴースト起動時間累計(ms)"));
    }


    public String getStrValue(String key) {
	return (String)get(key);
    }

    public void put(String key, int value) {
	put(key, ""+value); // str型に
    }


    /**
     * Exceptions are swallowed, and entries stored before the failure keep their new values.
     */
    public void update() {
	try {
	    Vector otherGhostNames = lansavio.getOtherGhostNames();
	    if (otherGhostNames.size() > 0) {
		String[] data = (String[])otherGhostNames.elementAt(0);
		put("隣で起動しているゴースト", data[0]);
	    } else {
		// Removed so a name from an earlier call does not linger.
		remove("隣で起動しているゴースト");
	    }
	    
	    java.util.Calendar cal = java.util.Calendar.getInstance();
	    cal.setFirstDayOfWeek(java.util.Calendar.SUNDAY);
	    
	    put("現在年", cal.get(java.util.Calendar.YEAR));
	    // Calendar months start at 0.
	    put("現在月", cal.get(java.util.Calendar.MONTH) + 1);
	    put("現在日", cal.get(java.util.Calendar.DAY_OF_MONTH));
	    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday whatever the first day of the week
	    // is, so minus one indexes 0 to 6.
	    put("現在曜日", ""+Lansavio.ZENKAKU_DAYOFWEEK[cal.get(java.util.Calendar.DAY_OF_WEEK)-1]);
	    put("現在時", cal.get(java.util.Calendar.HOUR_OF_DAY));
	    put("現在分", cal.get(java.util.Calendar.MINUTE));
	    put("現在秒", cal.get(java.util.Calendar.SECOND));
	    
	    long elapsedTimeFromThisBoot = System.currentTimeMillis() - timeAtBoot;
	    long elapsedTimeFromFirstBoot = elapsedTimeFromThisBoot + elapsedAtBoot;

	    put("ゴースト起動時間累計(ms)", ""+elapsedTimeFromFirstBoot);

	    // Hours are not wrapped, while minutes and seconds are taken mod 60. For 3725000 ms this
	    // gives 1, 2 and 5; the 単純 forms give 62 and 3725.
	    put("起動時", (int)(elapsedTimeFromThisBoot / (60*60*1000.0)));
	    put("起動分", (int)(elapsedTimeFromThisBoot / (60*1000.0)) % 60);
	    put("起動秒", (int)(elapsedTimeFromThisBoot / 1000.0) % 60);
	    put("単純起動分", (int)(elapsedTimeFromThisBoot / (60*1000.0)));
	    put("単純起動秒", (int)(elapsedTimeFromThisBoot / 1000.0));

	    put("累計時", (int)(elapsedTimeFromFirstBoot / (60*60*1000.0)));
	    put("累計分", (int)(elapsedTimeFromFirstBoot / (60*1000.0)) % 60);
	    put("累計秒", (int)(elapsedTimeFromFirstBoot / 1000.0) % 60);
	    put("単純累計分", (int)(elapsedTimeFromFirstBoot / (60*1000.0)));
	    put("単純累計秒", (int)(elapsedTimeFromFirstBoot / 1000.0));

	} catch (Exception e) {
	}
    }

}
