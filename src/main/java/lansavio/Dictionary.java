/*
 * Reads every dic*.txt file in a folder, in name order, as Shift-JIS, and files its contents into
 * two tables of named blocks: sentence blocks, whose entries are multi-line sentences, and word
 * lists, whose entries are single lines. A header line starting with the sentence marker begins
 * one new sentence in the block of that name, and a word-list header collects the non-empty lines
 * after it. Headers with the same name, in the same or a later file, add to the same block.
 * Lookups then choose a sentence at random, either by block name or by the longest matching name
 * found in a message.
 */
package lansavio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/***************************************************************************
	Dictionary
	＊で始まるセンテンスと＠で始まる単語群を保持する。＃の行はコメント。
***************************************************************************/
public class Dictionary
{
	static final String ZENKAKU_ANCHOR = "アンカー";

	Lansavio lansavio;
	Hashtable sentence_blocks = new Hashtable(); // String = 名前, LinedDataBlock = センテンス
	Hashtable word_lists = new Hashtable(); // String = 名前, LinedDataBlock = 単語

	public Dictionary(Lansavio lansavio)
	{
		this.lansavio = lansavio;
	}

	public void resetAll()
	{
		sentence_blocks.clear();
		word_lists.clear();
	}

	/***********************************************************************
	    loadAllDictionariesInDirectory
		dirの中のdic*.txtを名前順に全て読み込む。
	***********************************************************************/
	public void loadAllDictionariesInDirectory(File dir)
	{
		File[] items = dir.listFiles();
		if(items == null) { return; }
		Arrays.sort(items);
		for(int i = 0; i < items.length; i++)
		{
			String name = items[i].getName();
			if(name.startsWith("dic") && name.endsWith(".txt") && items[i].isFile())
			{
				loadDicFile(items[i]);
			}
		}
	}

	public void loadDicFile(File file)
	{
		try
		{
			BufferedReader br = new BufferedReader
				(new InputStreamReader(new FileInputStream(file), "SJIS"));
			LinedDataBlock words = null;
			LinedDataBlock sentences = null;
			StringBuffer sentence = null;
			while(true)
			{
				String line = br.readLine();
				if(line == null) { break; }
				// An empty line gets 0 here, so it never matches a marker. It becomes a blank line
				// inside a sentence, and in a word list it is skipped.
				char c = (line.length() == 0) ? 0 : line.charAt(0);
				if(c == ZenHanTranslator.ZENKAKU_SHARP) { continue; }
				if(c == ZenHanTranslator.ZENKAKU_AST || c == ZenHanTranslator.ZENKAKU_AT)
				{
					// A pending sentence is flushed before any new header. A block named by
					// several sentence headers therefore holds several sentences, one per header,
					// and get() picks among them.
					if(sentence != null) { sentences.add(trimTrailingLines(sentence)); }
					sentence = null;
					words = null;
					// The name is everything after the marker, with no trimming.
					String name = line.substring(1);
					if(c == ZenHanTranslator.ZENKAKU_AST)
					{
						sentences = getBlock(sentence_blocks, name);
						sentence = new StringBuffer();
					}
					else
					{
						words = getBlock(word_lists, name);
					}
				}
				else if(sentence != null)
				{
					sentence.append(line).append('\n');
				}
				else if(words != null && line.length() > 0)
				{
					words.add(line);
				}
			}
			// The sentence still open at end of file is only stored here.
			if(sentence != null) { sentences.add(trimTrailingLines(sentence)); }
			br.close();
		}
		catch(Exception e)
		{
			System.err.println("Dictionary : exception occuered while loading "+file.getName());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the block stored under name, creating and storing an empty one on first use.
	 */
	private static LinedDataBlock getBlock(Hashtable table, String name)
	{
		LinedDataBlock block = (LinedDataBlock)table.get(name);
		if(block == null)
		{
			block = new LinedDataBlock();
			table.put(name, block);
		}
		return block;
	}

	// 末尾の空行(と最後の改行)を落とす
	private static String trimTrailingLines(StringBuffer buf)
	{
		int len = buf.length();
		while(len > 0 && buf.charAt(len-1) == '\n') { len--; }
		return buf.substring(0, len);
	}

	public LinedDataBlock getSentenceBlock(String name)
	{
		return (LinedDataBlock)sentence_blocks.get(name);
	}

	public LinedDataBlock getSentenceBlock(String name, boolean emptyInsteadOfNull)
	{
		LinedDataBlock block = getSentenceBlock(name);
		// The empty block returned here is not stored in the table.
		if(block == null && emptyInsteadOfNull) { return new LinedDataBlock(); }
		return block;
	}

	public LinedDataBlock getWordList(String name, boolean emptyInsteadOfNull)
	{
		LinedDataBlock block = (LinedDataBlock)word_lists.get(name);
		if(block == null && emptyInsteadOfNull) { return new LinedDataBlock(); }
		return block;
	}

	/***********************************************************************
	    getSentenceMatchesTo
		message(Sender「Sentence」)の中に現れる「を含むブロック名のうち
		最も長いもののセンテンスを返す。
	***********************************************************************/
	public String getSentenceMatchesTo(String message)
	{
		String found = null;
		for(Enumeration e = sentence_blocks.keys(); e.hasMoreElements(); )
		{
			String name = (String)e.nextElement();
			// Only names that contain the open-bracket marker are candidates. Because the test is
			// strictly longer, when two names of equal length both match, the first one the
			// Hashtable enumerates wins.
			if(name.indexOf(Lansavio.ZENKAKU_KAGIKAKKO_OPEN) != -1 &&
								message.indexOf(name) != -1 &&
								(found == null || name.length() > found.length()))
			{
				found = name;
			}
		}
		if(found == null) { return null; }
		// The winning block was created by a sentence header, so get() picks one of its sentences.
		return getSentenceBlock(found).get();
	}

	/***********************************************************************
	    autoAnchor
		単語群「アンカー」の単語を \_a[単語]単語\_a に置き換える。
		長い単語が優先され、置き換えた部分はもう一度置き換えない。
	***********************************************************************/
	public String autoAnchor(String src)
	{
		LinedDataBlock words = getWordList(ZENKAKU_ANCHOR, true);
		if(words.size() == 0) { return src; }
		StringBuffer result = new StringBuffer();
		int len = src.length();
		// Scans left to right. At each position the longest anchor word that starts there is
		// wrapped, and the scan jumps past it. Example: with the words "ab" and "abc", "xabcd"
		// becomes "x\_a[abc]abc\_ad".
		for(int i = 0; i < len; )
		{
			String match = null;
			for(int j = 0; j < words.size(); j++)
			{
				String word = (String)words.elementAt(j);
				if(src.startsWith(word, i) && (match == null || word.length() > match.length()))
				{
					match = word;
				}
			}
			if(match == null)
			{
				result.append(src.charAt(i));
				i++;
			}
			else
			{
				result.append("\\_a[").append(match).append(']').append(match).append("\\_a");
				i += match.length();
			}
		}
		return result.toString();
	}
}
