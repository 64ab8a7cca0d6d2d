/*
 * Plays a timed sequence of splash slides read from /logo.txt, each with an image, a display time
 * in milliseconds and a background colour. The constructor loads the first slide and starts its
 * timer. The caller calls paint each frame and advance each tick until advance returns true.
 */
package app.game.customs;

import dorverel.textio.PropertyTable;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen
{
	private String[][] slides;
	private long startTime = 0;
	private Image currentImage;
	private int duration = 0;
	private int index;
	private int width;
	private int height;
	private int bgColor;

	public SplashScreen(int width, int height)
	{
		this.width = width;
		this.height = height;
		PropertyTable props = new PropertyTable("/logo.txt");
		// Slide i is stored under the key i as three tab-separated fields: image path, duration
		// and colour. At least one slide is needed, since slide 0 is read below.
		int slideCount = props.getInt("num");
		slides = new String[slideCount][3];
		for (int i = 0; i < slideCount; i++)
		{
			Vector strs = split(props.getString(String.valueOf(i)), '\t');
			slides[i][0] = (String)strs.elementAt(0);
			slides[i][1] = (String)strs.elementAt(1);
			slides[i][2] = (String)strs.elementAt(2);
		}
		startTime = System.currentTimeMillis();
		index = 0;
		currentImage = loadImage(slides[index][0]);
		duration = Integer.parseInt(slides[index][1]);
		bgColor = parseColor(slides[index][2]);
	}

	public final void paint(Graphics g)
	{
		g.setColor(bgColor);
		g.fillRect(0, 0, width, height);
		g.drawImage(currentImage, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
	}

	public final boolean advance()
	{
		long currTime = System.currentTimeMillis();
		// With startTime 1000 and duration 2000, the switch happens once the time passes 3000.
		// After the last slide, index stays past the end and each later call returns true.
		if (currTime > startTime + duration)
		{
			index++;
			if (index > slides.length - 1)
			{
				return true;
			}
			currentImage = loadImage(slides[index][0]);
			duration = Integer.parseInt(slides[index][1]);
			startTime = System.currentTimeMillis();
			try
			{
				// A colour that fails to parse is printed, and the previous background colour is
				// kept.
				bgColor = parseColor(slides[index][2]);
			}
			catch (Exception ex)
			{
				System.out.println(ex.getMessage());
			}
		}
		return false;
	}

	private Image loadImage(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Returned after a failed load is printed.
		return null;
	}

	/**
	 * Splitting "a\tb\tc" gives [a, b, c]. Adjacent tabs give an empty string, but a trailing tab
	 * adds no empty last element.
	 */
	private Vector split(String str, char del)
	{
		int i = 0;
		int start = 0;
		Vector strings = new Vector(0, 1);
		for (; i < str.length(); i++)
		{
			char currentChar = str.charAt(i);
			if (currentChar == del)
			{
				strings.addElement(str.substring(start, i));
				start = i + 1;
			}
		}
		if (start < str.length())
		{
			strings.addElement(str.substring(start));
		}
		return strings;
	}

	// parses a lowercase hex color written with a two-character prefix
	private int parseColor(String str)
	{
		// Skips the two-character prefix and reads digits from the right, adding digit ×
		// 16^position: "0xff0000" gives 15×1048576 + 15×65536 = 0xFF0000.
		int[] powers = new int[] { 1, 16, 256, 4096, 65536, 1048576 };
		char[] hexChars = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c',
				'd', 'e', 'f' };
		String suffix = str.substring(2, str.length());
		int result = 0;
		int i = 0;
		for (int pos = suffix.length() - 1; pos >= 0; pos--)
		{
			char currentChar = suffix.charAt(pos);
			for (int j = 0; j < hexChars.length; j++)
			{
				if (hexChars[j] == currentChar)
				{
					result += j * powers[i];
					i++;
				}
			}
		}
		return result;
	}

}
