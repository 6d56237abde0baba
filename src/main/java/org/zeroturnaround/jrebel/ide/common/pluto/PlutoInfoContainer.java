package org.zeroturnaround.jrebel.ide.common.pluto;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The setup guide as a tree: Java version, target environment, OS, then the steps, each with its
 * items. Every line of the text is one record; two leading spaces per level of depth. Blank lines
 * and lines starting with '#' are skipped. Consecutive code lines ("> ...") of one parent form
 * a single record.
 */
public class PlutoInfoContainer {

	public static final class Record {
		private String name;
		private final List<Record> records = new ArrayList<Record>();

		Record(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public Iterable<Record> getRecords() {
			return records;
		}

		public StepParser.Result getParsed() {
			return StepParser.parse(name);
		}

		public Iterable<StepParser.Result> getItems() {
			List<StepParser.Result> items = new ArrayList<StepParser.Result>();
			for (Record r : records)
				items.add(r.getParsed());
			return items;
		}
	}

	private final Record root = new Record(null);

	public PlutoInfoContainer(String text) {
		List<Record> path = new ArrayList<Record>();
		path.add(root);
		for (String line : text.split("\r?\n")) {
			String entry = line.trim();
			if (entry.isEmpty() || entry.startsWith("#"))
				continue;
			int depth = (line.indexOf(entry.charAt(0)) / 2) + 1;
			List<Record> siblings = path.get(depth - 1).records;
			Record last = siblings.isEmpty() ? null : siblings.get(siblings.size() - 1);
			if (last != null && entry.startsWith(StepParser.CODE_PREFIX) && last.name.startsWith(StepParser.CODE_PREFIX)) {
				last.name += "\n" + line.substring(line.indexOf(StepParser.CODE_PREFIX));
				continue;
			}
			Record r = new Record(entry);
			siblings.add(r);
			path.subList(depth, path.size()).clear();
			path.add(r);
		}
	}

	public Record getRoot() {
		return root;
	}

	/**
	 * @return the names of the records depth levels below from, each once, in order of appearance
	 */
	public Iterable<String> extractUniqueNames(Record from, int depth) {
		Set<String> names = new LinkedHashSet<String>();
		for (Record r : from.records) {
			if (depth == 1)
				names.add(r.name);
			else
				for (String n : extractUniqueNames(r, depth - 1))
					names.add(n);
		}
		return names;
	}

	/**
	 * @return the record reached from the root by these names, or null when one is not there
	 */
	public Record findForPath(String... names) {
		Record current = root;
		for (String name : names) {
			Record next = null;
			for (Record r : current.records)
				if (r.name.equals(name))
					next = r;
			if (next == null)
				return null;
			current = next;
		}
		return current;
	}
}
