package org.zeroturnaround.jrebel.ide.common.pluto;

/**
 * Parses one entry of the setup guide: a text (where *this* is bold) or, when every line starts
 * with "> ", a code snippet.
 */
public class StepParser {

	public static final String CODE_PREFIX = "> ";

	public enum Type { TEXT, CODE }

	public static final class Result {
		private final Type type;
		private final String text;

		Result(Type type, String text) {
			this.type = type;
			this.text = text;
		}

		public Type getType() {
			return type;
		}

		public String getText() {
			return text;
		}
	}

	public static Result parse(String entry) {
		if (!entry.startsWith(CODE_PREFIX))
			return new Result(Type.TEXT, entry);
		StringBuilder code = new StringBuilder();
		for (String line : entry.split("\n"))
			code.append(code.length() > 0 ? "\n" : "").append(line.substring(CODE_PREFIX.length()));
		return new Result(Type.CODE, code.toString());
	}
}
