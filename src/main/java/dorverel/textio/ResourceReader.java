/*
 * Decodes packed binary resources: readIntData picks the n-th record of an integer-data file and
 * expands its run-length encoded values, and loadImages pulls a range of images out of a bundle
 * whose header lists each image's byte size. All 16-bit numbers are read low byte first. loadRow
 * and loadMatrix keep their decoded result in the row and matrix fields, and readIntData leaves
 * the chosen record's type, cw, ch and fn in fields that loadMatrix reads right after. Every call
 * overwrites these shared fields.
 */
package dorverel.textio;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * 读取打包的资源数据与图片
 */
public final class ResourceReader
{
	/**
	 * Stream of the last loadImages call, kept so its finally block can close it.
	 */
	private InputStream is;

	/**
	 * Buffer for one image's encoded bytes, replaced for each image loaded.
	 */
	private byte[] resByte;
	/**
	 * Byte size of each image in the last bundle read, in bundle order.
	 */
	public int[] imageSizes;
	int[] row;
	int[][] matrix;

	/**
	 * Header of the last record read by readIntData; cw, ch and fn are reset to 1 before each
	 * record, so dimensions a record type does not carry count as 1.
	 */
	byte type;
	int cw, ch, fn;

	
	/**
	 * Decodes record frameIndex (counted from 1) of path into row; row becomes null if reading
	 * fails.
	 */
	public final void loadRow(int frameIndex, String path)
	{
		row = readIntData(path, frameIndex);
	}

	/**
	 * Lays the record's values out column by column: every ch consecutive values form one column.
	 * Example: cw=2, ch=3 gives a 2x3 matrix, and data[4] lands at column 4/3=1, row 4%3=1.
	 */
	public final void loadMatrix(int frameIndex, String path)
	{
		int[] data = readIntData(path, frameIndex);

		// A type 3 record's fn frames follow each other, so they take fn * cw columns.
		matrix = new int[fn * cw][ch];

		for (int i = 0; i < data.length; i++)
		{
			int cIndex = i / ch;
			int rIndex = i % ch;

			matrix[cIndex][rIndex] = data[i];
		}
	}

	/**
	 * Returns the array stored in row; a later call replaces the field with a new array and leaves
	 * this one unchanged.
	 */
	public final int[] readRow(int frameIndex, String path)
	{
		loadRow(frameIndex, path);
		return row;
	}

	public final int[][] readMatrix(int frameIndex, String path)
	{
		loadMatrix(frameIndex, path);
		return matrix;
	}

	/**
	 * Skips to record frameIndex (counted from 1), reads its header, then expands exactly fn*cw*ch
	 * values. Returns null after printing the stack trace if the stream ends early or fails; the
	 * stream is closed in every case.
	 */
	public final int[] readIntData(String path, int frameIndex)
	{
		InputStream is = getClass().getResourceAsStream(path);

		DataInputStream dis = new DataInputStream(is);

		int[] frameData = null;
		byte low;
		byte high;

		int leng = 0;
		int flag = 0;
		int value = 0;
		int count = 0;

		type = 0;

		try
		{
			do
			{
				cw = 1;
				ch = 1;
				fn = 1;

				type = dis.readByte();

				// Any other type reads no header fields, so leng keeps its earlier value and cw,
				// ch and fn stay 1.
				switch (type)
				{
				case 1:
					low = dis.readByte();
					high = dis.readByte();
					// Little-endian signed 16-bit value: the high byte keeps its sign and the low
					// byte is masked to 0..255. Example: low 0x34 with high 0x12 gives 0x1234 =
					// 4660; high 0xFF with low 0x00 gives -256.
					cw = high << 8 | low & 0xff;// -|--> change low and high order

					low = dis.readByte();
					high = dis.readByte();
					leng = high << 8 | low & 0xff;// -|--> change low and high order
					break;
				case 2:
					low = dis.readByte();
					high = dis.readByte();
					cw = high << 8 | low & 0xff; // ---^

					low = dis.readByte();
					high = dis.readByte();
					ch = high << 8 | low & 0xff; // ---^

					low = dis.readByte();
					high = dis.readByte();
					leng = high << 8 | low & 0xff;// -|--> change low and high order
					break;
				case 3:
					low = dis.readByte();
					high = dis.readByte();
					cw = high << 8 | low & 0xff;// -|--> change low and high order


					low = dis.readByte();
					high = dis.readByte();
					ch = high << 8 | low & 0xff;// -|--> change low and high order

					low = dis.readByte();
					high = dis.readByte();
					fn = high << 8 | low & 0xff;// -|--> change low and high order

					low = dis.readByte();
					high = dis.readByte();
					leng = high << 8 | low & 0xff;// -|--> change low and high order
					break;
				}

				// Records before the wanted one have their leng payload bytes skipped; the wanted
				// one's header stays read so its payload comes next. Example: frameIndex 3 reads
				// and skips records 1 and 2, then stops after record 3's header.
				if (frameIndex != 1)
					dis.skipBytes(leng);
			}
			while (frameIndex-- != 1);

			// Type 1 yields cw values and type 2 yields cw*ch, since the dimensions they lack stay
			// 1.
			frameData = new int[fn * cw * ch];

			for (count = 0; count < frameData.length; count++)
			{
				// A byte other than -128 is itself the value, so plain entries range from -127 to
				// 127.
				flag = dis.readByte();

				if (flag == -128)
				{
					flag = dis.readByte();

					switch (flag)
					{
						// Escape 2: a signed count byte followed by that many 16-bit little-endian
						// values.
						case 2:
								leng = dis.readByte();
								for (int i = 1; i <= leng; i++)
								{
									low = dis.readByte();
									high = dis.readByte();
									frameData[count] = high << 8 | low & 0xff;
									count++;
								}
	
								// The inner loop leaves count one past the run; this undoes that,
								// since the outer for loop adds one again.
								count--;
	
								break;
						// Escape 3: a count byte and a signed value byte repeated count times.
						// Example: bytes -128, 3, 4, 7 write 7 into four entries. Any other escape
						// code writes nothing and leaves its entry 0.
						case 3:
								leng = dis.readByte();
								value = dis.readByte();
	
								for (int i = 1; i <= leng; i++)
								{
									frameData[count] = value;
									count++;
								}
	
								count--;
	
								break;
					}
				}
				else
				{
					frameData[count] = flag;
				}
			}
		}
		catch (EOFException e)
		{
			e.printStackTrace();
			
			return null;
		}
		catch (IOException ie)
		{
			ie.printStackTrace();

			return null;
		}
		finally
		{
			try
			{
				dis.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return frameData;
	}
	
	/**
	 * Reads a bundle laid out as an unsigned count byte, one 16-bit size per image, then each
	 * image's bytes followed by one extra byte. Images start..start+num-1 go into
	 * images[0..num-1]. Any exception is printed and stops loading, leaving the remaining slots as
	 * they were.
	 */
	public final void loadImages(Image[] images,String path,int start,int num){
		
		int count = 0;
		int length = 0;
		try          

		{         

			is = getClass().getResourceAsStream(""+path);
	    	DataInputStream dis = new DataInputStream(is);
			int i= dis.readUnsignedByte();

			imageSizes = new int[i];     
			
			for(i=0;i<imageSizes.length;i++)
			{
				byte low = dis.readByte();
				byte high = dis.readByte();
				imageSizes[i] = high << 8 | low & 0xff;
			}
			// Each skipped image takes its size plus its trailing byte.
			for(i=0;i<start;i++)
			  dis.skipBytes(imageSizes[i]+1);
			  
	      for(int j=0;j<num;j++)
			{   
			    resByte =null;
					 resByte=new byte[imageSizes[start+j]];

				   dis.readFully(resByte);
				   // Image.createImage decodes the encoded bytes into an immutable image.
				   images[j]=Image.createImage(resByte,0,resByte.length);	
				   
				   // Consumes the byte that follows each image, keeping the stream aligned with
				   // the size table.
				   dis.readByte();
		    }
 		    
		    
		   }catch(Exception ie){ie.printStackTrace();}  
		   finally{try{is.close();}catch(Exception e){}}
		    		
		    	
		  }

	

/**
 * Loads the single image at index; returns null if loading failed, because the slot stays unset.
 */
public final Image loadImage(String path,int index){

		Image[] imageAry = new Image[1];
		
	
		loadImages(imageAry, path, index, 1);
		
		return imageAry[0];
		
	}
}
