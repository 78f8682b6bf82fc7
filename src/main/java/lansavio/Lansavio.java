/*
 * Lansavio loads a ghost directory's conf, savedata and dictionary files in its constructor, then
 * answers SHIORI-style text requests through request(). request() parses header lines into a
 * table, picks a sentence block by event name or other header, and passes it through
 * generateResponce200, which evaluates, post-processes and formats a 200 reply, or a 204 when
 * nothing is said. Several fields carry state across requests: talkCount (the idle-talk counter,
 * reset whenever a non-empty sentence is produced), reserved talks, per-key stroke counts, wheel
 * timestamps and the names of other ghosts. A background thread saves variables at an interval
 * until terminate() stops it and closes the variable stores. Static helpers provide a byte search
 * over files and the encoding and decoding of escaped full-width characters.
 */
package lansavio;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import lansavio.saori.SaoriManager;

/***************************************************************************
	Lansavio
***************************************************************************/
public class Lansavio
{
	/**
	 * Full-width characters matched in dictionary text and variable values; for example
	 * ZENKAKU_BYOU must end the talk-interval value, and a leading ZENKAKU_RIGHT_ARROW sends a
	 * sentence down the communicate path of generateResponce200.
	 */
	public static final char ZENKAKU_BYOU								= '秒';
	public static final char ZENKAKU_KAGIKAKKO_OPEN						= '「';
	public static final char ZENKAKU_KAGIKAKKO_CLOSE					= '」';
	public static final char ZENKAKU_RIGHT_ARROW						= '→';
	public static final char ZENKAKU_DOUBLE_GT							= '≫';
	public static final char[] ZENKAKU_DAYOFWEEK = {'日', '月',	'火',
													'水', '木',	'金',
													'土', };
	public static final char ZENKAKU_KUTEN								= '。';
	public static final char ZENKAKU_TOUTEN								= '、';
	public static final char ZENKAKU_FAI								= 'φ';

	public static final char ZENKAKU_BUN								= '文';
	/**
	 * Block and variable names: ZENKAKU_INITIALIZE and ZENKAKU_SAVEDATA name the blocks run from
	 * the conf and savedata files in the constructor, and ZENKAKU_SHABERI_KANKAKU and
	 * ZENKAKU_SHABERI_KANKAKU_GOSA hold the talk interval and its error percentage read by
	 * secondChanged.
	 */
	public static final String ZENKAKU_SAVEDATA							= "セーブデータ";
	public static final String ZENKAKU_INITIALIZE						= "初期化";
	public static final String ZENKAKU_SHABERI_KANKAKU					= "喋り間隔";
	public static final String ZENKAKU_SHABERI_KANKAKU_GOSA				= "喋り間隔誤差";
	public static final String ZENKAKU_COMMENT							= "コメント";
	public static final String ZENKAKU_EVENT_NAME						= "イベント名";
	public static final String ZENKAKU_DIC_DIR							= "辞書フォルダ";
	public static final String ZENKAKU_RELOAD_DIC						= "辞書リロード";
	public static final String ZENKAKU_JIKKOU							= "実行";
	public static final String ZENKAKU_CHANGING_SCOPE					= "スコープ切り替え時";
	public static final String ZENKAKU_AUTOINSERT_WAIT_RATE				= "自動挿入ウェイトの倍率";
	public static final String ZENKAKU_AUTORESET_SURFACES				= "会話時サーフェス戻し";
	public static final String ZENKAKU_DEFAULT_SURFACE					= "デフォルトサーフェス";
	public static final String ZENKAKU_WHAT_TO_LEARN					= "教わること";
	public static final String ZENKAKU_TEACHED							= "を教えてもらった";
	public static final String ZENKAKU_COMMNUCATE_NO_MATCHES			= "COMMUNICATE該当なし";
	public static final String ZENKAKU_GHOST_STANDS_BY_THIS				= "隣で起動しているゴースト";
	public static final String ZENKAKU_ENABLED							= "有効";
	public static final String ZENKAKU_RUIKEI_KIDOUJI					= "ゴースト起動時間累計(ms)";
	public static final String ZENKAKU_RUIKEIJI							= "累計時";
	public static final String ZENKAKU_RUIKEIFUN						= "累計分";
	public static final String ZENKAKU_RUIKEIBYOU						= "累計秒";
	public static final String ZENKAKU_GENZAINEN						= "現在年";
	public static final String ZENKAKU_GENZAITSUKI						= "現在月";
	public static final String ZENKAKU_GENZAINICHI						= "現在日";
	public static final String ZENKAKU_GENZAIYOUBI						= "現在曜日";
	public static final String ZENKAKU_GENZAIJI							= "現在時";
	public static final String ZENKAKU_GENZAIFUN						= "現在分";
	public static final String ZENKAKU_GENZAIBYOU						= "現在秒";
	public static final String ZENKAKU_KIDOUJI							= "起動時";
	public static final String ZENKAKU_KIDOUFUN							= "起動分";
	public static final String ZENKAKU_KIDOUBYOU						= "起動秒";
	public static final String ZENKAKU_SIMPLE							= "単純";
	public static final String ZENKAKU_TIMER							= "タイマ";
	public static final String ZENKAKU_RANDOM_NUMBER					= "乱数";
	public static final String ZENKAKU_EXISTANCE_OF						= "の存在";
	public static final String ZENKAKU_SURFACE_OF						= "のサーフィス";
	public static final String ZENKAKU_NUM_OF_GHOSTS					= "起動しているゴースト数";
	public static final String ZENKAKU_USER								= "ユーザ";
	public static final String ZENKAKU_SURFACE_OFFSET					= "サーフェス加算値";
	public static final String ZENKAKU_TUTUKARE							= "つつかれ";
	public static final String ZENKAKU_NADERARE							= "なでられ";
	public static final String ZENKAKU_KOROKORO							= "ころころ";
	public static final String ZENKAKU_NADERARE_COUNT					= "なでられ反応回数";
	public static final String ZENKAKU_NADERARE_SECONDS					= "なでられ持続秒数";
	public static final String ZENKAKU_TANGOGUN							= "単語群";
	public static final String ZENKAKU_NO_JUUHUKUKAIHI					= "の重複回避";
	public static final String ZENKAKU_MUKOU							= "無効";
	public static final String ZENKAKU_CHOKUZEN							= "直前";
	public static final String ZENKAKU_YUUKOU							= "有効";
	public static final String ZENKAKU_SHOUJUN							= "昇順";
	public static final String ZENKAKU_KOUJUN							= "降順";
	public static final String ZENKAKU_TALK_CHUU						= "トーク中";
	public static final String ZENKAKU_KIDOU_CHUU						= "起動中";
	public static final String ZENKAKU_TUGI_NO_TALK						= "次のトーク";
	public static final String ZENKAKU_TUGIKARA							= "次から";
	public static final String ZENKAKU_KAIME_NO_TALK					= "回目のトーク";
	public static final String ZENKAKU_SHUDOU_SAVE						= "手動セーブ";
	public static final String ZENKAKU_JIDOU_SAVE_KANKAKU				= "自動セーブ間隔";

	/**
	 * Fallback chain for getSentenceBlockWithRedirectingRecursively: when no block exists for a
	 * name, lookup moves on to the mapped name, so OnFirstBoot goes to 初回, then OnBoot, then 起動.
	 * No name reappears in its own chain, so each lookup stops after at most three hops.
	 */
	public static final Hashtable EVENT_REDIRECTS = new Hashtable();
	static
	{
		EVENT_REDIRECTS.put("OnFirstBoot","初回");
		EVENT_REDIRECTS.put("初回","OnBoot");
		EVENT_REDIRECTS.put("OnBoot","起動");
		EVENT_REDIRECTS.put("OnClose","終了");
		EVENT_REDIRECTS.put("OnGhostChanged","他のゴーストから変更");
		EVENT_REDIRECTS.put("他のゴーストから変更","OnBoot");
		EVENT_REDIRECTS.put("OnGhostChanging","他のゴーストへ変更");
		EVENT_REDIRECTS.put("他のゴーストへ変更","OnClose");
		EVENT_REDIRECTS.put("OnVanishSelecting","消滅指示");
		EVENT_REDIRECTS.put("OnVanishCancel","消滅撤回");
		EVENT_REDIRECTS.put("OnVanishSelected","消滅決定");
		EVENT_REDIRECTS.put("OnVanishButtonHold","消滅中断");
	}

	Dictionary dictionary;
	Evaluator evaluator;
	Variable variable;
	References references;
	Translator pre_translator;
	Translator post_translator;
	SystemVariables sysVars;
	SaoriManager saori_manager;

	File ghost_dir;

	/**
	 * Counts OnSecondChange calls since the last talk; secondChanged compares it with the talk
	 * interval.
	 */
	int talkCount = 0;
	Hashtable nade_data; // String = nade_id, long[2] = {回数, 最終時刻}
	/**
	 * Evaluated OnLansavioBoot output, returned once for the first boot-type event and then set
	 * back to null.
	 */
	String reserved_for_boot;
	/**
	 * Talk names indexed by how many idle talks ahead they play; a null slot plays random talk,
	 * and secondChanged removes the head each time it talks.
	 */
	Vector reserved_talks;

	/**
	 * Seconds between automatic saves; 0 or less turns saving off, because the thread only saves
	 * while it is positive.
	 */
	int autosave_interval = 180;
	VariableAutosaveThread autosave_thread;

	/**
	 * Set by NOTIFY OwnerGhostName and sent as the Sender header of communicate replies.
	 */
	String ownerGhostName;
	/**
	 * Holds String[3] arrays built from GhostEx lines; element [0] of the first entry becomes the
	 * To header of communicate replies.
	 */
	Vector otherGhostNames;

	/***********************************************************************
	    constructor
	***********************************************************************/
	public Lansavio(File ghost_dir)
	{
		this.ghost_dir = ghost_dir;

		dictionary = new Dictionary(this);
		evaluator = new Evaluator(this);
		variable = new Variable(new File(ghost_dir, "lansavio_savedata.txt"));
		references = new References();
		pre_translator = new Translator(new File(ghost_dir, "replace.txt"));
		post_translator = new Translator(new File(ghost_dir, "replace_after.txt"));
		saori_manager = new SaoriManager(this);
		otherGhostNames = new Vector();
		nade_data = new Hashtable();
		reserved_talks = new Vector();

		// Searches the directory listing for the two files; the check at the top of the loop ends
		// the search on the iteration after both are found.
		File[] items = ghost_dir.listFiles();
		File savedata = null;
		File conf = null;
		for(int i = 0, n_items = items.length; i < n_items; i++)
		{
			if(savedata != null && conf != null) { break; }
			else if(items[i].getName().equals("lansavio_savedata.txt"))
			{
				savedata = items[i];
			}
			else if(items[i].getName().equals("lansavio_conf.txt"))
			{
				conf = items[i];
			}
		}
		// The conf file is handled before savedata, so the savedata block is evaluated after the
		// initialize block has already run.
		if(conf != null)
		{
			dictionary.loadDicFile(conf);
			LinedDataBlock blocks = dictionary.getSentenceBlock(ZENKAKU_INITIALIZE);
			if(blocks != null) { evaluator.evaluate(blocks.getFirst()); }
		}
		if(savedata != null)
		{
			dictionary.loadDicFile(savedata);
			LinedDataBlock blocks = dictionary.getSentenceBlock(ZENKAKU_SAVEDATA);
			if(blocks != null) { evaluator.evaluate(blocks.getFirst()); }
		}

		// Built after the variables are loaded; the ghost count starts at 1 and is recomputed by
		// NOTIFY OtherGhostName.
		sysVars = new SystemVariables(this);
		sysVars.put(ZENKAKU_NUM_OF_GHOSTS,"1");

		// resetAll inside reloadDictionary discards the conf and savedata blocks loaded above, so
		// those blocks are used only during construction.
		reloadDictionary();

		// 辞書を読み込み終わったら OnLansavioLoadを呼ぶ
		String sentence = dictionary.getSentenceBlock("OnLansavioLoad", true).get();
		if(sentence != null)
		{
			evaluator.evaluate(sentence);
		}

		// Uses the same steps as generateResponce200, but decodes before post-translating, whereas
		// generateResponce200 translates first.
		sentence = dictionary.getSentenceBlock("OnLansavioBoot", true).get();
		if(sentence != null)
		{
			String evaled = post_translator.translate
						(decodeEscapedChars(dictionary.autoAnchor(
												evaluator.evaluate(sentence))));
			if(evaled.length() > 0)
			{
				// boot時専用保留情報として記憶
				reserved_for_boot = evaled;
			}
		}

		// 自動セーブ用のスレッドを走らせる
		autosave_thread = new VariableAutosaveThread();
		// Runs until terminate() stops it.
		autosave_thread.start();
	}

	/**
	 * Takes seconds; passing 0 or a negative number stops further saves without ending the thread.
	 */
	public void setAutosaveInterval(int interval)
	{
		autosave_interval = interval;

		// Wakes the thread from its 1 s sleep so the new interval is checked right away.
		// The conf and savedata blocks may set it before the thread is started.
		if(autosave_thread != null) { autosave_thread.interrupt(); }
	}
	/**
	 * Polls once a second and saves when the time since the last save reaches the interval; with
	 * 180 s the threshold is 180000 ms, so each save comes up to about a second after it falls
	 * due.
	 */
	class VariableAutosaveThread extends Thread
	{
		/**
		 * Set when the thread object is created, so the first save comes one full interval after
		 * startup rather than at once.
		 */
		long last_autosaved = System.currentTimeMillis();
		/**
		 * Volatile so that the loop sees the write made by terminate() on another thread.
		 */
		volatile boolean flag_term = false;

		public VariableAutosaveThread()
		{
		}

		public void run()
		{
			while(!flag_term)
			{
				if(autosave_interval > 0)
				{
					long elapsed = System.currentTimeMillis() - last_autosaved;
					if(elapsed >= autosave_interval * 1000)
					{
						last_autosaved = System.currentTimeMillis();
						variable.synchronize();
					}
				}

				// Interrupts from setAutosaveInterval or terminate() end the sleep here; the loop
				// then re-reads the flag and the interval.
				try { sleep(1000); } catch(Exception e) { }
			}
		}

		/**
		 * Blocks the caller, polling every 100 ms, so it returns only after run() has left its
		 * loop.
		 */
		public void terminate()
		{
			flag_term = true;
			interrupt();

			while(isAlive())
			{
				try
				{
					Thread.sleep(100);
				}
				catch(Exception e)
				{
				}
			}
		}
	}

	/**
	 * Clears the dictionary, then loads each comma-separated directory named in ZENKAKU_DIC_DIR
	 * relative to ghost_dir; for example "dic,extra" loads ghost_dir/dic and then ghost_dir/extra.
	 * StringTokenizer skips empty tokens and does not trim spaces. Without the variable, ghost_dir
	 * itself is loaded.
	 */
	public void reloadDictionary()
	{
		dictionary.resetAll();
		String dic_dir_definition = variable.get(ZENKAKU_DIC_DIR);
		if(dic_dir_definition != null)
		{
			StringTokenizer st = new StringTokenizer(dic_dir_definition, ",");
			while(st.hasMoreTokens())
			{
				dictionary.loadAllDictionariesInDirectory
										(new File(ghost_dir, st.nextToken()));
			}
		}
		else
		{
			dictionary.loadAllDictionariesInDirectory(ghost_dir);
		}
	}

	public static boolean checkIfUsable(File ghost_dir)
	{
		// Checks only whether a file with this name exists in the directory.
		return new File(ghost_dir, "lansavio.dll").exists();
	}

	public static boolean checkIfUsable(File ghost_dir, File shiori_dll)
	{
		// A file already named lansavio.dll is accepted without being read.
		if(shiori_dll.getName().equals("lansavio.dll")) { return true; }
		// Other files pass only if their bytes contain the ASCII bytes of the name; a read failure
		// gives -1 from findData and so false.
		if(shiori_dll.exists())
		{
			int pos = findData(shiori_dll, "lansavio.dll".getBytes());
			if(pos != -1) { return true; }
			else { return false; }
		}
		else
		{
			return false;
		}
	}

	/**
	 * Reads the whole file into memory in 512-byte chunks and searches it; any exception is
	 * printed and returns -1, the same value as not found.
	 */
	public static int findData(File f, byte[] data)
	{
		try
		{
			FileInputStream fis = new FileInputStream(f);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			while(true)
			{
				int count = fis.read(buf);
				if(count == -1) { break; }
				baos.write(buf, 0, count);
			}
			fis.close();
			byte[] world = baos.toByteArray();

			return findData(world, data);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Horspool search returning the first offset of data in world, or -1. If data is longer than
	 * world, limit is negative, the loop never runs, and the result is -1.
	 */
	public static int findData(byte[] world, byte[] data)
	{
		// data_lenは0ではありえないことを仮定していい
		int data_len = data.length;
		// Shift table: bytes absent from data shift by its full length. Every byte except the last
		// gets its distance from its last occurrence to the end; for "abcab" this gives a=1, b=3,
		// c=2 and 5 for all others.
		int[] skip = new int[256];
		for(int i = 0; i < 256; i++)
		{
			skip[i] = data_len;
		}
		for(int i = 0; i < data_len-1; i++)
		{
			// Maps a signed byte to an index from 0 to 255, so -1 becomes 255.
			skip[(data[i]<0) ? 256+data[i] : data[i]] = data_len - i - 1;
		}
		int limit = world.length - data.length;
		// The shift depends on the world byte under the pattern's last position. For world
		// "xxabcab" and data "abcab", i=0 sees 'c', which shifts by 2; i=2 sees 'b', the full
		// compare matches, and the result is 2.
		for(int i = 0; i <= limit;
			i += skip[(world[i+data_len-1]<0)
					  ? 256+world[i+data_len-1] : world[i+data_len-1]])
		{
			// Checks the last byte first, so a full compare happens only on a likely match.
			if(world[i+data_len-1] == data[data_len-1])
			{
				boolean matched = true;
				for(int j = 0; j < data_len; j++)
				{
					if(world[i + j] != data[j])
					{
						matched = false;
						break;
					}
				}
				if(matched) { return i; }
			}
		}
		return -1;
	}


	public void terminate()
	{
		// OnLansavioUnload runs before saving stops and the stores close, so changes made by that
		// block are still in place at close; its output text is discarded.
		String sentence = dictionary.getSentenceBlock("OnLansavioUnload", true).get();
		if(sentence != null)
		{
			evaluator.evaluate(sentence);
		}

		autosave_thread.terminate();
		sysVars.close();
		variable.close();
	}

	public static String getModuleName()
	{
		return "里々";
	}

	public Evaluator getEvaluator()
	{
		return evaluator;
	}

	public Dictionary getDictionary()
	{
		return dictionary;
	}

	public Variable getVariable()
	{
		return variable;
	}

	public References getReferences()
	{
		return references;
	}

	public Translator getPreTranslator()
	{
		return pre_translator;
	}

	public Translator getPostTranslator()
	{
		return post_translator;
	}

	public SystemVariables getSysVars()
	{
		return sysVars;
	}

	public SaoriManager getSaoriManager()
	{
		return saori_manager;
	}

	/**
	 * Returns the field itself, which request() clears and refills on each NOTIFY OtherGhostName.
	 */
	public Vector getOtherGhostNames()
	{
		return otherGhostNames;
	}

	private String getSentenceBlockOfRandomTalk()
	{
		// Uses the same block name that secondChanged falls back to when no talk is reserved.
		return dictionary.getSentenceBlock("", true).get();
	}

	/*************************************************************************
	    getSentenceBlockWithRedirectingRecursively
		イベント名からセンテンスブロックを取り出す。
		自前の辞書では解決できない場合、イベント名のリダイレクト情報を
		検索した上で再帰的にセンテンスブロックを取り出す。
	*************************************************************************/
	private LinedDataBlock getSentenceBlockWithRedirectingRecursively
														(String eventName)
	{
		// Uses the one-argument getSentenceBlock, unlike the other lookups in this class;
		// recursion depth is bounded by the chains in EVENT_REDIRECTS.
		LinedDataBlock v = dictionary.getSentenceBlock(eventName);
		if(v != null)
		{
			return v;
		}

		String redirected = (String)EVENT_REDIRECTS.get(eventName);
		if(redirected != null)
		{
			return getSentenceBlockWithRedirectingRecursively(redirected);
		}
		else
		{
			return null;
		}
	}

	/***********************************************************************
	    selectObjectAtRandom
		文になりそうなオブジェクトの中からランダムに一つ選択する。
	***********************************************************************/
	public static Object selectObjectAtRandom(Vector vec)
	{
		// Returns null for a null or empty vector.
		if(vec == null || vec.size() == 0) { return null; }

		// The modulo is taken on the double and then truncated, giving an index from 0 to size-1;
		// with size 3 and random 0.5, 1073741823.5 % 3 = 0.5, so the index is 0.
		int select = (int)(Math.random() * Integer.MAX_VALUE % vec.size());
		return vec.elementAt(select);
	}

	/***********************************************************************
	    selectStringAtRandom
		文になりそうなStringの中からランダムに一つ選択する。
	***********************************************************************/
	public static String selectStringAtRandom(Vector vec)
	{
		// Throws ClassCastException if the chosen element is not a String.
		return (String)selectObjectAtRandom(vec);
	}

	/***********************************************************************
	    encodeEscapedChars
		src中のエスケープされた全角文字をダミー文字列に置き換える
	***********************************************************************/
	public static String encodeEscapedChars(String src)
	{
		// φ followed by a full-width open or close parenthesis or by another φ becomes a
		// placeholder, and both characters are consumed. A trailing φ is kept. φ before any other
		// character is dropped and that character is kept, so "φx" gives "x".
		StringBuffer result = new StringBuffer();
		int len = src.length();
		for(int i = 0; i < len; i++)
		{
			char c = src.charAt(i);
			if(c == ZENKAKU_FAI)
			{
				if(i == len - 1) { result.append(c); }
				else if(src.charAt(i+1) == ZenHanTranslator.ZENKAKU_PARENTHESIS_OPEN)
				{
					result.append("%%%-WIDE-PAREN-OPEN-%%%");
					i++;
				}
				else if(src.charAt(i+1) == ZenHanTranslator.ZENKAKU_PARENTHESIS_CLOSE)
				{
					result.append("%%%-WIDE-PAREN-CLOSE-%%%");
					i++;
				}
				else if(src.charAt(i+1) == ZENKAKU_FAI)
				{
					result.append("%%%-WIDE-FAI-%%%");
					i++;
				}
			}
			else { result.append(c); }
		}
		return result.toString();
	}

	/***********************************************************************
	    decodeEscapedChars
		src中のダミー文字列を全角文字に戻し、最終結果を返す
	***********************************************************************/
	public static String decodeEscapedChars(String src)
	{
		// Turns the placeholders back into the bare characters without the φ, so "φ（" encoded and
		// then decoded becomes "（". Placeholder text that already appears in src is converted as
		// well.
		StringBuffer result = new StringBuffer();
		int len = src.length();
		for(int i = 0; i < len; )
		{
			if(src.startsWith("%%%-WIDE-PAREN-OPEN-%%%", i))
			{
				result.append(ZenHanTranslator.ZENKAKU_PARENTHESIS_OPEN);
				i += "%%%-WIDE-PAREN-OPEN-%%%".length();
				continue;
			}
			else if(src.startsWith("%%%-WIDE-PAREN-CLOSE-%%%", i))
			{
				result.append(ZenHanTranslator.ZENKAKU_PARENTHESIS_CLOSE);
				i += "%%%-WIDE-PAREN-CLOSE-%%%".length();
				continue;
			}
			else if(src.startsWith("%%%-WIDE-FAI-%%%", i))
			{
				result.append(ZENKAKU_FAI);
				i += "%%%-WIDE-FAI-%%%".length();
				continue;
			}
			else { result.append(src.charAt(i)); i++; }
		}
		return result.toString();
	}

	/**
	 * Counts strokes per key and fires when the count reaches the limit. With the defaults of 60
	 * strokes and 2 s, the 60th MouseMove that follows its predecessor within 2 s returns true and
	 * the count resets; a 3 s pause restarts the count at 1.
	 */
	private boolean nade(String nade_id)
	{
		long[] data = (long[])nade_data.get(nade_id);
		if(data == null)
		{
			data = new long[2];
			nade_data.put(nade_id, data);
		}
		int count_limit = variable.getAsInteger(ZENKAKU_NADERARE_COUNT);
		if(count_limit == 0) { count_limit = 60; }
		int interval_limit = variable.getAsInteger(ZENKAKU_NADERARE_SECONDS);
		if(interval_limit == 0) { interval_limit = 2; }

		// On a key's first use data[1] is 0, so the gap is huge and the count starts from zero.
		long interval = System.currentTimeMillis() - data[1];
		if(interval > interval_limit * 1000)
		{
			data[0] = 0;
		}
		data[0] += 1;

		data[1] = System.currentTimeMillis();
		boolean fire = false;
		if(data[0] >= count_limit)
		{
			data[0] = 0;
			fire = true;
		}
		return fire;
	}

	long last_wheel_detected_time = 0;
	long last_wheel_event_time = 0;
	/**
	 * Fires only when a wheel step of magnitude 7 or more follows another such step within 500 ms,
	 * and at most once per 2000 ms. For example, steps of 120 at t=0 and t=300 fire at 300, but a
	 * step at t=600 is suppressed because only 300 ms have passed since the last fire.
	 */
	public boolean korokoro(String delta_string)
	{
		int delta;
		try
		{
			delta = Integer.parseInt(delta_string);
		}
		catch(Exception e)
		{
			// Text that cannot be parsed counts as 0 and is ignored.
			delta = 0;
		}
		long time = System.currentTimeMillis();
		if((delta < 0 ? -delta : delta) >= 7)
		{
			if(time - last_wheel_detected_time <= 500)
			{
				// Updated even when the 2000 ms rule suppresses the event, so steady scrolling
				// keeps the chain alive.
				last_wheel_detected_time = time;
				if(time - last_wheel_event_time >= 2000)
				{
					last_wheel_event_time = time;
					return true;
				}
			}
			else
			{
				last_wheel_detected_time = time;
			}
		}
		return false;
	}

	/**
	 * Pads the vector with nulls so index n exists, then sets that slot, overwriting any existing
	 * name; on an empty queue, reserveTalk(2,"A") gives [null,null,"A"], so two random talks play
	 * before "A".
	 */
	public void reserveTalk(int n, String name)
	{
		for(int i = 0; i <= n; i++)
		{
			if(i >= reserved_talks.size())
			{
				reserved_talks.add(null);
			}
		}

		reserved_talks.set(n, name);
	}

	private String secondChanged(Hashtable requestTable)
	{
		// Timers are checked before the reference gate and the interval, so a timer block can talk
		// even when idle talk is suppressed.
		sysVars.update();
		String timer_fired = variable.updateTimer();
		if(timer_fired != null)
		{
			String sentence = dictionary.getSentenceBlock(timer_fired,
														  true).get();
			if(sentence != null)
			{
				return generateResponce200(sentence, requestTable);
			}
		}

		String ref1 = (String)requestTable.get("Reference1");
		String ref2 = (String)requestTable.get("Reference2");
		String ref3 = (String)requestTable.get("Reference3");
		// Reference1かReference2が1、またはReference3が0の時はしゃべらない
		if(ref1.equals("1") || ref2.equals("1") || ref3.equals("0"))
		{
			return "SHIORI/2.0 204 No Content\r\n\r\n";
		}
		try
		{
			// The value must be a number followed by ZENKAKU_BYOU, for example "60秒" → 60. A
			// missing variable throws and is caught, which gives 204.
			String interval_str = variable.get(ZENKAKU_SHABERI_KANKAKU);
			if(interval_str.charAt(interval_str.length()-1) != ZENKAKU_BYOU)
			{
				// 不明な形式のデータなのでトークはさせない
				return "SHIORI/2.0 204 No Content\r\n\r\n";
			}
			int interval = Integer.parseInt
				(interval_str.substring(0, interval_str.length()-1));
			// A value such as "20%" gives 20; anything not ending in % gives 0.
			String error_percent_str = variable.get(ZENKAKU_SHABERI_KANKAKU_GOSA);
			int error_percent;
			if(error_percent_str != null &&
										error_percent_str.charAt
									(error_percent_str.length()-1) == '%')
			{
				error_percent = Integer.parseInt
					(error_percent_str.substring(0, error_percent_str.length()-1));
			}
			else { error_percent = 0; }
			int signal = (((int)(Math.random() * 1000.0)) % 2 == 0) ? 1 : -1;
			// The error is redrawn on every call; with interval 60, 20%, sign -1 and random 0.5,
			// this gives (int)(-6.0) = -6, so the threshold becomes 54.
			int error = (int)(interval * (error_percent/100.0*signal*Math.random()));
			interval += error;

			talkCount++;
			// The talk comes on the call after the counter passes the interval, so with 60 and no
			// error the 61st call talks.
			if(talkCount <= interval)
			{
				// まだ時間でない
				return "SHIORI/2.0 204 No Content\r\n\r\n";
			}
			else
			{
				// 時間になったのでトークさせる
				talkCount = 0;

				String talkname;
				if(reserved_talks.size() > 0)
				{
					// The reserved name is consumed even when its block turns out to be missing
					// and the result is 204.
					talkname = (String)reserved_talks.remove(0);
					if(talkname == null)
					{
						talkname = "";
					}
				}
				else
				{
					talkname = "";
				}

				String sentenceToReturn = dictionary
			    	.getSentenceBlock(talkname, true).get();
				if(sentenceToReturn == null)
				{
					return "SHIORI/2.0 204 No Content\r\n\r\n";
				}
				return generateResponce200(sentenceToReturn, requestTable);
			}
		}
		catch(Exception e)
		{
			// 不明な形式のデータなのでトークはさせない
			return "SHIORI/2.0 204 No Content\r\n\r\n";
		}
	}

	/***********************************************************************
	    request
		SHIORIリクエストを処理する
	***********************************************************************/
	public String request(String req)
	{
		// The first line selects the request kind; the other lines are header fields.
		BufferedReader br = new BufferedReader(new StringReader(req));

		String header = null;
		try
		{
			header = br.readLine();
		}
		catch(Exception e)
		{
		}
		if(header.startsWith("NOTIFY OtherGhostName"))
		{
			otherGhostNames.clear();
			String line = null;
			while(true)
			{
				try
				{
					line = br.readLine();
				}
				catch(Exception e)
				{
				}
				if(line == null) { break; }
				else if(line.startsWith("GhostEx: "))
				{
					// The GhostEx value is split on \001, and its first three tokens are stored;
					// the list is rebuilt from scratch on each notify.
					StringTokenizer st
						= new StringTokenizer
							(line.substring(line.indexOf(':') + 1).trim(),
															    "\001");
					String[] elems = new String[3];
					elems[0] = st.nextToken();
					elems[1] = st.nextToken();
					elems[2] = st.nextToken();
					otherGhostNames.add(elems);
				}
			}
			sysVars.put(ZENKAKU_NUM_OF_GHOSTS,
				new StringBuffer().append("").
				append(otherGhostNames.size() + 1).toString());
			try
			{
				br.close();
			}
			catch(IOException e)
			{
			}
			return "SHIORI/2.3 204 No Content\r\n\r\n";
		}

		// References from the previous request are cleared before any new ones are read.
		references.clearAll();
		Hashtable hash = new Hashtable();
		String line = null;
		while(true)
		{
			try
			{
				line = br.readLine();
			}
			catch(Exception e)
			{
			}
			if(line == null) { break; }
			else if(line.indexOf(':') != -1)
			{
				String label = line.substring(0, line.indexOf(':'));
				// Assumes one space after the colon: "Event: OnBoot" gives label "Event" and value
				// "OnBoot". A later line with the same label overwrites an earlier one, and every
				// field is also copied into sysVars.
				String data = line.substring(line.indexOf(':') + 2);
				hash.put(label, data);
				sysVars.put(label, data);
			}
		}

		try
		{
			br.close();
		}
		catch(IOException e)
		{
		}

		if(header.startsWith("GET Sentence"))
		{
			if(hash.get("Event") != null)
			{
				String event = (String)hash.get("Event");
				sysVars.put(ZENKAKU_EVENT_NAME, event);

				// Copies Reference0 to Reference7 into references by index.
				int numOfReferencesToSearch = 8;
				for(int i = 0; i < numOfReferencesToSearch; i++)
				{
					String data = (String)hash.get("Reference" + i);
					if(data != null)
					{
						references.setDataAt(data, i);
					}
				}

				if(event.equals("OnBoot") || event.equals("OnFirstBoot") ||
										       event.equals("OnGhostChanged"))
				{
					// The reserved boot text wins once; after that, or when there is none, lookup
					// falls through to the normal block search below.
					if(reserved_for_boot != null)
					{
						String reply = new StringBuffer().
							   append("SHIORI/2.0 200 OK\r\n").
							   append("Sentence: ").
							   append(reserved_for_boot).
							   append("\r\n\r\n").toString();
						reserved_for_boot = null;
						return reply;
					}
				}
				else if(event.equals("OnClose") ||
											event.equals("OnGhostChanging"))
				{
					String sentence = dictionary.getSentenceBlock
									 ("OnLansavioClose", true).get();
					if(sentence != null)
					{
						String evaled = post_translator.translate
									(decodeEscapedChars(dictionary.autoAnchor
											   (evaluator.evaluate(sentence))));
						// An empty close result also falls through to the normal lookup.
						if(evaled.length() > 0)
						{
							return new StringBuffer().
								   append("SHIORI/2.0 200 OK\r\n").
								   append("Sentence: ").
								   append(evaled).
								   append("\r\n\r\n").toString();
						}
					}
				}

				// The special handlers in the else-if chain below run only when no block exists
				// for the event or its redirects, so a dictionary block named OnMouseMove bypasses
				// stroke counting.
				LinedDataBlock sentence_block =
					getSentenceBlockWithRedirectingRecursively(event);
				if(sentence_block != null)
				{
					String sentence = sentence_block.get();
					if(sentence != null)
					{
						// Saved because generateResponce200 resets talkCount whenever it yields a
						// non-empty sentence.
						int talkcount_save = talkCount;
						String responce = generateResponce200(sentence,
															      hash);
						if(event.equals("OnSecondChange"))
						{
							int pos_sentence
								= responce.indexOf("Sentence:");
							int pos_crlf = responce.indexOf
										("\r\n", pos_sentence);
							boolean is_empty = true;
							if(pos_sentence != -1)
							{
								// A Sentence line with no character above 127 counts as empty, for
								// example one holding only ASCII script; a 204 reply has no
								// Sentence line and also counts as empty.
								for(int i = pos_sentence; i < pos_crlf; i++)
								{
									char c = responce.charAt(i);
									if(c > 127)
									{ is_empty = false; break; }
								}
							}

							if(is_empty)
							{
								// responceの中身が空の場合、
								// talkcount_savedをtalkCountに復旧し、
								// もう一度secondChangedでトーク判定をやり直す
								talkCount = talkcount_save;
								// Restores the counter and falls back to the idle-talk logic, so
								// an ASCII-only OnSecondChange block does not delay random talk.
								return secondChanged(hash);
							}
							return responce;
						}
						return responce;
					}
				}
				else if(event.equals("OnChoiceSelect") ||
										 event.equals("OnAnchorSelect"))
				{
					// Reference0 is used directly as the block name.
					String choice_sentence = (dictionary.getSentenceBlock
									((String)hash.get("Reference0"),
											true)).get();
					if(choice_sentence != null)
					{
						return generateResponce200(choice_sentence, hash);
					}
				}
				else if(event.equals("OnMouseDoubleClick"))
				{
					// The block name joins Reference3, Reference4 and the suffix, so "0" and "x"
					// give "0xつつかれ".
					StringBuffer buf = new StringBuffer();
					buf.append((String)hash.get("Reference3"));
					buf.append((String)hash.get("Reference4"));
					buf.append(ZENKAKU_TUTUKARE);
					String s = (dictionary.getSentenceBlock
								(buf.toString(), true)).get();
					if(s != null)
					{
						return generateResponce200(s, hash);
					}
				}
				else if(event.equals("OnMouseMove")) // 撫でられ
				{
					StringBuffer buf = new StringBuffer();
					buf.append((String)hash.get("Reference3"));
					buf.append((String)hash.get("Reference4"));
					buf.append(ZENKAKU_NADERARE);
					if(nade(buf.toString()))
					{
						// 反応回数を超えた
						String s = (dictionary.getSentenceBlock
									(buf.toString(), true)).get();
						if(s != null)
						{
							return generateResponce200(s, hash);
						}
					}
				}
				else if(event.equals("OnMouseWheel")) // ころころ
				{
					// Reference2 is the wheel delta.
					if(korokoro((String)hash.get("Reference2")))
					{
						StringBuffer buf = new StringBuffer();
						buf.append((String)hash.get("Reference3"));
						buf.append((String)hash.get("Reference4"));
						buf.append(ZENKAKU_KOROKORO);
						String s = (dictionary.getSentenceBlock
									(buf.toString(), true)).get();
						if(s != null)
						{
							return generateResponce200(s, hash);
						}
					}
				}
				else if(event.equals("OnSecondChange"))
				{
					return secondChanged(hash);
				}
				return "SHIORI/2.0 204 No Content\r\n\r\n";
			}
			else if(hash.get("Sentence") != null)
			{
				String sender = (String)hash.get("Sender");
				// The key is built as sender「sentence」 and matched against the dictionary;
				// ZENKAKU_COMMNUCATE_NO_MATCHES is the fallback block.
				if(sender.equals("User")) { sender = ZENKAKU_USER; }
				String message = new StringBuffer().append(sender).
					append(ZENKAKU_KAGIKAKKO_OPEN).append((String)hash.get("Sentence")).
					append(ZENKAKU_KAGIKAKKO_CLOSE).toString();
				String sentenceToReturn
					= dictionary.getSentenceMatchesTo(message);
				if(sentenceToReturn != null)
				{
					return generateResponce200(sentenceToReturn, hash);
				}
				else
				{
					String sentence
							= (dictionary.getSentenceBlock
							 (ZENKAKU_COMMNUCATE_NO_MATCHES, true)).get();
					if(sentence != null)
					{
						return generateResponce200(sentence, hash);
					}
				}
			}
			else // (hash.get("Sentence") == null)
			{
				// A GET Sentence with neither Event nor Sentence plays random talk.
				String sentenceToReturn = getSentenceBlockOfRandomTalk();
				if(sentenceToReturn == null)
				{
					return "SHIORI/2.0 204 No Content\r\n\r\n";
				}
				return generateResponce200(sentenceToReturn, hash);
			}

			return "SHIORI/2.0 204 No Content\r\n\r\n";
		}
		else if(header.startsWith("GET String"))
		{
			// Returns a word list entry by ID in a String header.
			String string = (dictionary.getWordList
							 ((String)hash.get("ID"), true)).get();
			if(string == null)
			{
				return "SHIORI/2.0 204 No Content\r\n\r\n";
			}
			else
			{
				return new StringBuffer().
						 append("SHIORI/2.5 200 OK\r\n").
						 append("String: ").
						 append(string).
						 append("\r\n\r\n").toString();
			}
		}
		else if(header.startsWith("TEACH"))
		{
			// Acts only while a key to learn is pending: it stores Word under that key, clears the
			// pending key, then runs the block key + ZENKAKU_TEACHED, for example "Xを教えてもらった".
			if(variable.exists(Evaluator.WHAT_TO_LEARN_KEY))
			{
				String key = variable.get(Evaluator.WHAT_TO_LEARN_KEY);
				String word = (String)hash.get("Word");
				variable.put(key, word);
				variable.remove(Evaluator.WHAT_TO_LEARN_KEY);

				String sentence = dictionary.getSentenceBlock
									(key + ZENKAKU_TEACHED, true).get();
				if(sentence != null)
				{
					return generateResponce200(sentence, hash);
				}
			}
			return "SHIORI/2.0 204 No Content\r\n\r\n";
		}
		else if(header.startsWith("GET Word"))
		{
			return "SHIORI/2.0 204 No Content\r\n\r\n";
		}
		else if(header.startsWith("NOTIFY OwnerGhostName"))
		{
			ownerGhostName = (String)hash.get("Ghost");
			return "SHIORI/2.0 204 No Content\r\n\r\n";
		}
		else
		{
			return "SHIORI/2.0 500 Internal Server Error\r\n\r\n";
		}
	}

	/**
	 * The pipeline is evaluate, autoAnchor, post-translate, then decode. An empty result gives 204
	 * and leaves talkCount unchanged. A leading ZENKAKU_RIGHT_ARROW is removed before evaluation
	 * and marks the sentence for communication.
	 */
	private String generateResponce200(String sentence, Hashtable requestTable)
	{
		String target = null;
		if(sentence.length() == 0)
		{
			return "SHIORI/2.0 204 No Content\r\n\r\n";
		}

		boolean communicate;
		if(sentence.charAt(0) == ZENKAKU_RIGHT_ARROW)
		{
			communicate = true;
			sentence = evaluator.evaluate(sentence.substring(1));
		}
		else
		{
			communicate = false;
			sentence = evaluator.evaluate(sentence);
		}

		sentence = dictionary.autoAnchor(sentence);
		sentence = post_translator.translate(sentence);
		sentence = decodeEscapedChars(sentence);
		if(sentence.length() == 0)
		{
			return "SHIORI/2.0 204 No Content\r\n\r\n";
		}
		talkCount = 0;

		// An Age header means the request came from another ghost: a plain sentence gets an
		// ordinary reply, while a communicate sentence is sent back to the request's Sender with
		// Age increased by one.
		if(requestTable.get("Age") != null)
		{
			if(!communicate)
			{
				return new StringBuffer().
										 append("SHIORI/2.0 200 OK\r\n").
										 append("Sentence: ").
										 append(sentence).
										 append("\r\n\r\n").toString();
			}
			try
			{
				int oldAge = Integer.parseInt((String)requestTable.get("Age"));
				StringBuffer resp = new StringBuffer("SHIORI/2.3 200 OK\r\n");
				resp.append(new StringBuffer().append("Sender: ").
									append(ownerGhostName).
									append("\r\n").toString());

				resp.append(new StringBuffer().append("To: ").
									append(target == null ?
									(String)requestTable.get("Sender") :
									target).
									append("\r\n").toString());

				resp.append(new StringBuffer().append("Age: ").
									append(Integer.toString(oldAge+1)).
									append("\r\n").toString());

				resp.append(new StringBuffer().append("Sentence: ").
									append(sentence).
									append("\r\n").toString());
				resp.append("\r\n");
				return resp.toString();
			}
			catch(Exception e)
			{
				// Reached when Age is not a number.
				return "SHIORI/2.3 400 Bad Request\r\n\r\n";
			}
		}
		else if(communicate && otherGhostNames.size() > 0)
		{
			StringBuffer resp = new StringBuffer("SHIORI/2.3 200 OK\r\n");
			resp.append(new StringBuffer().append("Sender: ").
								append(ownerGhostName).
								append("\r\n").toString());
			resp.append(new StringBuffer().append("To: ").
								append(target == null ?
								((String[])otherGhostNames.elementAt(0))[0] :
								target).
								append("\r\n").toString());
			resp.append("Age: 0\r\n");
			resp.append(new StringBuffer().append("Sentence: ").
								append(sentence).
								append("\r\n").toString());
			resp.append("\r\n");
			return resp.toString();
		}
		return new StringBuffer().append("SHIORI/2.0 200 OK\r\n").
								append("Sentence: ").
								append(sentence).
								append("\r\n\r\n").toString();
	}
}
