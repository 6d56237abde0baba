/*
 * Turns debugger_attached statistics items into persistent preference entries. Each attach marks
 * the debugger as used ever and today, stores the current time in milliseconds, and stores a
 * client name taken from the item's value.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.preferences.Preferences;

public class DebuggerStatsListener implements StatisticsCollector.ItemAddedListener {

	private static final String IDETYPE_UNKNOWN = "0x0";
	private static final String IDETYPE_NETBEANS = "0x1";
	private static final String IDETYPE_ECLIPSE = "0x2";
	private static final String IDETYPE_JDEVELOPER = "0x3";
	private static final String IDETYPE_IDEA = "0x4";
	private static final String IDETYPE_TEST = "0xF";

	private static final String DEBUGGER_USED_EVER = "debugger.used-ever";
	private static final String DEBUGGER_LAST_CONNECTED_TIME = "debugger.last-connected-time";
	private static final String DEBUGGER_LAST_CLIENT = "debugger.last-client";
	private static final String DEBUGGER_USED_TODAY = "debugger.used-today";

	public static final String DEBUGGER_ATTACHED_KEY = "debugger_attached";
	public static final String DEBUGGER_STATS_KEY = "debugger";

	private final Preferences preferences;

	public DebuggerStatsListener(Preferences preferences) {
		this.preferences = preferences;
	}

	@Override
	public void itemAdded(String key, String value) {
		// Items with any other key are ignored.
		if (key.equals(DEBUGGER_ATTACHED_KEY)) {
			handleAttach(value);
		}
	}

	private void handleAttach(String ideType) {
		// A value without the 0x prefix is stored lowercased as the client name.
		String client = ideType.toLowerCase();
		// IDE type codes are mapped to client names
		if (ideType.startsWith("0x")) {
			// Codes are matched by prefix, in order: for example "0x4" gives intellij, and "0x9"
			// gives unknown.
			client = parseCode(ideType);
		}

		preferences.put(DEBUGGER_USED_EVER, "true");
		preferences.put(DEBUGGER_USED_TODAY, "true");
		preferences.put(DEBUGGER_LAST_CONNECTED_TIME, Long.toString(System.currentTimeMillis()));
		preferences.put(DEBUGGER_LAST_CLIENT, client);
	}

	private String parseCode(String code) {
		if (code.startsWith(IDETYPE_NETBEANS))
			return "netbeans";
		if (code.startsWith(IDETYPE_ECLIPSE))
			return "eclipse";
		if (code.startsWith(IDETYPE_JDEVELOPER))
			return "jdeveloper";
		if (code.startsWith(IDETYPE_IDEA))
			return "intellij";
		if (code.startsWith(IDETYPE_TEST))
			return "test";

		return "unknown";
	}

	@Override
	public String getType() {
		// Returns "debugger", the type under which this listener reports.
		return DEBUGGER_STATS_KEY;
	}

}
