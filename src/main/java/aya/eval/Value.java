/*
 * Holds one script value that is an integer, a real or a string, with type telling which field is
 * live. Each setter switches type and clears the other fields, and setReal stores a whole number
 * as an integer, so a whole real never stays TYPE_REAL. The getters convert between kinds on
 * demand and read unparsable strings as 0.
 */
package aya.eval;

/**
 * ◌実数か整数か文字列のいずれかをとり、式の評価値として使用される値です。
 *
 */

public class Value implements Cloneable{
    protected static final int TYPE_INTEGER = 0;
    protected static final int TYPE_REAL = 1;
    protected static final int TYPE_STRING = 2;

    /**
     * One of the three TYPE_ constants; it decides which field below the getters read.
     */
    int type;

    long integer;
    double real;
    String str;

    public Value(long integer){ setInteger(integer); }
    public Value(double real){ setReal(real); }
    public Value(String str){ setString(str); }

    /**
     * ◌Cloneableのを実装します。
     */

    public Object clone(){
        if(isInteger()){ return new Value(integer); }
        else if(isReal()){ return new Value(real); }
        else{ return new Value(str); } // ★strの複製が必要かどうか…
    }

    // ====================================================

    public Value setInteger(){ return setInteger(getInteger()); }
    /**
     * The no-argument forms convert in place through the getters and return the same object;
     * setReal() on "2.50" gives real 2.5.
     */
    public Value setReal(){ return setReal(getReal()); }
    public Value setString(){ return setString(getString()); }

    public Value setInteger(long integer){
        type = TYPE_INTEGER;
        this.integer = integer;
        real = 0;
        str = null;
        return this; // ★主に文字列から実数を含めた数値に変換するが…
        // ★整数から整数への変換もここなので追加したい
    }
    public Value setReal(double real){
        // 3.0 becomes integer 3, while 3.5 stays real.
        if(real == Math.floor(real)){ return setInteger((long)real); } // ★オーバーフローへの対応など
        else{
            type = TYPE_REAL;
            integer = 0;
            this.real = real;
            str = null;
        }
        return this;
    }
    public Value setString(String str){
        type = TYPE_STRING;
        integer = 0;
        real = 0;
        this.str = str;
        return this;
    }

    // ====================================================

    public boolean isNumeric(){ return type == TYPE_INTEGER || type == TYPE_REAL; }
    public boolean isInteger(){ return type == TYPE_INTEGER; }
    public boolean isReal(){ return type == TYPE_REAL; }
    public boolean isString(){ return type == TYPE_STRING; }

    public long getInteger(){
        // A real is truncated toward zero, so -2.7 gives -2; a string such as "3.5" fails
        // parseLong and reads as 0.
        if(type == TYPE_INTEGER){ return integer; }
        else if(type == TYPE_REAL){ return (long)real; }
        else{
            try{ return Long.parseLong(str); } // ★このParseIntegerとParseRealはaya/util.Utilityにあるものと同じ？
            catch(Exception e){ return 0; }
        }
    }
    public double getReal(){
        if(type == TYPE_INTEGER){ return (double)integer; }
        else if(type == TYPE_REAL){ return real; }
        else{
            try{ return Double.parseDouble(str); } // ★このParseIntegerとParseRealはaya/util.Utilityにあるものと同じ？
            catch(Exception e){ return 0; }
        }
    }
    public String getString(){
        // A string value with null text reads as "".
        if(type == TYPE_STRING){ return (str == null)? "" : str; }
        else if(type == TYPE_INTEGER){ return Long.toString(integer); }
        else{ return Double.toString(real); }
    }

    /**
     * ◌値の文字列表現を返します。
     */

    public String toString(){
        // Strings are quoted so they stand apart from numbers; eval's error message shows Value
        // arguments in this form.
        if(type == TYPE_STRING){ return '"' + ((str == null)? "" : str) + '"'; }
        else if(type == TYPE_INTEGER){ return Long.toString(integer); }
        else{ return Double.toString(real); }
    }
}
