import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SCStringsServerTest {

	@Test
	void stringsFromTheTablesWithParameters() {
		assertEquals("%[color,yellow]文%[color,default] loaded /tmp/ghost",
			SCStringsServer.getStrFromMainDic("module_loaded",new String[] {"文","/tmp/ghost"}));
		assertEquals("No SHIORI module can use the folder /tmp/ghost",
			SCErrorStringServer.getErrorMessage("no_usable_module",new String[] {"/tmp/ghost"}));
		// a missing label gives the label itself
		assertEquals("no_such_label",SCStringsServer.getStrFromMainDic("no_such_label",new String[] {"x"}));
		assertEquals("no_such_error",SCErrorStringServer.getErrorMessage("no_such_error",new String[] {"x"}));
	}
}
