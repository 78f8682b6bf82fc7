/*
 * Checks that SCStringsServer and SCErrorStringServer fill #1 and #2 style parameters from their
 * label tables, and what they return for unknown labels.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class SCStringsServerTest {

	@Test
	void stringsFromTheTablesWithParameters() {
		// The first parameter lands in the coloured slot and the second after "loaded".
		assertEquals("%[color,yellow]文%[color,default] loaded /tmp/ghost",
			SCStringsServer.getStrFromMainDic("module_loaded",new String[] {"文","/tmp/ghost"}));
		assertEquals("No SHIORI module can use the folder /tmp/ghost",
			SCErrorStringServer.getErrorMessage("no_usable_module",new String[] {"/tmp/ghost"}));
		// a parameter holding a marker is inserted as given, once
		assertTimeoutPreemptively(Duration.ofSeconds(5),() -> {
			// The timeout makes a substitution that keeps rescanning its own inserted text fail
			// instead of hang.
			assertEquals("%[color,yellow]#2%[color,default] loaded ese#1#2",
				SCStringsServer.getStrFromMainDic("module_loaded",new String[] {"#2","ese#1#2"}));
			assertEquals("No SHIORI module can use the folder empty#1",
				SCErrorStringServer.getErrorMessage("no_usable_module",new String[] {"empty#1"}));
		});
		// a missing label gives the label itself
		assertEquals("no_such_label",SCStringsServer.getStrFromMainDic("no_such_label",new String[] {"x"}));
		assertEquals("no_such_error",SCErrorStringServer.getErrorMessage("no_such_error",new String[] {"x"}));
	}
}
