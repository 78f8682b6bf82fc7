/*
 * Drives the Lansavio responder through SHIORI/2.x request text. Each test writes into a JUnit
 * temporary folder a configuration, a dictionary and sometimes replacement and save files, all as
 * Shift_JIS with CRLF line ends, boots a Lansavio and compares whole reply strings. The instance
 * is kept in a field so tearDown can terminate it after each test. Events go out as GET Sentence
 * with numbered Reference headers, and sentence and NO_CONTENT build the expected 200 and 204
 * replies.
 */
package lansavio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LansavioTest
{
	/**
	 * ＄ lines set variables with ＝ or a tab. 名前 reappears as さくら in expected replies, and なでられ反応回数
	 * ３ matches the third mouse move being the one that answers.
	 */
	static final String CONF = "＊初期化\n＄名前＝さくら\n＄喋り間隔\t２秒\n＄なでられ反応回数＝３\n＄自動セーブ間隔＝６００\n";

	@TempDir
	File dir;
	Lansavio lansavio;

	@AfterEach
	void tearDown()
	{
		if(lansavio != null) { lansavio.terminate(); }
	}

	void write(String name, String text) throws Exception
	{
		Files.write(new File(dir, name).toPath(),
					text.replace("\n", "\r\n").getBytes(Charset.forName("SJIS")));
	}

	Lansavio boot(String dic) throws Exception
	{
		// An empty lansavio.dll is enough, as checksUsability shows.
		write("lansavio.dll", "");
		write("lansavio_conf.txt", CONF);
		write("dic01.txt", dic);
		return lansavio = new Lansavio(dir);
	}

	String req(String... lines)
	{
		return lansavio.request(String.join("\r\n", lines) + "\r\n\r\n");
	}

	String event(String name, String... refs)
	{
		String[] lines = new String[refs.length + 2];
		lines[0] = "GET Sentence SHIORI/2.2";
		lines[1] = "Event: " + name;
		for(int i = 0; i < refs.length; i++) { lines[i + 2] = "Reference" + i + ": " + refs[i]; }
		return req(lines);
	}

	static String sentence(String text)
	{
		return "SHIORI/2.0 200 OK\r\nSentence: " + text + "\r\n\r\n";
	}

	static final String NO_CONTENT = "SHIORI/2.0 204 No Content\r\n\r\n";

	@Test
	void bootAndCloseFollowRedirects() throws Exception
	{
		// The first OnFirstBoot takes ＊OnLansavioBoot and later ones take ＊起動; OnClose takes
		// ＊OnLansavioClose, never ＊終了.
		boot("＊OnLansavioBoot\n最初の（名前）\n＊起動\nおはよう\n\n\n＊OnLansavioClose\nまたね\n＊終了\n使われない\n");
		assertEquals(sentence("最初のさくら"), event("OnFirstBoot"));
		assertEquals(sentence("おはよう"), event("OnFirstBoot"));
		assertEquals(sentence("またね"), event("OnClose"));
	}

	@Test
	void evaluatesSentence() throws Exception
	{
		write("replace.txt", "ＡＢ\tエービー\n");
		write("replace_after.txt", "です\tでーす\n");
		// φ keeps the following bracket literal, and replace.txt turns ＡＢ into エービー. （（Ｒ１）） reads
		// the variable named by Reference1 (名前, giving さくら), and replace_after.txt then turns です
		// into でーす. A ： line switches to \1, the next line adds \n, undefined （未定義） gives nothing,
		// and a bare ： returns to \0.
		boot("＃ comment\n＊話\n＄好物\tりんご\n（Ｒ０）（現在時）時、（果物）、（好物）、φ（ＡＢφ）、（（Ｒ１））です\n：はい\n"
			 + "（未定義）続き\n：\n＊挨拶\n：やあ\n＠果物\nみかん\n");
		String hour = "" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		assertEquals(sentence("話" + hour + "時、みかん、りんご、（エービー）、さくらでーす\\1はい\\n続き\\0"),
					 event("OnChoiceSelect", "話", "名前"));
		// 呼ばれたセンテンスのスコープはその中で始まる
		assertEquals(sentence("\\1やあ"), event("OnChoiceSelect", "挨拶"));
	}

	@Test
	void talksOnSecondChange() throws Exception
	{
		boot("＊\n雑談\n＊予約\n予約だよ\n＊予約２\n二番目\n＊Ｘ\nタイマだよ\n"
			 + "＊設定\n＄Ｘタイマ＝２\n＄次のトーク＝予約\n＄次から２回目のトーク＝予約２\n設定した\n");
		assertEquals(sentence("設定した"), event("OnChoiceSelect", "設定"));
		// Each OnSecondChange with Reference3 1 is one tick. ＊Ｘ fires on the second tick, and
		// talks then come every third tick: the next-talk reservation first, the second-talk one
		// next, then the unnamed ＊.
		String[] expected = {null, "タイマだよ", null, null, "予約だよ", null, null, "二番目", null, null, "雑談"};
		for(int i = 0; i < expected.length; i++)
		{
			assertEquals(expected[i] == null ? NO_CONTENT : sentence(expected[i]),
						 event("OnSecondChange", "0", "0", "0", "1"), "tick " + i);
		}
	}

	@Test
	void mouseChoiceAndAnchor() throws Exception
	{
		boot("＊0Headつつかれ\nつつかないで\n＊0Headなでられ\nなでなで\n＊0Headころころ\nころころ\n"
			 + "＊選択A\nAを選んだ\n＊ヘルプ\nヘルプです\n＊案内\n（Ｒ１）の案内\n＠アンカー\nヘルプ\n");
		assertEquals(sentence("つつかないで"), event("OnMouseDoubleClick", "0", "0", "0", "0", "Head"));
		// Moves answer on every third one (なでられ反応回数); wheel turns answer on every second.
		assertEquals(NO_CONTENT, event("OnMouseMove", "0", "0", "0", "0", "Head"));
		assertEquals(NO_CONTENT, event("OnMouseMove", "0", "0", "0", "0", "Head"));
		assertEquals(sentence("なでなで"), event("OnMouseMove", "0", "0", "0", "0", "Head"));
		assertEquals(NO_CONTENT, event("OnMouseWheel", "0", "0", "120", "0", "Head"));
		assertEquals(sentence("ころころ"), event("OnMouseWheel", "0", "0", "120", "0", "Head"));
		assertEquals(sentence("Aを選んだ"), event("OnChoiceSelect", "選択A"));
		// Each word of the ＠アンカー list is wrapped as a \_a anchor, here in （Ｒ１） and in
		// OnAnchorSelect's reply.
		assertEquals(sentence("\\_a[ヘルプ]ヘルプ\\_aの案内"), event("OnChoiceSelect", "案内", "ヘルプ"));
		assertEquals(sentence("ヘルプです".replace("ヘルプ", "\\_a[ヘルプ]ヘルプ\\_a")),
					 event("OnAnchorSelect", "ヘルプ"));
	}

	@Test
	void communicates() throws Exception
	{
		boot("＊ユーザ「こんに\n短い\n＊ユーザ「こんにちは\n長い\n＊COMMUNICATE該当なし\nわからない\n"
			 + "＊まゆら「ねえ\n→なに？\n＊\n→ねえまゆら\n");
		req("NOTIFY OwnerGhostName SHIORI/2.0", "Ghost: さくら");
		// The longest matching ＊ユーザ「 key wins: こんにちは over こんに. With no match, COMMUNICATE該当なし
		// answers.
		assertEquals(sentence("長い"), req("GET Sentence SHIORI/2.3", "Sender: User", "Sentence: こんにちは！"));
		assertEquals(sentence("わからない"), req("GET Sentence SHIORI/2.3", "Sender: User", "Sentence: ほげ"));
		// A → line answers another ghost: To is the sender, Age goes up by one, and Sender is the
		// OwnerGhostName set above.
		assertEquals("SHIORI/2.3 200 OK\r\nSender: さくら\r\nTo: まゆら\r\nAge: 4\r\nSentence: なに？\r\n\r\n",
					 req("GET Sentence SHIORI/2.3", "Sender: まゆら", "Sentence: ねえねえ", "Age: 3"));
		// GhostEx fields are split by the character 1. A GET without Sender then speaks the
		// unnamed → talk to うにゅう at Age 0.
		req("NOTIFY OtherGhostName SHIORI/2.3", "GhostEx: うにゅう\0010\00110");
		assertEquals("SHIORI/2.3 200 OK\r\nSender: さくら\r\nTo: うにゅう\r\nAge: 0\r\nSentence: ねえまゆら\r\n\r\n",
					 req("GET Sentence SHIORI/2.3"));
	}

	@Test
	void stringTeachAndSavedata() throws Exception
	{
		write("lansavio_savedata.txt", "＊セーブデータ\n＄累計時\t600\n＄累計分\t5\n＄回数\t1\n");
		boot("＠sakura.recommendsites\nサイト\n＊教えて\n＄教わること＝好物\n好物は？\n"
			 + "＊好物を教えてもらった\n（好物）だね\n＊起動\nおはよう\n＊状態\n（累計分）分、（好物）、（回数）、（ゴースト起動時間累計(ms)）\n");
		assertEquals("SHIORI/2.5 200 OK\r\nString: サイト\r\n\r\n", req("GET String SHIORI/2.5", "ID: sakura.recommendsites"));
		// TEACH before anything asks to be taught gives 204.
		assertEquals(NO_CONTENT, req("TEACH SHIORI/2.4", "Word: いちご"));
		assertEquals(sentence("\\![open,teachbox]好物は？"), event("OnChoiceSelect", "教えて"));
		assertEquals(sentence("いちごだね"), req("TEACH SHIORI/2.4", "Word: いちご"));
		lansavio.terminate();
		String saved = new String(Files.readAllBytes(new File(dir, "lansavio_savedata.txt").toPath()), "SJIS");
		assertTrue(saved.startsWith("＊セーブデータ\r\n") && saved.contains("＄好物\tいちご\r\n"), saved);
		assertFalse(saved.contains("WHAT_TO_LEARN"), saved);
		// Accumulated ms starts at 600 × 3,600,000 = 2,160,000,000, hence 2160 followed by six
		// digits.
		lansavio = new Lansavio(dir);
		// 600 hours and more in ms pass the int range
		assertTrue(event("OnChoiceSelect", "状態").matches(sentence("5分、いちご、1、2160\\d{6}")));
		// a save file without its block and a conf without ＊初期化 still boot
		lansavio.terminate();
		write("lansavio_savedata.txt", "");
		write("lansavio_conf.txt", "＃ 空\n");
		lansavio = new Lansavio(dir);
		assertEquals(sentence("おはよう"), event("OnBoot"));
	}

	@Test
	void checksUsability() throws Exception
	{
		// Without lansavio.dll the folder is rejected. A given shiori.dll passes only if its bytes
		// contain the name lansavio.dll.
		assertFalse(Lansavio.checkIfUsable(dir));
		write("lansavio.dll", "");
		assertTrue(Lansavio.checkIfUsable(dir));
		write("shiori.dll", "MZ..xx lansavio.dll yy");
		write("other.dll", "MZ..xx lansavio.dl_ yy");
		assertTrue(Lansavio.checkIfUsable(dir, new File(dir, "shiori.dll")));
		assertFalse(Lansavio.checkIfUsable(dir, new File(dir, "other.dll")));
	}
}
