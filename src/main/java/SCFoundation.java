import com.apple.cocoa.foundation.NSRunLoop;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

/**
 * The program's start. Its one instance holds the run loop that the main thread runs; other
 * threads hand it work such as showing a window.
 */
public class SCFoundation {

	private static SCFoundation sharedInstance = new SCFoundation();
	NSRunLoop runLoopOfMainThread = new NSRunLoop();

	private SCFoundation() {
	}

	public static SCFoundation sharedFoundation() {
		return sharedInstance;
	}

	public NSRunLoop getRunLoopOfMainThread() {
		return runLoopOfMainThread;
	}

	/**
	 * args[0] is a ghost folder. The first module that can use it answers the SHIORI requests read
	 * from standard input, each ended by an empty line; at the end of the input it is terminated.
	 */
	public static void main(String[] args) throws Exception {
		final File ghost_dir = new File(args[0]);
		// The order gives priority: the first module whose checkIfUsable answers true serves the
		// ghost.
		Class[] modules = new Class[] {lansavio.Lansavio.class, aya.Aya.class, SCEseShiori.class};
		Class usable = null;
		for(int i=0; i<modules.length && usable==null; i++)
			if(((Boolean)modules[i].getMethod("checkIfUsable",new Class[]{File.class}).invoke(null,new Object[]{ghost_dir})).booleanValue())
				usable = modules[i];
		if(usable==null) {
			System.err.println(SCErrorStringServer.getErrorMessage("no_usable_module",new String[]{args[0]}));
			System.exit(1);
		}
		final Class module_class = usable;
		// Requests are served on another thread, so the main thread stays in the run loop to do
		// work handed to it, such as showing the status window.
		new Thread("reader") {
			public void run() {
				try {
					serve(module_class,ghost_dir);
					// Exiting ends the whole program, including the main thread's run loop.
					System.exit(0);
				} catch(Exception e) {
					e.printStackTrace();
					System.exit(1);
				}
			}
		}.start();
		sharedFoundation().getRunLoopOfMainThread().run();
	}

	static void serve(Class module_class, File ghost_dir) throws Exception {
		String name = (String)module_class.getMethod("getModuleName",new Class[0]).invoke(null,new Object[0]);
		SCStatusWindowController stat = new SCStatusWindowCenter().newStatusWindow();
		stat.setTypeToProgressBar();
		stat.pbartype_setText1(name);
		stat.pbartype_setText2(ghost_dir.getPath());
		stat.pbartype_setVal(Double.NaN);
		stat.show();
		// The module needs a public constructor taking the ghost folder, as well as static
		// getModuleName and instance request and terminate.
		Object module = module_class.getConstructor(new Class[]{File.class}).newInstance(new Object[]{ghost_dir});
		stat.setTypeToText();
		stat.texttype_println(SCStringsServer.getStrFromMainDic("module_loaded",new String[]{name,ghost_dir.getPath()}));
		stat.closeWindow();

		Method request = module_class.getMethod("request",new Class[]{String.class});
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		StringBuffer req = new StringBuffer();
		for(String line=in.readLine(); line!=null; line=in.readLine()) {
			// Non-empty lines are gathered into one request, each ended by CRLF.
			if(line.length()>0) {
				req.append(line+"\r\n");
				continue;
			}
			// Empty lines between requests are skipped, so no empty request is sent.
			if(req.length()==0) continue;
			// The request ends with an empty line, e.g. "GET SHIORI/3.0\r\nCharset: x\r\n\r\n".
			System.out.print(request.invoke(module,new Object[]{req.toString()+"\r\n"}));
			// Each response is flushed at once, so the reader gets it before it sends the next
			// request.
			System.out.flush();
			req.setLength(0);
		}
		// Reached only at the end of the input; a request lacking its final empty line is never
		// sent.
		module_class.getMethod("terminate",new Class[0]).invoke(module,new Object[0]);
	}
}
