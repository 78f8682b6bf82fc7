package aya;

import aya.eval.SystemCall;
import aya.node.Function;

import java.util.Hashtable;

/**
 * The functions of the loaded dictionaries, by name. A name that no dictionary defines is looked
 * up among the system calls.
 */
public class Dictionary {

	/** Functions by name */
	Hashtable functions;

	/** The one dispatching system call */
	SystemCall syscall;

	public Dictionary(Aya aya) {
		functions = new Hashtable();
		syscall = new SystemCall(aya);
	}

	/**
	 * A later function replaces an earlier one of the same name.
	 */
	public void addFunction(Function f) {
		// Because a later function replaces an earlier one, load order decides.
		functions.put(f.getName(), f);
	}

	public Function getFunction(String name) {
		Function f = (Function)functions.get(name);
		// A dictionary function hides a system call of the same name.
		if (f != null) {
			return f;
		}
		return syscall.get(name);
	}
}
