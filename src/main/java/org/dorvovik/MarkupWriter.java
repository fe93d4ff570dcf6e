/*
 * Declares a markup-building contract whose open and attribute methods return a MarkupWriter so
 * calls can chain, with output going to a stream or a supplied Writer.
 */
package org.dorvovik;

import java.io.OutputStream;
import java.io.Writer;

public interface MarkupWriter {

	MarkupWriter open(String nodeType);

	MarkupWriter attribute(String name, String value);

	MarkupWriter attribute(String name, String nodeType, String value);

	void flush();

	void writeTo(OutputStream outputStream, String encoding);

	void setWriter(Writer pw);

	void setIndenting(String indented, Boolean doubleLineBreak);

	MarkupWriter attribute2(String name, String string);

	void write(String t);

}
