package org.zeroturnaround.jrebel.ide.common.pluto;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class PlutoUtils {

	/**
	 * @param name resource next to this class, such as "manual_cli.txt"
	 * @return its text, read as UTF-8
	 */
	public static String readResource(String name) {
		try {
			return IOUtils.toString(PlutoUtils.class.getResource(name), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
