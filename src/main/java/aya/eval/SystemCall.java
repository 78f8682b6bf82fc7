/*
 * Maps the script's system function names onto public Java methods named syscall_ plus the name,
 * each taking the argument Vector and returning a Value or null. An instance made with the public
 * constructor acts as the resolver: get finds the method through reflection, wraps it in a new
 * SystemCall that holds only that Method, and caches the wrapper under the name. eval then invokes
 * the held Method on the wrapper, so each syscall method runs with the wrapper as this. Arguments
 * arrive either as Value or as VariablePointer; content reads either kind, and functions with an
 * output argument cast it to VariablePointer and store into it.
 */
package aya.eval;

import aya.Aya;
import aya.node.Expression;
import aya.node.Function;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ◌関数を表すクラスです。
 * @see Function
 *
 */

public class SystemCall extends Function{
    /**
     * The syscall method that eval invokes; it stays null on the resolver instance, so eval there
     * fails with the wrapped exception.
     */
    Method function;
    /**
     * Holds one wrapper per converted name; only the resolver has a cache (wrappers hold null), so
     * get must be called on the resolver. Names with no matching method are not stored, so each
     * lookup of them repeats the reflection.
     */
    Hashtable cache;

    /**
     * Matches a literal period, which cannot appear in a Java method name.
     */
    static final Pattern pat_period = Pattern.compile("\\.");

    /**
     * These are instance fields, so a warning is printed at most once per SystemCall object; FOPEN
     * and FCLOSE each have their own wrapper and so each warn once.
     */
    boolean have_warned_use_of_dll_functions_before = false;
    boolean have_warned_use_of_fileio_functions_before = false;

    /**
     * Builds the resolver: no method of its own and an empty cache.
     */
    public SystemCall(Aya aya){
        super(aya, null, null);
        function = null;
        cache = new Hashtable();
    }

    /**
     * Builds the wrapper that get returns; it carries the method and no cache.
     */
    protected SystemCall(Aya aya, String name, Method function){
        super(aya, name, null);
        this.function = function;
        cache = null;
    }

    /**
     * Resolves a script name to its wrapper, or to null when no public syscall_ method with a
     * Vector parameter exists, because the lookup exception is swallowed. For example,
     * "REQ.COMMAND" becomes "REQ__period__COMMAND", which finds syscall_REQ__period__COMMAND; a
     * second get for the same name returns the same cached wrapper. Lookup is case sensitive, so
     * "rand" does not find syscall_RAND.
     */
    public SystemCall get(String name){
        if(name.indexOf('.') != -1){ // ■関数の名前部分に . が入っている場合は別の文字で代用
            name = pat_period.matcher(name).replaceAll("__period__");
        }
        SystemCall cached = (SystemCall)cache.get(name);
        if(cached != null){ return cached; }

        try{
            // getClass() gives the runtime class, so public syscall_ methods declared in a
            // subclass are found as well.
            Method function = this.getClass().getMethod(
                "syscall_" + name,
                Vector.class
            );
            // The wrapper is named with the converted name, not the original with periods.
            SystemCall syscall = new SystemCall(getAya(), name, function);
            cache.put(name, syscall);
            return syscall;
        }catch(Exception e){
            return null;
        }
    }

    /**
     * ◌呼び出された関数を実行します。
     */

    public Value eval(Vector args) throws Exception{
        try{
            // Exceptions thrown inside a syscall method reach this point wrapped by reflection and
            // are wrapped again with the name and the argument list; the original stays in the
            // cause chain.
            return (Value)function.invoke(this, new Object[]{ args });
        }catch(Exception e){
            throw new Exception("Calling systemcall failured: " + getName() + "(" + ((args == null)? "" : args.toString()) + ")", e);
        }
    }

    // ===================================================

    /**
     * ◌RAND.
     */

    public Value syscall_RAND(Vector args) throws Exception{
        long limit;
        // The upper bound defaults to 100 when no argument is given.
        if(args != null && args.size() > 0){
            limit = content(args.elementAt(0)).getInteger();
        }else{
            limit = 100;
        }
        // A zero limit would make the remainder below divide by zero, so 0 is returned directly.
        if(limit == 0){ return new Value(0); }
        // The product cast to long is never negative, and Java's remainder takes the sign of the
        // dividend, so the result lies in 0 to |limit|-1; RAND(6) gives 0 through 5, and RAND(-6)
        // gives the same range.
        return new Value(((long)(Math.random() * Long.MAX_VALUE)) % limit);
    }

    /**
     * ◌ASC.
     */

    public Value syscall_ASC(Vector args) throws Exception{
        long n = content(args.elementAt(0)).getInteger();
        // Codes outside 7-bit ASCII are replaced by 32, a space, so ASC(200) returns " ".
        if(n < 0 || n >= 128){ n = 32; }
        char c = (char)n;
        return new Value(c+"");
    }

    /**
     * ◌IASC.
     */

    public Value syscall_IASC(Vector args) throws Exception{
        // The string is encoded as Shift_JIS and only the first byte is returned, as a signed Java
        // byte, so bytes of 0x80 and above come back negative; an empty string has no byte and
        // fails with an index exception.
        byte[] bytes = content(args.elementAt(0)).getString().getBytes("SJIS");
        return new Value((long)bytes[0]);
    }

    /**
     * ◌ISINSIDE.
     */

    public Value syscall_ISINSIDE(Vector args) throws Exception{
        Value attention = content(args.elementAt(0));
        // The first argument alone decides the mode, and the bounds are converted to match it; a
        // non-numeric bound reads as 0 in numeric mode.
        if(attention.isNumeric()){
            double n = attention.getReal();
            double x = content(args.elementAt(1)).getReal();
            double y = content(args.elementAt(2)).getReal();
            // The test is inclusive and ignores bound order: ISINSIDE(5, 10, 1) gives 1 through
            // the second test, and ISINSIDE(10, 1, 10) gives 1 at the edge.
            return new Value(((x <= n && n <= y) || (y <= n && n <= x))? 1 : 0);
        }else{
            String str = attention.getString();
            String x = content(args.elementAt(1)).getString();
            String y = content(args.elementAt(2)).getString();
            // Strings compare lexicographically by UTF-16 code unit, so "b" lies between "a" and
            // "c", but "B" does not because uppercase letters sort before lowercase.
            return new Value(((x.compareTo(str) <= 0 && str.compareTo(y) <= 0) || (y.compareTo(str) <= 0 && str.compareTo(x) <= 0))? 1 : 0);
        }
    }

    /**
     * ◌ISREAL.
     */

    public Value syscall_ISREAL(Vector args) throws Exception{
        // ISREAL is also true for integers, since isNumeric covers both numeric types.
        return new Value(content(args.elementAt(0)).isNumeric()? 1 : 0);
    }

    /**
     * ◌ISINTEGER.
     */

    public Value syscall_ISINTEGER(Vector args) throws Exception{
        // Only an integer-typed Value counts, so a string such as "5" gives 0; a whole real built
        // through Value(double) is already stored as an integer.
        return new Value(content(args.elementAt(0)).isInteger()? 1 : 0);
    }

    /**
     * ◌ISFUNCTION.
     */

    public Value syscall_ISFUNCTION(Vector args) throws Exception{
        String name = content(args.elementAt(0)).getString();
        Function f = getAya().getDictionary().getFunction(name);
        // Returns 0 for an unknown name, 2 for a built-in system call and 1 for any other
        // function; the SystemCall test must come first because a SystemCall is also a Function.
        if(f == null){ return new Value(0); }
        if(f instanceof SystemCall){ return new Value(2); }
        if(f instanceof Function){ return new Value(1); }
        throw new Exception();
    }

    /**
     * ◌TONUMBER.
     */

    public Value syscall_TONUMBER(Vector args) throws Exception{
        // The argument must be a VariablePointer, or the cast fails. The value is converted with
        // setReal and written back, so "3.0" ends as integer 3 and "abc" as integer 0.
        VariablePointer vptr = (VariablePointer)args.elementAt(0);
        vptr.store(vptr.fetch().setReal());
        return null;
    }

    /**
     * ◌TOSTRING.
     */

    public Value syscall_TOSTRING(Vector args) throws Exception{
        // Same in-place pattern as TONUMBER, converting to the string form, so real 1.5 becomes
        // "1.5".
        VariablePointer vptr = (VariablePointer)args.elementAt(0);
        vptr.store(vptr.fetch().setString());
        return null;
    }

    /**
     * ◌TONUMBER2.
     */

    public Value syscall_TONUMBER2(Vector args) throws Exception{
        // The clone keeps setReal, which changes its receiver, from altering the Value that
        // content returned, which for a plain Value argument is the argument object itself.
        return ((Value)content(args.elementAt(0)).clone()).setReal();
    }

    /**
     * ◌TOSTRING2.
     */

    public Value syscall_TOSTRING2(Vector args) throws Exception{
        // Cloned for the same reason as in TONUMBER2; integer 7 gives "7".
        return ((Value)content(args.elementAt(0)).clone()).setString();
    }

    /**
     * ◌TOBINSTR.
     */

    public Value syscall_TOBINSTR(Vector args) throws Exception{
        // Long.toBinaryString shows negatives in 64-bit two's complement, so -1 gives sixty-four
        // ones; a real argument is truncated first, so 5.9 gives "101".
        return new Value(Long.toBinaryString(content(args.elementAt(0)).getInteger()));
    }

    /**
     * ◌TOHEXSTR.
     */

    public Value syscall_TOHEXSTR(Vector args) throws Exception{
        // Same conversion in base 16 with lowercase digits, so 255 gives "ff".
        return new Value(Long.toHexString(content(args.elementAt(0)).getInteger()));
    }

    /**
     * ◌BINSTRTONUM.
     */

    public Value syscall_BINSTRTONUM(Vector args) throws Exception{
        // Long.parseLong throws on text that is not a valid base-2 number, including the empty
        // string, and eval wraps that failure; "101" gives 5.
        return new Value(Long.parseLong(content(args.elementAt(0)).getString(), 2));
    }

    /**
     * ◌HEXSTRTONUM.
     */

    public Value syscall_HEXSTRTONUM(Vector args) throws Exception{
        // "FF" and "ff" both give 255, while a "0x" prefix is rejected.
        return new Value(Long.parseLong(content(args.elementAt(0)).getString(), 16));
    }

    // ===================================================

    /**
     * ◌ARRAYSIZE.
     */

    public Value syscall_ARRAYSIZE(Vector args) throws Exception{
        Value result = null;

        Object obj = args.elementAt(0);
        if(obj instanceof Value){
            Value val = (Value)obj;
            // A number passed directly counts as size 0.
            if(val.isNumeric()){ result = new Value(0); }
            else{
                String str = val.getString();
                int n_comma = 0;
                for(int i=0 ; i<str.length() ; ++i){
                    if(str.charAt(i) == ','){ ++n_comma; }
                }
                // A string is read as comma-separated elements, so "a,b,c" gives 3 and the empty
                // string gives 1.
                result = new Value(n_comma + 1); // ★ここ、aya.dicで再現可能？
            }
        }else if(obj instanceof VariablePointer){
            VariablePointer vptr = (VariablePointer)obj;
            // Only a whole variable has a size; a reference with an index is rejected.
            if(vptr.getVariableReference().getIndex() != null){
                throw new Exception("ARRAYSIZE to element of array.");
            }
            result = new Value(vptr.getVariable().getArraySize());
        }else{ throw new Exception(); }

        // An optional second argument receives a clone of the size, so the stored Value and the
        // returned one are separate objects.
        if(args.size() >= 2){
            VariablePointer vptr = (VariablePointer)args.elementAt(1);
            vptr.store((Value)result.clone());
        }
        return result;
    }

    /**
     * ◌SETSEPARATOR.
     */

    public Value syscall_SETSEPARATOR(Vector args) throws Exception{
        VariablePointer vptr = (VariablePointer)args.elementAt(0);
        // The separator is set on the variable itself, not on a value, so the first argument must
        // be a VariablePointer.
        vptr.getVariable().setSeparator(content(args.elementAt(1)).getString());
        return null;
    }

    /**
     * ◌NAMETOVALUE.
     */

    public Value syscall_NAMETOVALUE(Vector args) throws Exception{
        VariablePointer to_store = null;
        String varname = null;
        // With one argument the value is returned; with two it is stored into the first and null
        // is returned. Any other count leaves varname null, and the charAt below then fails.
        if(args.size() == 1){
            varname = content(args.elementAt(0)).getString();
        }else if(args.size() == 2){
            to_store = (VariablePointer)args.elementAt(0);
            varname = content(args.elementAt(1)).getString();
        }
        // Names starting with "_" are refused, and only the global namespace is searched; an empty
        // name fails at charAt(0).
        if(varname.charAt(0) == '_'){ throw new Exception("system-call NAMETOVALUE is currently restricted to be used with only global variable."); }
        Variable v = getAya().getGlobalNamespace().get(varname);
        Value result;
        // An undefined global reads as the empty string.
        if(v == null){ result = new Value(""); }
        else{ result = v.getValue(); }
        if(to_store == null){ return result; }
        to_store.store(result);
        return null;
    }

    /**
     * ◌LETTONAME.
     */

    public Value syscall_LETTONAME(Vector args) throws Exception{
        String varname = content(args.elementAt(0)).getString();
        Value val = content(args.elementAt(1));
        // Same "_" restriction as in NAMETOVALUE; the global is obtained with define and then set
        // to the second argument's value.
        if(varname.charAt(0) == '_'){ throw new Exception("system-call LETTONAME is currently restricted to be used with only global variable."); }
        Variable v = getAya().getGlobalNamespace().define(varname);
        v.setValue(val);
        return null;
    }

    /**
     * ◌CALLBYNAME.
     */

    public Value syscall_CALLBYNAME(Vector args) throws Exception{
        // The name is prefixed with '%' and parsed as a single factor, which is then evaluated in
        // the global namespace; its value is returned.
        String str = '%' + content(args.elementAt(0)).getString();
        return Expression.getFactory().newFactor(getAya(), str).eval(getAya().getGlobalNamespace());
    }

    /**
     * ◌LOGGING.
     */

    public Value syscall_LOGGING(Vector args) throws Exception{ // ■とりあえず実装
        // Messages go to standard error with a "LOGGING: " prefix.
        System.err.println("LOGGING: " + content(args.elementAt(0)).getString());
        return null;
    }

    /**
     * ◌GETLASTERROR.
     */

    public Value syscall_GETLASTERROR(Vector args) throws Exception{ // ■とりあえず実装
        // Always 0, whatever the arguments.
        return new Value(0);
    }

    // ==========================

    /**
     * ◌REQ.COMMAND.
     */
    public Value syscall_REQ__period__COMMAND(Vector args) throws Exception{
        return new Value(getAya().getMethodOfLastRequest());
    }
    /**
     * ◌REQ.PROTOCOL.
     */
    public Value syscall_REQ__period__PROTOCOL(Vector args) throws Exception{
        return new Value(getAya().getProtocolOfLastRequest());
    }
    /**
     * ◌REQ.HEADER.
     */
    public Value syscall_REQ__period__HEADER(Vector args) throws Exception{
        // The argument is an index, truncated to int; KEY below is an alias for HEADER.
        String key = getAya().getKeyOfLastRequest((int)content(args.elementAt(0)).getInteger());
        return new Value(key);
    }
    /**
     * ◌REQ.KEY.
     */
    public Value syscall_REQ__period__KEY(Vector args) throws Exception{
        return syscall_REQ__period__HEADER(args);
    }
    /**
     * ◌REQ.VALUE.
     */
    public Value syscall_REQ__period__VALUE(Vector args) throws Exception{
        Value arg = content(args.get(0));
        // An integer argument selects by position and a string selects by key; a real argument
        // gives "".
        if(arg.isInteger()){
            String value = getAya().getValueOfLastRequest((int)arg.getInteger());
            try{
                // Values that parse as doubles are returned as numbers, and Value(double) turns
                // whole ones into integers: "12" gives integer 12, "1.5" gives a real and "abc"
                // gives the string itself.
                return new Value(Double.parseDouble(value));
            }catch(Exception e){
                return new Value(value);
            }
        }else if(arg.isString()){
            String value = getAya().getValueOfLastRequest(arg.getString());
            try{
                return new Value(Double.parseDouble(value));
            }catch(Exception e){
                return new Value(value);
            }
        }else{
            return new Value("");
        }
    }

    // ==========================

    // ■とりあえずダミー実装
    /**
     * ◌LOADLIB.
     */
    public Value syscall_LOADLIB(Vector args) throws Exception{
        // The library functions do nothing beyond the warning; LOADLIB, UNLOADLIB and REQUESTLIB
        // return null, and the LIB. readers return "".
        warnUseOfDllFunctions();
        return null;
    }
    /**
     * ◌UNLOADLIB.
     */
    public Value syscall_UNLOADLIB(Vector args) throws Exception{
        warnUseOfDllFunctions();
        return null;
    }
    /**
     * ◌REQUESTLIB.
     */
    public Value syscall_REQUESTLIB(Vector args) throws Exception{
        warnUseOfDllFunctions();
        return null;
    }
    /**
     * ◌LIB.STATUSCODE.
     */
    public Value syscall_LIB__period__STATUSCODE(Vector args) throws Exception{
        warnUseOfDllFunctions();
        return new Value("");
    }
    /**
     * ◌LIB.PROTOCOL.
     */
    public Value syscall_LIB__period__PROTOCOL(Vector args) throws Exception{
        warnUseOfDllFunctions();
        return new Value("");
    }
    /**
     * ◌LIB.HEADER.
     */
    public Value syscall_LIB__period__HEADER(Vector args) throws Exception{
        warnUseOfDllFunctions();
        return new Value("");
    }
    /**
     * ◌LIB.KEY.
     */
    public Value syscall_LIB__period__KEY(Vector args) throws Exception{
        return syscall_LIB__period__HEADER(args);
    }
    /**
     * ◌LIB.VALUE.
     */
    public Value syscall_LIB__period__VALUE(Vector args) throws Exception{
        warnUseOfDllFunctions();
        return new Value("");
    }
    public void warnUseOfDllFunctions(){
        if(!have_warned_use_of_dll_functions_before){
            have_warned_use_of_dll_functions_before = true;
            System.err.println("Warning: This ghost of the Aya uses system functions of calling DLL. Java implementation of the Aya doesn't support them.");
        }
    }

    // ==========================

    // ■とりあえずダミー実装
    /**
     * ◌FOPEN.
     */
    public Value syscall_FOPEN(Vector args) throws Exception{
        // Each file function returns a fixed result after the warning: 0 for the handle and exit
        // codes, -1 for FSIZE, "" for FREAD and FENUM, and null for FCLOSE, FWRITE and FWRITE2.
        warnUseOfFileIOFunctions();
        return new Value(0) /*handle*/;
    }

    /**
     * ◌FCLOSE.
     */
    public Value syscall_FCLOSE(Vector args) throws Exception{
        warnUseOfFileIOFunctions();
        return null;
    }

    /**
     * ◌FREAD.
     */
    public Value syscall_FREAD(Vector args) throws Exception{
        warnUseOfFileIOFunctions();
        return new Value("");
    }

    /**
     * ◌FWRITE.
     */
    public Value syscall_FWRITE(Vector args) throws Exception{
        warnUseOfFileIOFunctions();
        return null;
    }

    /**
     * ◌FWRITE2.
     */
    public Value syscall_FWRITE2(Vector args) throws Exception{
        warnUseOfFileIOFunctions();
        return null;
    }

    /**
     * ◌FCOPY.
     */
    public Value syscall_FCOPY(Vector args) throws Exception{
        warnUseOfFileIOFunctions();
        return new Value(0) /*exitcode*/;
    }

    /**
     * ◌FMOVE.
     */
    public Value syscall_FMOVE(Vector args) throws Exception{
        warnUseOfFileIOFunctions();
        return new Value(0) /*exitcode*/;
    }

    /**
     * ◌FDELETE.
     */
    public Value syscall_FDELETE(Vector args) throws Exception{
        warnUseOfFileIOFunctions();
        return new Value(0) /*exitcode*/;
    }

    /**
     * ◌FRENAME.
     */
    public Value syscall_FRENAME(Vector args) throws Exception{
        warnUseOfFileIOFunctions();
        return new Value(0) /*exitcode*/;
    }

    /**
     * ◌FSIZE.
     */
    public Value syscall_FSIZE(Vector args) throws Exception{
        warnUseOfFileIOFunctions();
        return new Value(-1) /*size*/;
    }

    /**
     * ◌MKDIR.
     */
    public Value syscall_MKDIR(Vector args) throws Exception{
        warnUseOfFileIOFunctions();
        return new Value(0) /*exitcode*/;
    }

    /**
     * ◌RMDIR.
     */
    public Value syscall_RMDIR(Vector args) throws Exception{
        warnUseOfFileIOFunctions();
        return new Value(0) /*exitcode*/;
    }

    /**
     * ◌FENUM.
     */
    public Value syscall_FENUM(Vector args) throws Exception{
        warnUseOfFileIOFunctions();
        return new Value("");
    }

    public void warnUseOfFileIOFunctions(){
        if(!have_warned_use_of_fileio_functions_before){
            have_warned_use_of_fileio_functions_before = true;
            System.err.println("Warning: This ghost of the Aya uses system functions of File IO. Java implementation of the Aya doesn't support them yet.");
        }
    }

    // ==========================

    /**
     * ◌STRLEN.
     */
    public Value syscall_STRLEN(Vector args) throws Exception{
        String str = content(args.elementAt(0)).getString();
        // The length is counted in Shift_JIS bytes, so a character encoded with two bytes counts
        // 2; "abc" gives 3.
        Value result = new Value(str.getBytes("SJIS").length);
        // With a second argument, the length is stored there and null is returned instead.
        if(args.size() >= 2){
            VariablePointer vptr = (VariablePointer)args.elementAt(1);
            vptr.store(result);
            return null;
        }else{ return result; }
    }

    /**
     * ◌STRSTR.
     */
    public Value syscall_STRSTR(Vector args) throws Exception{
        String all = content(args.get(0)).getString();
        String part = content(args.get(1)).getString();
        int beginning = (int)content(args.get(2)).getInteger();

        // The search and the start position work in characters, but a hit is reported as the
        // Shift_JIS byte length of the text before it: searching "abcabc" for "c" from 0 gives 2,
        // and no hit gives -1.
        int pos = all.indexOf(part, beginning);
        Value result;
        if(pos == -1){ result = new Value(-1); }
        else{ result = new Value(all.substring(0, pos).getBytes("SJIS").length); } // ★getBytes("SJIS")引数が必要かどうか検証 ★負のpos指定

        if(args.size() >= 4){
            VariablePointer vptr = (VariablePointer)args.elementAt(3);
            vptr.store(result);
            return null;
        }else{ return result; }
    }

    /**
     * ◌SUBSTR.
     */
    public Value syscall_SUBSTR(Vector args) throws Exception{
        // Positions here are Shift_JIS byte offsets, not characters.
        byte[] source = content(args.get(0)).getString().getBytes("SJIS");
        int beginning = (int)content(args.get(1)).getInteger();
        int num_bytes = (int)content(args.get(2)).getInteger();
        // Any range not fully inside the bytes gives "": "abcdef" with 2 and 3 gives "cde", but
        // with 4 and 3 it gives "".
        if(beginning + num_bytes > source.length || beginning < 0 || num_bytes < 0){ return new Value(""); }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(source, beginning, num_bytes);
        return new Value(baos.toString("SJIS"));
    }

    /**
     * ◌REPLACE.
     */
    public Value syscall_REPLACE(Vector args) throws Exception{
        String source = content(args.get(0)).getString();
        String before = content(args.get(1)).getString();
        String after = content(args.get(2)).getString();
        // quote and quoteReplacement make both strings literal, so "." and "$" are not treated as
        // pattern syntax, and every occurrence is replaced. An empty search text matches at every
        // position, so "ab" with "" and "x" gives "xaxbx".
        return new Value(Pattern.compile(Pattern.quote(before)).matcher(source).replaceAll(Matcher.quoteReplacement(after)));
    }

    /**
     * ◌ERASE.
     */
    public Value syscall_ERASE(Vector args) throws Exception{
        byte[] source = content(args.get(0)).getString().getBytes("SJIS");
        int beginning = (int)content(args.get(1)).getInteger();
        int num_bytes = (int)content(args.get(2)).getInteger();
        // Only the part of the range that lies inside the string is erased.
        int end = Math.max(0, Math.min(beginning + num_bytes, source.length));
        beginning = Math.max(0, Math.min(beginning, end));
        // The bytes before beginning and from end onward are kept. "abcdef" with 4 and 5 gives end
        // 6 and beginning 4, leaving "abcd"; with -2 and 3, end 1 and beginning 0 remove "a"; a
        // negative count leaves the text unchanged.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(source, 0, beginning);
        baos.write(source, end, source.length - end);
        return new Value(baos.toString("SJIS"));
    }

    /**
     * ◌INSERT.
     */
    public Value syscall_INSERT(Vector args) throws Exception{
        byte[] source = content(args.get(0)).getString().getBytes("SJIS");
        int beginning = (int)content(args.get(1)).getInteger();
        byte[] part = content(args.get(2)).getString().getBytes("SJIS");
        // The byte position is clamped to the range 0 to length, so INSERT("abc", 10, "x") appends
        // and gives "abcx", while a negative position prepends.
        if(beginning < 0){ beginning = 0; }
        else if(beginning > source.length){ beginning = source.length; }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(source, 0, beginning);
        baos.write(part, 0, part.length);
        baos.write(source, beginning, source.length-beginning);
        return new Value(baos.toString("SJIS"));
    }

    /**
     * ◌TOUPPER.
     */
    public Value syscall_TOUPPER(Vector args) throws Exception{
        // toUpperCase and toLowerCase follow the default locale.
        return new Value(content(args.elementAt(0)).getString().toUpperCase());
    }

    /**
     * ◌TOLOWER.
     */
    public Value syscall_TOLOWER(Vector args) throws Exception{
        return new Value(content(args.elementAt(0)).getString().toLowerCase());
    }

    /**
     * ◌CUTSPACE.
     */
    public Value syscall_CUTSPACE(Vector args) throws Exception{
        // trim removes characters up to U+0020 at both ends, so a full-width space U+3000 stays.
        return new Value(content(args.elementAt(0)).getString().trim());
    }

    /**
     * ◌MSTRLEN.
     */
    public Value syscall_MSTRLEN(Vector args) throws Exception{
        // Counts UTF-16 chars rather than STRLEN's bytes, so a character outside the Basic
        // Multilingual Plane counts 2.
        return new Value(content(args.get(0)).getString().length());
    }

    /**
     * ◌MSTRSTR.
     */
    public Value syscall_MSTRSTR(Vector args) throws Exception{
        // The argument order is the reverse of STRSTR, with the text to find coming first. The
        // result is a character index, or -1 for no hit.
        String part = content(args.get(0)).getString();
        String all = content(args.get(1)).getString();
        int beginning = (int)content(args.get(2)).getInteger();

        return new Value(all.indexOf(part, beginning));
    }

    /**
     * ◌MSUBSTR.
     */
    public Value syscall_MSUBSTR(Vector args) throws Exception{
        String source = content(args.get(0)).getString();
        int beginning = (int)content(args.get(1)).getInteger();
        int num_chars = (int)content(args.get(2)).getInteger();
        // Indices count characters, not bytes. Out of range gives "", as in SUBSTR.
        if(beginning + num_chars > source.length() || beginning < 0 || num_chars < 0){ return new Value(""); }
        // "abcdef" with 1 and 2 gives "bc".
        return new Value(source.substring(beginning, beginning + num_chars));
    }

    /**
     * ◌MERASE.
     */
    public Value syscall_MERASE(Vector args) throws Exception{
        String source = content(args.get(0)).getString();
        int beginning = (int)content(args.get(1)).getInteger();
        int num_chars = (int)content(args.get(2)).getInteger();
        StringBuffer buf = new StringBuffer(source);
        // Only the part of the range that lies inside the string is erased, as in ERASE.
        int end = Math.max(0, Math.min(beginning + num_chars, source.length()));
        beginning = Math.max(0, Math.min(beginning, end));
        // "abcdef" with 1 and 2 deletes "bc", leaving "adef".
        buf.delete(beginning, end);
        return new Value(buf.toString());
    }

    /**
     * ◌MINSERT.
     */
    public Value syscall_MINSERT(Vector args) throws Exception{
        String source = content(args.get(0)).getString();
        int beginning = (int)content(args.get(1)).getInteger();
        String part = content(args.get(2)).getString();
        // Clamped as in INSERT, but in characters.
        if(beginning < 0){ beginning = 0; }
        else if(beginning > source.length()){ beginning = source.length(); }
        StringBuffer buf = new StringBuffer(source);
        buf.insert(beginning, part);
        return new Value(buf.toString());
    }

    // ==========================

    /**
     * ◌SIN.
     */
    public Value syscall_SIN(Vector args) throws Exception{
        // Arguments are radians. Results go through Value(double), so a whole result such as
        // COS(0) = 1.0 becomes integer 1.
        double rad = content(args.get(0)).getReal();
        return new Value(Math.sin(rad));
    }

    /**
     * ◌COS.
     */
    public Value syscall_COS(Vector args) throws Exception{
        double rad = content(args.get(0)).getReal();
        return new Value(Math.cos(rad));
    }

    /**
     * ◌TAN.
     */
    public Value syscall_TAN(Vector args) throws Exception{
        double rad = content(args.get(0)).getReal();
        return new Value(Math.tan(rad));
    }

    /**
     * ◌LOG.
     */
    public Value syscall_LOG(Vector args) throws Exception{
        double n = content(args.get(0)).getReal();
        // LOG of a negative gives NaN, which stays a real because NaN never equals its floor.
        return new Value(Math.log(n));
    }

    /**
     * ◌LOG10.
     */
    public Value syscall_LOG10(Vector args) throws Exception{
        double n = content(args.get(0)).getReal();
        // LOG10(100) is exactly 2 and comes back as an integer.
        return new Value(Math.log10(n));
    }

    /**
     * ◌POW.
     */
    public Value syscall_POW(Vector args) throws Exception{
        double a = content(args.get(0)).getReal();
        double b = content(args.get(1)).getReal();
        // POW(2, 10) gives integer 1024.
        return new Value(Math.pow(a, b));
    }

    /**
     * ◌FLOOR.
     */
    public Value syscall_FLOOR(Vector args) throws Exception{
        double n = content(args.get(0)).getReal();
        // The floored double is whole, so FLOOR and CEIL return integers; FLOOR(-1.5) gives -2.
        return new Value(Math.floor(n));
    }

    /**
     * ◌CEIL.
     */
    public Value syscall_CEIL(Vector args) throws Exception{
        double n = content(args.get(0)).getReal();
        return new Value(Math.ceil(n));
    }

    /**
     * ◌ROUND.
     */
    public Value syscall_ROUND(Vector args) throws Exception{
        double n = content(args.get(0)).getReal();
        // Math.round on a double returns a long and rounds halves upward, so 2.5 gives 3 and -2.5
        // gives -2.
        return new Value(Math.round(n));
    }

    /**
     * ◌SQRT.
     */
    public Value syscall_SQRT(Vector args) throws Exception{
        double n = content(args.get(0)).getReal();
        // A negative input gives -1 rather than NaN; SQRT(9) gives integer 3.
        if(n < 0){ return new Value(-1); }
        return new Value(Math.sqrt(n));
    }

    // ==========================

    /**
     * ◌Object(VariablePointerまたはValue)をValueの値に変換します。
     */

    public Value content(Object obj){
        // A Value argument is returned as the same object, so callers that would change it clone
        // first, as TONUMBER2 does. A pointer is fetched, and any other type is an internal error.
        if(obj instanceof Value){ return (Value)obj; }
        else if(obj instanceof VariablePointer){
            return ((VariablePointer)obj).fetch();
        }else{ throw new RuntimeException("Internal Error: an object of " + obj.getClass().getName() + " was in arguments of system call illegally."); }
    }
}
