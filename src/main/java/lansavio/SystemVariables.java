/*
 * Keeps a table of computed variables, all stored as decimal strings: the first entry of
 * getOtherGhostNames(), the current date and time fields, and the elapsed time both since this
 * start and accumulated across starts. The constructor reads the saved accumulated hours, minutes
 * and seconds from the Lansavio Variable store and turns them into a millisecond offset. update()
 * recomputes every field from the clock and that offset. close() copies the accumulated fields
 * back into the Variable store, so the saved totals lag by whatever time has passed since the last
 * update().
 */
package lansavio;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

public class SystemVariables extends Hashtable {

    Lansavio lansavio;

    // 加算される前の時間の値
    long timeAtBoot;
    /**
     * Total milliseconds restored from the saved hours, minutes and seconds; update() adds this
     * start's running time to it.
     */
    long elapsedAtBoot;


    public SystemVariables(Lansavio lansavio) {

	this.lansavio = lansavio;

	timeAtBoot = System.currentTimeMillis();

	// 保存済み変数から得られる旧時間値の取り寄せ
	String ruikeiji = lansavio.getVariable().get(Lansavio.ZENKAKU_RUIKEIJI);
	put(Lansavio.ZENKAKU_RUIKEIJI, (ruikeiji == null) ? "0" : ruikeiji);

	String ruikeifun = lansavio.getVariable().get(Lansavio.ZENKAKU_RUIKEIFUN);
	put(Lansavio.ZENKAKU_RUIKEIFUN, (ruikeifun == null) ? "0" : ruikeifun);

	String ruikeibyou = lansavio.getVariable().get(Lansavio.ZENKAKU_RUIKEIBYOU);
	put(Lansavio.ZENKAKU_RUIKEIBYOU, (ruikeibyou == null) ? "0" : ruikeibyou);

	// Example: saved values "1", "30" and "5" give 3600000 + 1800000 + 5000 = 5405000 ms. If any
	// value fails to parse, the whole offset becomes 0, while the raw strings put above stay until
	// update() overwrites them.
	try {
	    elapsedAtBoot =
		((ruikeiji == null) ? 0 : Integer.parseInt(ruikeiji) * 60L * 60 * 1000) +
		((ruikeifun == null) ? 0 : Integer.parseInt(ruikeifun) * 60 * 1000) +
		((ruikeibyou == null) ? 0 : Integer.parseInt(ruikeibyou) * 1000);
	} catch (Exception e) {
	    elapsedAtBoot = 0;
	}

	update();

    }

    /**
     * Copies the three accumulated fields and the total-milliseconds field into the Variable
     * store. It does not call update() itself, so the values written are those from the last
     * update().
     */
    public void close() {
	Variable var = lansavio.getVariable();
	var.put(Lansavio.ZENKAKU_RUIKEIJI, (String)get(Lansavio.ZENKAKU_RUIKEIJI));
	var.put(Lansavio.ZENKAKU_RUIKEIFUN, (String)get(Lansavio.ZENKAKU_RUIKEIFUN));
	var.put(Lansavio.ZENKAKU_RUIKEIBYOU, (String)get(Lansavio.ZENKAKU_RUIKEIBYOU));
	var.put(Lansavio.ZENKAKU_RUIKEI_KIDOUJI, (String)get(Lansavio.ZENKAKU_RUIKEI_KIDOUJI));
    }


    public String getStrValue(String key) {
	return (String)get(key);
    }

    /**
     * Storing every number as its decimal string keeps all values String, which getStrValue() and
     * close() rely on when they cast.
     */
    public void put(String key, int value) {
	put(key, ""+value); // str型に
    }


    public void update() {
	// Everything runs in one try with an empty catch, so an exception at any step silently leaves
	// that key and every later key at its previous value.
	try {
	    Vector otherGhostNames = lansavio.getOtherGhostNames();
	    if (otherGhostNames.size() > 0) {
		// Only the first string of the first element is used, and each element is expected to be a
		// String array.
		String[] data = (String[])otherGhostNames.elementAt(0);
		put(Lansavio.ZENKAKU_GHOST_STANDS_BY_THIS, data[0]);
	    } else {
		remove(Lansavio.ZENKAKU_GHOST_STANDS_BY_THIS);
	    }
	    
	    java.util.Calendar cal = java.util.Calendar.getInstance();
	    cal.setFirstDayOfWeek(java.util.Calendar.SUNDAY);
	    
	    put(Lansavio.ZENKAKU_GENZAINEN, cal.get(java.util.Calendar.YEAR));
	    // Calendar months count from 0, hence the +1.
	    put(Lansavio.ZENKAKU_GENZAITSUKI, cal.get(java.util.Calendar.MONTH) + 1);
	    put(Lansavio.ZENKAKU_GENZAINICHI, cal.get(java.util.Calendar.DAY_OF_MONTH));
	    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes
	    // ZENKAKU_DAYOFWEEK from 0.
	    put(Lansavio.ZENKAKU_GENZAIYOUBI, ""+Lansavio.ZENKAKU_DAYOFWEEK[cal.get(java.util.Calendar.DAY_OF_WEEK)-1]);
	    put(Lansavio.ZENKAKU_GENZAIJI, cal.get(java.util.Calendar.HOUR_OF_DAY));
	    put(Lansavio.ZENKAKU_GENZAIFUN, cal.get(java.util.Calendar.MINUTE));
	    put(Lansavio.ZENKAKU_GENZAIBYOU, cal.get(java.util.Calendar.SECOND));
	    
	    long elapsedTimeFromThisBoot = System.currentTimeMillis() - timeAtBoot;
	    long elapsedTimeFromFirstBoot = elapsedTimeFromThisBoot + elapsedAtBoot;

	    // Unlike the other fields, this one holds the raw total in milliseconds.
	    put(Lansavio.ZENKAKU_RUIKEI_KIDOUJI, ""+elapsedTimeFromFirstBoot);

	    // Example: 100 s after start gives the wrapped fields 0 h, 1 min and 40 s, while the
	    // ZENKAKU_SIMPLE variants hold the unwrapped totals 1 and 100.
	    put(Lansavio.ZENKAKU_KIDOUJI, (int)(elapsedTimeFromThisBoot / (60*60*1000.0)));
	    put(Lansavio.ZENKAKU_KIDOUFUN, (int)(elapsedTimeFromThisBoot / (60*1000.0)) % 60);
	    put(Lansavio.ZENKAKU_KIDOUBYOU, (int)(elapsedTimeFromThisBoot / 1000.0) % 60);
	    put(Lansavio.ZENKAKU_SIMPLE + Lansavio.ZENKAKU_KIDOUFUN, (int)(elapsedTimeFromThisBoot / (60*1000.0)));
	    put(Lansavio.ZENKAKU_SIMPLE + Lansavio.ZENKAKU_KIDOUBYOU, (int)(elapsedTimeFromThisBoot / 1000.0));

	    // With the 5405000 ms offset above plus 100 s, the total of 5505000 ms yields 1 h, 91 % 60
	    // = 31 min and 5505 % 60 = 45 s.
	    put(Lansavio.ZENKAKU_RUIKEIJI, (int)(elapsedTimeFromFirstBoot / (60*60*1000.0)));
	    put(Lansavio.ZENKAKU_RUIKEIFUN, (int)(elapsedTimeFromFirstBoot / (60*1000.0)) % 60);
	    put(Lansavio.ZENKAKU_RUIKEIBYOU, (int)(elapsedTimeFromFirstBoot / 1000.0) % 60);
	    put(Lansavio.ZENKAKU_SIMPLE + Lansavio.ZENKAKU_RUIKEIFUN, (int)(elapsedTimeFromFirstBoot / (60*1000.0)));
	    put(Lansavio.ZENKAKU_SIMPLE + Lansavio.ZENKAKU_RUIKEIBYOU, (int)(elapsedTimeFromFirstBoot / 1000.0));

	} catch (Exception e) {
	}
    }

}
