/*
 * Loads key=value pairs from a class-path resource into this Hashtable and offers typed getters
 * over the stored String values. A constructor or loadResource reads the stream line by line until
 * a "#end" line or the end of the stream. getInt and getIntArray parse the stored text again on
 * every call.
 */
package dorverel.textio;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class PropertyTable extends Hashtable {
	
	/**
	 * Only its class is used, so resource paths resolve as Class.getResourceAsStream does for
	 * PropertyTable: relative to this package unless they start with '/'.
	 */
	static PropertyTable anchor = new PropertyTable();
	 
	public PropertyTable() {}
	
	public PropertyTable(String resourcePath) {
		loadResource(resourcePath);
	}
	
	/**
	 * Adds the resource's pairs to this table, keeping entries from earlier loads unless a key
	 * repeats.
	 */
	public final void loadResource(String resourcePath) {
		
		InputStream is = anchor.getClass().getResourceAsStream(resourcePath);
		
		readStream(is);
		try { is.close(); } catch (IOException e) {}
	}
	
	//逐行读取"键=值"的资源, 遇到"#end"结束
	private void readStream(InputStream is) {
		// Line buffer, so each line must fit in 1024 characters.
		char[] array = new char[1024];
		int index = 0;
		
		DataInputStream dis = new DataInputStream(is);
		
		char current = (char)0;
		
		try {
			// readChar takes two bytes per character, high byte first, so the resource must be
			// stored as UTF-16 big-endian text. The loop ends at a "#end" line or when the stream
			// runs out and the EOFException is swallowed; text after the last newline is never
			// stored.
			while ((current = dis.readChar()) != -1) {
				if (current == '\n') {
					String line = String.valueOf(array, 0, index);
					if (line.equals("#end")) { break; }
					
					int separator = line.indexOf('=');
					if (separator != -1) {
						// The key is everything before the first '='; the value drops the line's
						// last character. Lines without '=' are ignored, and a repeated key
						// overwrites the earlier one.
						put(line.substring(0, separator), line.substring(separator + 1, line.length() - 1));
					} 
					index = 0;
					array = new char[1024];
					continue;
				}
				array[index++] = current;
			}
		} catch (IOException e) {}
	}
	
	
	public final String getString(Object key) {
		return (String)get(key);
	}
	
	
	/**
	 * Throws NumberFormatException if the key is missing or the value is not a decimal int.
	 */
	public final int getInt(Object key) {
		return Integer.parseInt((String)get(key));
	}
	
	
	/**
	 * Splits the value on delimiter and parses each piece as a decimal int.
	 */
	public final int[] getIntArray(Object key, char delimiter) {
		Vector vec = splitString((String)get(key), delimiter);
		int[] array = new int[vec.size()];
		for (int i=0; i<array.length; i++) {
			array[i] = Integer.parseInt((String)vec.elementAt(i));
		}
		return array;
	}
	
	
	/**
	 * Example: "1,,2," with ',' gives "1", "", "2"; that empty piece makes getIntArray throw.
	 */
	private Vector splitString(String string, char delimiter) {
		Vector result = new Vector(0, 1);
		
		int start = 0;
		
		for (int i = 0; i < string.length(); i ++) {
			if (string.charAt(i) == delimiter) {
				result.addElement(string.substring(start, i));
				// Start moves past the delimiter, so a trailing delimiter adds nothing.
				start = i + 1;
			}
		}
		
		
		
		if(start < string.length()) {
			result.addElement(string.substring(start));
		}
		
		return result;
	}
	
}
