package aya;

import aya.eval.GlobalNamespace;
import aya.eval.Value;
import aya.node.Function;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Vector;

/**
 * The module: loads the dictionaries named in aya.txt and answers each request with the
 * dictionary function "request".
 */
public class Aya {

	/** The ghost folder */
	File ghostDir;

	Dictionary dictionary;

	GlobalNamespace globalNamespace;

	/** The last request: its first line split, and its "Key: Value" lines in order */
	String method = "";
	String protocol = "";
	Vector keys = new Vector();
	Vector values = new Vector();

	static final String RESPONSE_ERROR = "SHIORI/3.0 500 Internal Server Error\r\n\r\n";

	/**
	 * Loads each "dic, file" of aya.txt, then restores the variables that terminate saved.
	 */
	public Aya(File ghostDir) {
		this.ghostDir = ghostDir;
		dictionary = new Dictionary(this);
		globalNamespace = new GlobalNamespace();

		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(new File(ghostDir, "aya.txt")), "SJIS"));
			String line;
			while ((line = br.readLine()) != null) {
				// "//" starts a comment anywhere on the line.
				int comment = line.indexOf("//");
				if (comment != -1) {
					line = line.substring(0, comment);
				}
				int comma = line.indexOf(',');
				// Only "dic, file" lines load, with paths relative to the ghost folder and in file
				// order, so a later function replaces an earlier one of the same name.
				if (comma != -1 && line.substring(0, comma).trim().equals("dic")) {
					loadDictionary(new File(ghostDir, line.substring(comma + 1).trim()));
				}
			}
			br.close();
		}catch (Exception e) {
			System.err.println("Couldn't read aya.txt: " + e);
		}

		// Loaded after the dictionaries; evaluating its "@@@SAVEDATA@@@" function restores the
		// saved variables.
		File saved = new File(ghostDir, "aya_variable.cfg");
		if (saved.exists()) {
			loadDictionary(saved);
			Function f = dictionary.getFunction("@@@SAVEDATA@@@");
			try {
				if (f != null) {
					f.eval(null);
				}
			}catch (Exception e) {
				System.err.println("Couldn't restore the variables of " + saved);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Puts each function of the file into the dictionary. A syntax error, or the end of the file
	 * inside a function, is printed and ends this file only.
	 */
	void loadDictionary(File file) {
		LexicalAnalyzer lex = null;
		Token first = null;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "SJIS"));
			String src = new Preprocessor(br).doIt();
			br.close();
			lex = new LexicalAnalyzer(src);
			Parser parser = new Parser(this, lex);
			while (true) {
				try {
					// Peeks: a token here means another function follows, and rollback hands it
					// back to the parser.
					first = lex.nextToken();
				}catch (NoMoreTokensException e) {
					return; // the end of the file between two functions
				}
				lex.rollback();
				Function f = parser.parseFunction();
				// A null function means the next token cannot begin a function.
				if (f == null) {
					throw new IllegalTokenException(lex.nextToken());
				}
				dictionary.addFunction(f);
			}
		}catch (NoMoreTokensException e) {
			// every line of src ends with a line break, so the last line is one less than the count
			System.err.println("Couldn't load dictionary " + file + ": Unexpected end of file at line "
				+ (lex.lineNumber - 1) + " in the function " + first.getToken() + " of " + first.getPosition());
		}catch (Exception e) {
			System.err.println("Couldn't load dictionary " + file + ": " + e.getMessage());
		}
	}

	public static boolean checkIfUsable(File ghostDir) {
		return new File(ghostDir, "aya.txt").exists();
	}

	public static String getModuleName() {
		return "文";
	}

	public String request(String req) {
		// Cleared first, so a failed parse never leaves data of the previous request.
		method = "";
		protocol = "";
		keys.clear();
		values.clear();
		try {
			BufferedReader br = new BufferedReader(new StringReader(req));
			String line = br.readLine();
			if (line != null) {
				// The last space divides the line, so the method may hold spaces: "GET Version
				// SHIORI/2.6" gives method "GET Version" and protocol "SHIORI/2.6".
				int space = line.lastIndexOf(' ');
				method = (space == -1) ? line : line.substring(0, space);
				protocol = (space == -1) ? "" : line.substring(space + 1);
			}
			while ((line = br.readLine()) != null) {
				// Only lines with ": " are kept; the value is everything after it.
				int colon = line.indexOf(": ");
				if (colon != -1) {
					keys.add(line.substring(0, colon));
					values.add(line.substring(colon + 2));
				}
			}

			Function f = dictionary.getFunction("request");
			if (f == null) {
				System.err.println("No function \"request\" in the dictionaries.");
				return RESPONSE_ERROR;
			}
			Value result = f.eval(null);
			// A function that gives no value makes an empty response, not an error.
			return (result == null) ? "" : result.getString();
		}catch (Exception e) {
			e.printStackTrace();
			return RESPONSE_ERROR;
		}
	}

	/**
	 * Saves the global variables for the next start.
	 */
	public void terminate() {
		// The constructor reads this same file back at the next start.
		getGlobalNamespace().saveToFile(new File(ghostDir, "aya_variable.cfg"));
	}

	public Dictionary getDictionary() {
		return dictionary;
	}

	public GlobalNamespace getGlobalNamespace() {
		return globalNamespace;
	}

	public String getMethodOfLastRequest() {
		return method;
	}

	public String getProtocolOfLastRequest() {
		return protocol;
	}

	/**
	 * Null when there is no such line.
	 */
	public String getKeyOfLastRequest(int n) {
		return (n < 0 || n >= keys.size()) ? null : (String)keys.elementAt(n);
	}

	public String getValueOfLastRequest(int n) {
		return (n < 0 || n >= values.size()) ? null : (String)values.elementAt(n);
	}

	public String getValueOfLastRequest(String key) {
		int n = keys.indexOf(key);
		// With a repeated key the first line wins; keys match case-sensitively.
		return (n == -1) ? null : (String)values.elementAt(n);
	}
}
