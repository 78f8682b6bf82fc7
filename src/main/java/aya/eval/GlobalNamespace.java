package aya.eval;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * The GlobalNamespace stores the variables, and calculates the system variables.
 */
public class GlobalNamespace extends Namespace {
    // The cache of getter methods
    static Hashtable method_cache = new Hashtable();

    // The cache of system variables
    Hashtable sysvar_cache = null;

    /**
     * Constructor.
     */
    public GlobalNamespace() {
	super();
    }

    /**
     * Saves the variables and variable arrays into a file.
     */
    public void saveToFile(File f) {
	try {
	    FileOutputStream fos = new FileOutputStream(f);
	    saveToStream(fos);
	    fos.close();
	} catch(Exception e) {
	    System.err.println("Couldn't save global namespace.");
	    e.printStackTrace();
	}
    }

    static final Pattern pat_doublequote = Pattern.compile("\"");

    /**
     * Saves the variables and variable arrays into a stream.
     */
    public void saveToStream(OutputStream os) {
	try {
	    // The stream is flushed but never closed, so the caller keeps ownership of it. Text is
	    // written in the SJIS charset.
	    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "SJIS"));

	    String content;
	    bw.write("@@@SAVEDATA@@@ {\r\n");

	    // Hashtable enumeration order is unspecified, so the saved lines may come out in any
	    // order.
	    Enumeration keys = hash.keys();
	    while(keys.hasMoreElements()) {
		String varname = (String)keys.nextElement();
		Variable v = (Variable)hash.get(varname);
		Value val = v.getValue();

		if (val.isString()) {
		    // Each double quote becomes %ASC(34) so the quoted literal stays closed; the value a"b
		    // is saved as x = "a%ASC(34)b";.
		    content = pat_doublequote.matcher(val.getString()).replaceAll("%ASC(34)");
		    bw.write("    "+varname+" = \""+content+"\";\r\n");

		    // A separator line is written only when the variable holds more than one element.
		    if (v.getArraySize() > 1) {
			String delim = pat_doublequote.matcher(v.getSeparator()).replaceAll("%ASC(34)");
			bw.write("    SETSEPARATOR("+varname+",\""+delim+"\");\r\n");
		    }
		}
		else {
		    // Non-string values are written with := and their real value, without an exponent
		    // that the lexer would not read as a number.
		    bw.write("    "+varname+" := "+BigDecimal.valueOf(val.getReal()).toPlainString()+";\r\n");
		}
	    }
	    bw.write("}\r\n");
	    bw.flush();
	} catch(Exception e) {
	    System.err.println("Couldn't save global namespace.");
	    e.printStackTrace();
	}
    }

    /**
     * Returns the variable object corresponds to the name.
     * A system variable of that name is looked up first;
     * if there is none, the variable is taken from the hashtable.
     */
    public Variable get(String name) {
	Method m;

	// Getters are found by name, so "year" maps to sysvar_year(). getMethod sees only public
	// methods, so every getter must stay public.
	String method_name = "sysvar_"+name;
	// Only methods that were found are cached. A name with no getter repeats the reflective lookup
	// on every call.
	if ((m = (Method)method_cache.get(method_name)) == null) {
	    try {
		m = getClass().getMethod(method_name, null);
		method_cache.put(method_name, m);
	    } catch(Exception e) {}
	}

	// A system variable takes precedence over a hashtable entry of the same name.
	if (m != null) {
	    try {
		return (Variable)(m.invoke(this, null));
	    } catch(Exception e) {
	    	// A failing getter yields null, which define then treats as an undefined name.
	    	System.err.println("Couldn't get value of system variable "+name+".");
	    	e.printStackTrace();
	    	return null;
	    }
	}
	else {
	    return super.get(name);
	}
    }

    /**
     * Returns the variable object corresponds to the name.
     * If no variable name was found in the hashtable,
     * define a new variable and register it.
     */
    public Variable define(String name) {
	// Because get checks system variables first, defining a system variable name returns its
	// cached entry instead of a new variable.
	Variable v = get(name);
	if (v == null)
	    return super.define(name);
	else
	    return v;
    }

    ////////////////////////////////////////////////////////////////////////////
    // The followings are the definitions of pseudo-variables
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Defines a new system variable and register it to the sysvar cache.
     */
    protected Variable defineSysVar(String name) {
	Variable v;

	// The cache is created on first use. The same Variable object is reused for each name and
	// refreshed on every read.
	if (sysvar_cache == null) {
	    sysvar_cache = new Hashtable();
	}
	if ((v = (Variable)sysvar_cache.get(name)) == null) {
	    v = new Variable(new Value(""));
	    sysvar_cache.put(name, v);
	}

	return v;
    }

    /**
     * System variable : year
     */
    public Variable sysvar_year() {
	Calendar cal = Calendar.getInstance();
	Variable v = defineSysVar("year");
	// The value is written only while unlocked, and the variable is returned locked.
	v.unlock();
	v.setValue(new Value(cal.get(Calendar.YEAR)));
	v.lock();
	return v;
    }

    /**
     * System variable : month
     */
    public Variable sysvar_month() {
	Calendar cal = Calendar.getInstance();
	Variable v = defineSysVar("month");
	v.unlock();
	// Calendar.MONTH counts from 0, so January becomes 0 + 1 = 1.
	v.setValue(new Value(cal.get(Calendar.MONTH) + 1));
	v.lock();
	return v;
    }

    /**
     * System variable : day
     */
    public Variable sysvar_day() {
	Calendar cal = Calendar.getInstance();
	Variable v = defineSysVar("day");
	v.unlock();
	v.setValue(new Value(cal.get(Calendar.DAY_OF_MONTH)));
	v.lock();
	return v;
    }

    /**
     * System variable : weekday
     */
    public Variable sysvar_weekday() {
	Calendar cal = Calendar.getInstance();
	cal.setFirstDayOfWeek(Calendar.SUNDAY);
	Variable v = defineSysVar("weekday");
	v.unlock();
	// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
	v.setValue(new Value(cal.get(Calendar.DAY_OF_WEEK)));
	v.lock();
	return v;
    }

    /**
     * System variable : hour
     */
    public Variable sysvar_hour() {
	Calendar cal = Calendar.getInstance();
	Variable v = defineSysVar("hour");
	v.unlock();
	v.setValue(new Value(cal.get(Calendar.HOUR_OF_DAY)));
	v.lock();
	return v;
    }

    /**
     * System variable : 12hour the hour number in 12-hour clock.
     */
    public Variable sysvar_12hour() {
	Calendar cal = Calendar.getInstance();
	Variable v = defineSysVar("12hour");
	v.unlock();
	// Hours 0 and 12 both give 0, and 13 gives 1.
	v.setValue(new Value(cal.get(Calendar.HOUR_OF_DAY)%12));
	v.lock();
	return v;
    }

    /**
     * System variable : ampm : 0 before noon, 1 from noon on.
     */
    public Variable sysvar_ampm() {
	Calendar cal = Calendar.getInstance();
	Variable v = defineSysVar("ampm");
	v.unlock();
	v.setValue(new Value((cal.get(Calendar.HOUR_OF_DAY) >= 12 ? 1 : 0)));
	v.lock();
	return v;
    }

    /**
     * System variable : minute
     */
    public Variable sysvar_minute() {
	Calendar cal = Calendar.getInstance();
	Variable v = defineSysVar("minute");
	v.unlock();
	v.setValue(new Value(cal.get(Calendar.MINUTE)));
	v.lock();
	return v;
    }

    /**
     * System variable : second
     */
    public Variable sysvar_second() {
	Calendar cal = Calendar.getInstance();
	Variable v = defineSysVar("second");
	v.unlock();
	v.setValue(new Value(cal.get(Calendar.SECOND)));
	v.lock();
	return v;
    }

    /**
     * System variable : systemuptickcount
     */
    public Variable sysvar_systemuptickcount() {
	return unimplemented("systemuptickcount");
    }

    /**
     * System variable : systemuptime
     */
    public Variable sysvar_systemuptime() {
	return unimplemented("systemuptime");
    }

    /**
     * System variable : systemuphour
     */
    public Variable sysvar_systemuphour() {
	return unimplemented("systemuphour");
    }

    /**
     * System variable : systemupminute
     */
    public Variable sysvar_systemupminute() {
	return unimplemented("systemupminute");
    }

    /**
     * System variable : systemupsecond
     */
    public Variable sysvar_systemupsecond() {
	return unimplemented("systemupsecond");
    }

    /**
     * System variable : memoryload
     */
    public Variable sysvar_memoryload() {
	return unimplemented("memoryload");
    }

    /**
     * System variable : memorytotalphys
     */
    public Variable sysvar_memorytotalphys() {
	return unimplemented("memorytotalphys");
    }

    /**
     * System variable : memorytotalvirtual
     */
    public Variable sysvar_memorytotalvirtual() {
	return unimplemented("memorytotalvirtual");
    }

    /**
     * System variable : memoryavailvirtual
     */
    public Variable sysvar_memoryavailvirtual() {
	return unimplemented("memoryavailvirtual");
    }

    /**
     * Inserts an unimplemented system variable.
     */
    protected Variable unimplemented(String name) {
	Variable v = defineSysVar(name);
	v.unlock();
	// Every unimplemented name reads as 0.
	v.setValue(new Value(0));
	v.lock();
	return v;
    }
}
