/*
 * Drives the Aya interpreter from end to end. Each test writes into a JUnit temporary folder an
 * aya.txt that lists dictionary files, along with those .dic files. It then builds an Aya over the
 * folder, sends raw SHIORI/3.0 request text and checks the replies. DISPATCH makes any dictionary
 * function reachable by putting its name in the ID header, and ask strips the fixed 200 OK wrapper
 * so that assertions compare only the value.
 */
package aya;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AyaTest {

	/**
	 * JUnit gives each test a fresh folder, so each test's aya.txt and dictionaries stand alone.
	 */
	@TempDir
	File dir;

	/** Answers with the result of the function named by the request's ID. */
	static final String DISPATCH = "request { _v = CALLBYNAME(REQ.VALUE(\"ID\")); "
		+ "\"SHIORI/3.0 200 OK%ASC(13)%ASC(10)Value: %_v%ASC(13)%ASC(10)%ASC(13)%ASC(10)\" }\n";

	/**
	 * Writes the text as Shift_JIS bytes, replacing any file of that name in the test folder.
	 */
	void write(String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes("SJIS"));
	}

	/**
	 * Fails unless the reply has the exact 200 OK form, then returns the value alone: 26 is the
	 * length of "SHIORI/3.0 200 OK\r\nValue: " (17 + 2 + 7), and 4 drops the closing blank line.
	 */
	static String ask(Aya aya, String id) {
		String res = aya.request("GET SHIORI/3.0\r\nSender: test\r\nID: " + id + "\r\n\r\n");
		assertTrue(res.startsWith("SHIORI/3.0 200 OK\r\nValue: ") && res.endsWith("\r\n\r\n"), res);
		return res.substring(26, res.length() - 4);
	}

	@Test
	void requestAnswersFromRequestLines() throws Exception {
		write("aya.txt", "// ghost\ndic, main.dic\n");
		// #define replaces text even inside string literals, so each CRLF becomes
		// %ASC(13)%ASC(10), a carriage return and line feed.
		write("main.dic", "#define CRLF %ASC(13)%ASC(10)\nrequest\n{\n"
			+ "\t\"SHIORI/3.0 200 OKCRLFValue: \" + REQ.VALUE(\"ID\") + \"/\" + REQ.HEADER(1)"
			+ " + \"/\" + REQ.COMMAND + \"/\" + REQ.PROTOCOL + \"CRLFCRLF\"\n}\n");
		assertTrue(Aya.checkIfUsable(dir));
		Aya aya = new Aya(dir);
		// REQ.HEADER(1) gives the name of the second header, ID (Charset is 0); REQ.COMMAND and
		// REQ.PROTOCOL come from the first line.
		assertEquals("SHIORI/3.0 200 OK\r\nValue: OnBoot/ID/NOTIFY/SHIORI/3.0\r\n\r\n",
			aya.request("NOTIFY SHIORI/3.0\r\nCharset: Shift_JIS\r\nID: OnBoot\r\n\r\n"));
		// a number joined to a string is an error: 500
		assertTrue(aya.request("GET SHIORI/3.0\r\nID: 5\r\n\r\n").startsWith("SHIORI/3.0 500"));
	}

	@Test
	void languageFeatures() throws Exception {
		write("aya.txt", "dic, lang.dic\n");
		write("lang.dic", DISPATCH
			+ "#define GREETING \"hel\" + \"lo\"\n"
			+ "arith { _a = 7 + 3 * 2 - 8 / 4; _b = 17 % 5; _c = 7 / 2; _d = -(2 + 1) * 2; \"%_a,%_b,%_c,%_d\" }\n"
			+ "join { GREETING + \", \" + \"world\" }\n"
			+ "loops {\n _s = \"\"\n _i = 0\n while _i < 10 {\n  _i++\n  if _i == 2 { continue }\n"
			+ "  elseif _i > 5 { break }\n  _s += \"%_i\"\n }\n"
			+ " for _j = 0; _j < 3; _j++ { if _j == 1 { continue }; _s += \"f%_j\" }\n _s\n}\n"
			+ "ifs { if 1 > 2 || \"b\" > \"a\" && 0 == 1 { \"x\" } elseif \"ab\" _in_ \"cabd\" { \"in\" } else { \"else\" } }\n"
			+ "picks { casef(0) + casef(2) + casef(7) + casef(\"x\") + sw(1) }\n"
			+ "casef { case _argv[0] { when 0 { \"z\" } when 1 - 3, 9 { \"m\" } when \"x\" { \"s\" } others { \"o\" } } }\n"
			+ "sw { switch _argv[0] { \"a\" \"b\" \"c\" } }\n"
			+ "args { _n = add(2, 3); \"%_n/%cnt(1,2)/%cnt\" }\n"
			+ "add { _argv[0] + _argv[1] }\n"
			+ "cnt { \"%_argc\" }\n"
			+ "refs { _v = \"orig\"; _w = \"w\"; setit(&_v, _w); \"%_v/%_w\" }\n"
			+ "setit { _argv[0] = \"changed\" }\n"
			+ "strs { gname = \"Ann\"; \"%gname-%cnt(1,2)-%[0]%[1]-%nosuch\" }\n"
			+ "grp { \"a\" -- \"b\" \"b\" -- \"c\" }\n"
			+ "incr { _x++; _x++; _y = 5; _y -= 2; _y *= 4; _y /= 3; \"%_x/%_y\" }\n"
			+ "seq : sequential { \"a\" \"b\" \"c\" }\n"
			+ "non : nonoverlap { \"1\" \"2\" \"3\" }\n"
			+ "neg { _a = 5; _b = -_a; _c = 10 - -five - negarg(3); \"%_b,%_c,\" + nothing + \"end\" }\n"
			+ "five { 5 }\nnegarg { -_argv[0] }\nnothing { if 1 > 2 { \"x\" } }\n"
			+ "cont { \"c\" + / \t\n \"d\" }\n"
			+ "div { _z = 0; 1 / _z }\n");
		Aya aya = new Aya(dir);
		// 7 + 3*2 - 8/4 = 11; 17 % 5 = 2; 7 / 2 gives 3.5, a real, not a truncated 3; -(2+1)*2 =
		// -6.
		assertEquals("11,2,3.5,-6", ask(aya, "arith"));
		assertEquals("hello, world", ask(aya, "join"));
		// The while loop skips 2 by continue, appends 1, 3, 4 and 5, and breaks at 6; the for loop
		// skips _j = 1, adding f0 and f2.
		assertEquals("1345f0f2", ask(aya, "loops"));
		// && binds tighter than ||, so the if is false; "ab" _in_ "cabd" is a substring test,
		// choosing "in".
		assertEquals("in", ask(aya, "ifs"));
		// casef: 0 gives z, 2 falls in the range 1 - 3 (m), 7 gives others (o), "x" gives s;
		// switch 1 picks the second candidate, b.
		assertEquals("zmosb", ask(aya, "picks"));
		// add(2, 3) is 5; _argc is 2 for cnt(1,2) and 0 for a bare %cnt.
		assertEquals("5/2/0", ask(aya, "args"));
		// &_v passes a reference, so setit's assignment to _argv[0] changes _v while _w stays.
		assertEquals("changed/w", ask(aya, "refs"));
		// %[0] and %[1] repeat the first and second expansions of the same string (Ann, 2); an
		// unknown name stays as written.
		assertEquals("Ann-2-Ann2-%nosuch", ask(aya, "strs"));
		// -- joins one pick from each group, and the middle group holds only "b".
		assertEquals("abc", ask(aya, "grp"));
		// _x starts unset and counts from 0 to 2; _y: 5-2=3, *4=12, /3=4.
		assertEquals("2/4", ask(aya, "incr"));
		// sequential picks in order and wraps back to the first after the last.
		assertEquals("abca", ask(aya, "seq") + ask(aya, "seq") + ask(aya, "seq") + ask(aya, "seq"));
		// Each round of three calls must yield every nonoverlap candidate once.
		for (int round = 0; round < 3; round++) {
			Set<String> seen = new HashSet<String>();
			for (int i = 0; i < 3; i++)
				seen.add(ask(aya, "non"));
			assertEquals(Set.of("1", "2", "3"), seen);
		}
		// a minus before a variable or a call negates it; a call that chose nothing adds nothing
		assertEquals("-5,18,end", ask(aya, "neg"));
		// a '/' with spaces after it still joins the next line
		assertEquals("cd", ask(aya, "cont"));
		// Division by zero fails the request with 500.
		assertTrue(aya.request("GET SHIORI/3.0\r\nID: div\r\n\r\n").startsWith("SHIORI/3.0 500"));
	}

	@Test
	void systemCallsAndVariables() throws Exception {
		write("aya.txt", "dic, sys.dic\n");
		write("sys.dic", DISPATCH
			+ "sys {\n _s = \"abcdefあ\"\n _a = \"x|y|z\"\n SETSEPARATOR(_a, \"|\")\n"
			+ " _t = \"41\"\n TONUMBER(_t)\n _t += 1\n _ok = 1\n"
			+ " for _i = 0; _i < 50; _i++ { _r = RAND(5); if _r < 0 || _r > 4 { _ok = 0 } }\n"
			+ " _len = STRLEN(_s)\n _sub = SUBSTR(_s, 2, 3)\n _rep = REPLACE(\"a-b-c\", \"-\", \"+\")\n"
			+ " _n = ARRAYSIZE(_a)\n _m = 0\n _m2 = ARRAYSIZE(_a, _m) + 10\n"
			+ " _er = ERASE(\"abcdef\", 4, 5) + ERASE(\"abcdef\", -1, 3) + MERASE(\"abcdef\", -1, 3) + MSUBSTR(\"abc\", 1, 5)\n"
			+ " _lg = FLOOR(LOG10(1000))\n"
			+ " _f = ISFUNCTION(\"sys\") + ISFUNCTION(\"STRLEN\") * 10 + ISFUNCTION(\"nosuch\") * 100\n"
			+ " _cb = CALLBYNAME(\"hello\")\n"
			+ " \"%_len,%_sub,%_rep,%_n,%_m,%_er,%_lg,%_a[1],%_t,%_f,%_cb,%_ok,%hour\"\n}\n"
			+ "hello { \"hi\" }\n");
		String got = ask(new Aya(dir), "sys");
		// ISFUNCTION gives 1 for a dictionary function and 2 for a system one, so 1 + 20 + 0 = 21.
		// TONUMBER makes "41" numeric, so += 1 gives 42. _ok stays 1 only if all 50 RAND(5) draws
		// fall in 0..4.
		assertEquals("8,cde,a+b+c,3,3,abcdcdefcdef,3,y,42,21,hi,1," + Calendar.getInstance().get(Calendar.HOUR_OF_DAY), got);
	}

	@Test
	void globalsSurviveTerminate() throws Exception {
		write("aya.txt", "dic, save.dic\n");
		write("save.dic", DISPATCH
			+ "set { gstr = \"言う%ASC(34)hi%ASC(34)\"; gnum = 12345677; gnum++; greal = 2.5;"
			+ " garr = \"a|b|c\"; SETSEPARATOR(garr, \"|\"); \"set\" }\n"
			+ "get { _n = ARRAYSIZE(garr); _r = greal * 2; \"%gstr/%gnum/%_n/%garr[2]/%_r\" }\n");
		// Globals of string, integer, real and separated-array kinds must be saved by terminate. A
		// fresh Aya over the same folder reads them back: 12345677+1, size 3, element 2 "c",
		// 2.5*2.
		Aya first = new Aya(dir);
		assertEquals("set", ask(first, "set"));
		first.terminate();
		assertEquals("言う\"hi\"/12345678/3/c/5", ask(new Aya(dir), "get"));
	}

	@Test
	void syntaxErrorIsPrintedWithLineAndOtherFilesLoad() throws Exception {
		write("aya.txt", "dic, bad.dic\ndic, good.dic // main\ndic, bad2.dic\ndic, bad3.dic\n");
		write("bad.dic", "/* a header\n   over two lines */\n#define X \"x\"\nok1 { X }\nbad\n{\n\t_y = \n}\n");
		write("bad2.dic", "g { \"a\" + /\n     \"b\" }\nf\n{\n\t\"a\" ? \"b\"\n}\n");
		write("bad3.dic", "e1 { \"e1\" }\ne2 {\n\t\"unclosed\"\n");
		write("good.dic", DISPATCH + "hello { \"hi\" + ok1 }\n");
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		Aya aya;
		// System.err is captured only around the constructor and restored in finally, even if
		// construction throws.
		System.setErr(new PrintStream(buf, true));
		try {
			aya = new Aya(dir);
		} finally {
			System.setErr(err);
		}
		String printed = buf.toString();
		assertTrue(printed.matches("(?s).*bad\\.dic: Illegal token \\{1:\\}\\} at line 8\n.*"), printed);
		assertTrue(printed.matches("(?s).*bad2\\.dic: Syntax error .* at line 5\n.*"), printed);
		assertTrue(printed.contains("bad3.dic: Unexpected end of file at line 3 in the function e2 of line 2\n"), printed);
		// "x" comes from ok1 in bad.dic, so functions before an error in a file still load.
		assertEquals("hix", ask(aya, "hello"));
		assertEquals("ab", ask(aya, "g"));
		assertEquals("e1", ask(aya, "e1"));
	}
}
