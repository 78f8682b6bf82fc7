/*
 * Drives SCEseShiori through raw SHIORI request strings and compares whole responses. Each test
 * writes an eseai.txt dictionary, and optionally an eseai.ini, in Shift-JIS into a temporary
 * folder, then builds a module on that folder. The tests cover event and response matching,
 * weighted random choice, talk modes and timing, other-ghost exchanges, choices and the data area.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SCEseShioriTest
{
	@TempDir
	File dir;
	
	SCEseShiori ghost(String dic, String ini) throws Exception
	{
		Files.write(new File(dir, "eseai.txt").toPath(), dic.getBytes(Charset.forName("SJIS")));
		if(ini != null)
			Files.write(new File(dir, "eseai.ini").toPath(), ini.getBytes(Charset.forName("SJIS")));
		// The files must exist before construction, because the module is built from the folder.
		return new SCEseShiori(dir);
	}
	
	static String get(SCEseShiori s, String lines)
	{
		return s.request("GET Sentence SHIORI/2.0\r\n" + lines + "\r\n");
	}
	
	static String ok(String sentence)
	{
		return "SHIORI/2.0 200 OK\r\nSentence: " + sentence + "\r\n\r\n";
	}
	
	@Test
	void eventsAnswerFromTheirEntries() throws Exception
	{
		// Two OnHour entries are written: one for the next hour and one for the current hour. Only
		// the current hour should answer.
		int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		SCEseShiori s = ghost(
			"$EVNT(\"Event: OnBoot\")\n\\0起動\\e\n" +
			"$EVNT(\"Event: OnHour\")(\"時=" + String.format("%02d", (h + 1) % 24) + "\")\n違う\n" +
			"$EVNT(\"Event: OnHour\")(\"時=" + String.format("%02d", h) + "\")\n今\n" +
			"$EVNT(\"Event: OnWeight\")\n1\tA\n3\tB\n" +
			"$EVNT(\"Event: OnCmd\")\n[{PUSH(\"x\",1,1)}]\n", null);
		assertEquals(ok("\\0起動\\e"), get(s, "Event: OnBoot\r\n"));
		assertEquals(ok("今"), get(s, "Event: OnHour\r\n"));
		assertEquals(ok("[x]"), get(s, "Event: OnCmd\r\n"));
		assertEquals("SHIORI/2.0 204 No Content\r\n\r\n", get(s, "Event: OnNothing\r\n"));
		int a = 0;
		// Weights 1 and 3 give A an expected 1000 of 4000. The 800 to 1200 band allows for random
		// spread.
		for(int i = 0; i < 4000; i++)
			if(get(s, "Event: OnWeight\r\n").equals(ok("A")))
				a++;
		assertTrue(a > 800 && a < 1200, "A chosen " + a + " of 4000 with weight 1 of 4");
	}
	
	@Test
	void randomTalkAndModes() throws Exception
	{
		SCEseShiori s = ghost(
			"$EVNT(\"EseRandomTalk\")\n{MODE(\"sr2**\",\"夜\")}\n" +
			"$EVNT(\"Event: OnBack\")\n{REMODE()}戻る\n" +
			"$EVNT(\"Event: OnFast\")\n{TALK_INTERVAL(1,0)}速く\n" +
			"%sr1**\n一\n%sr2**\n{900}の二\n", "RandomTalkInterval=2\r\n");
		// With RandomTalkInterval=2 from the ini, the first OnSecondChange gives 204 and the
		// second gives the "\a" cue. An empty request then answers with the current mode's talk.
		assertEquals(ok("一"), get(s, ""));
		assertEquals("SHIORI/2.0 204 No Content\r\n\r\n", get(s, "Event: OnSecondChange\r\n"));
		assertEquals(ok("\\a"), get(s, "Event: OnSecondChange\r\n"));
		// After MODE switched to sr2**, its second argument fills the {900} slot, giving "夜の二".
		assertEquals(ok("夜の二"), get(s, ""));
		get(s, "Event: OnBack\r\n");
		assertEquals(ok("一"), get(s, ""));
		get(s, "Event: OnFast\r\n");
		assertEquals(ok("\\a"), get(s, "Event: OnSecondChange\r\n"));
		// the ini interval is back after the talk
		assertEquals("SHIORI/2.0 204 No Content\r\n\r\n", get(s, "Event: OnSecondChange\r\n"));
	}
	
	@Test
	void talkWithOtherGhosts() throws Exception
	{
		SCEseShiori s = ghost(
			"$RESP(\"こんにちは\")\n{REFLECT(\"\",\"r0\",\"\",\"r2\")}やあ{GETGHOST(\"\",,1)}\n" +
			"$RESP(\"誰\")\n{GETGHOST(\"\",1)}[{POP(1)}]\n", null);
		// The NOTIFY answer is 204 but carries SHIORI/2.3.
		assertEquals("SHIORI/2.3 204 No Content\r\n\r\n",
			s.request("NOTIFY OwnerGhostName SHIORI/2.0\r\nGhost: 似非\r\n\r\n"));
		s.request("NOTIFY OtherGhostName SHIORI/2.3\r\nGhost: 桜\r\n\r\n");
		// The reply names this ghost as sender and the asker as recipient, raises Age from 3 to 4,
		// and adds the references set by REFLECT.
		assertEquals("SHIORI/2.3 200 OK\r\nSender: 似非\r\nTo: 苺\r\nAge: 4\r\nSentence: やあ桜\r\n" +
			"Reference0: r0\r\nReference2: r2\r\n\r\n",
			get(s, "Sentence: こんにちは、似非\r\nSender: 苺\r\nAge: 3\r\n"));
		// Without a Sender line, the recipient is the ghost named by the last OtherGhostName
		// notice, and Age is 0.
		assertEquals("SHIORI/2.3 200 OK\r\nSender: 似非\r\nTo: 桜\r\nAge: 0\r\nSentence: やあ桜\r\n" +
			"Reference0: r0\r\nReference2: r2\r\n\r\n", get(s, "Sentence: こんにちは\r\n"));
		assertEquals("SHIORI/2.0 204 No Content\r\n\r\n", get(s, "Sentence: さようなら\r\n"));
		assertEquals(ok("[桜]"), get(s, "Sentence: 誰\r\n"));
		// no ghost left: the slot is emptied, not kept
		s.request("NOTIFY OtherGhostName SHIORI/2.3\r\n\r\n");
		assertEquals(ok("[]"), get(s, "Sentence: 誰\r\n"));
	}
	
	@Test
	void choicesAndDataArea() throws Exception
	{
		SCEseShiori s = ghost(
			"$EVNT(\"Event: OnMenu\")\n{TAGSEL_STYLE(\"%quest\",1)}\\q[a,#quest]\n" +
			"$EVNT(\"Event: OnData\")\n{GETSENTRES(\"Reference0: \",\"[13][10]\",1)}{GETPOP(1,\"<\",\">\",2,1)}/{POP(2)}/{PUSH({POP(2)}!,3,1)}\n" +
			"%quest\n1\n2\n", null);
		get(s, "Event: OnMenu\r\n");
		// The choice entries answer in turn, 1, 2, 1, rather than at random.
		for(int i = 0; i < 3; i++)
			assertEquals(ok(i % 2 == 0 ? "1" : "2"), get(s, "Event: OnChoiceSelect\r\nReference0: #quest\r\n"));
		assertEquals(ok("xy/xy/xy!"), get(s, "Event: OnData\r\nReference0: a<xy>b\r\n"));
	}
	
	@Test
	void matchingAndEvaluationRules() throws Exception
	{
		SCEseShiori s = ghost(
			// "Event: OnA" starts at 31 in the flattened request
			"$EVNT(\"Event: OnA\",0,30)\n早い\n$EVNT(\"Event: OnA\",31,31)(\"[13][10]\")(\"Reference0\")\n順\n" +
			"$EVNT(\"Event: OnA\")\n別\n" +
			"$EVNT(\"Event: OnB\")\n\\{{POP(x)}{7}\\}\n" +
			"$RESP(\"(笑)\")\n笑う\n" +
			"%sr1**\n", null);
		// Without Reference0, the first two OnA entries fail: the first allows positions 0 to 30
		// only, and the second needs Reference0. When both of those could match, the earlier entry
		// wins over the later one.
		assertEquals(ok("別"), get(s, "Event: OnA\r\n"));
		assertEquals(ok("順"), get(s, "Event: OnA\r\nReference0: 1\r\n"));
		// a failing command and an empty slot insert nothing; escaped braces stay braces
		assertEquals(ok("{}"), get(s, "Event: OnB\r\n"));
		// a ')' inside the quotes does not end the condition
		assertEquals(ok("笑う"), get(s, "Sentence: はは(笑)\r\n"));
		// an entry with no items gives 204
		assertEquals("SHIORI/2.0 204 No Content\r\n\r\n", get(s, ""));
	}
}
