/*
 * Holds the log tag and builds log lines that name the calling file, method and line, while the
 * five level methods discard their text.
 */
package com.solvino.mp3p;

public class DLog {
	static final String TAG = "MEPL";

	public static String buildLogMsg(String message) {
		// Index 0 is the getStackTrace frame itself, so index 4 is three frames above
		// buildLogMsg's direct caller. The result is, for example, "[Player::play::42]msg", with
		// ".java" stripped from the file name.
		StackTraceElement ste = Thread.currentThread().getStackTrace()[4];
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(ste.getFileName().replace(".java", ""));
		sb.append("::");
		sb.append(ste.getMethodName());
		sb.append("::");
		sb.append(ste.getLineNumber());
		sb.append("]");
		sb.append(message);
		return sb.toString();
	}

	// logging is disabled: all log methods are no-ops

	public static final void v(final String text) {
	}

	public static final void d(final String text) {
	}

	public static final void i(final String text) {
	}

	public static final void w(final String text) {
	}

	public static final void e(final String text) {
	}

}
