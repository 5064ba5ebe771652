public final class LazyImageLoader
{
	
	public Frame frames[];
	public static byte[][] entries;
    public byte btr[];
	private int nBuf;
	private static final byte PNG_SIGNATURE[] = {
			(byte)0x89, (byte)0x50, (byte)0x4e, (byte)0x47, (byte)0x0d, (byte)0x0a, (byte)0x1a, (byte)0x0a
		};

	private DataReader idrIn;
	private int flags;

	private int count;
	private int offsets[];
	private int dIdx = -1;
	private int idx = -1;

	private String dName;
	private String dataName;
	private String indexName;
	
	private byte[] dim;

	private byte[][] dchunk, achunk;
	
	private DataReader datIn;
	private int treecnt;
	private int bPos;
	
	public int coder = 1;
	public int clrmod;
	
	public LazyImageLoader(String s0, String s1, String s2)
	{
		dName = s0;
		indexName = s1;
		dataName = s2;
		clrmod = 0;
	}
	
	public final void load()
	{
		try
		{
           
			idrIn = ResourceLoader.open("/" + dName);
			flags = idrIn.readInt();
			count = idrIn.readShort();

			frames = new Frame[count];
			// One bit per frame, rounded up: 9 frames need 2 bytes.
			dim = new byte[(count + 7) >> 3];
			
			// Flag bit 1 selects the dynamic format, whose offsets come from this file rather than
			// the data file.
			if ((flags & 1) != 0)
			{
				offsets = new int[count + 1];
				for (int i = 0; i < offsets.length; i++)
					offsets[i] = idrIn.readInt();
			}
			
			idrIn.close();
			idrIn = null;

		}
		catch (Exception exception) {
		
			exception.printStackTrace();
		}
	}
	
	/**
	 * Sets the frame's bit in dim, counting it only once, however many times it is marked.
	 */
	public final void markPending(int index)
	{
		int w = index >> 3;
		int b = index & 0x07;
		
		if (((dim[w] >> b) & 0x01) == 0)
		{
			dim[w] |= (1 << b);
			treecnt++;
		}
	}
	
	/**
	 * Drops every frame and pending mark; the next isDone call reloads tables.
	 */
	public final void reset()
	{
		for (int i = frames.length - 1; i >= 0; i--)
			frames[i] = null;

		for (int i = dim.length - 1; i >= 0; i--)
			dim[i] = (byte)0x00;
		
		dIdx = -1;
		idx = -1;
		bPos = 0;
		treecnt = 0;
	}

	/**
	 * Returns true once every frame marked by markPending has been processed; each call decodes at
	 * most a slice.
	 */
	public final boolean isDone()
	{
		if (bPos >= treecnt) return true;
		
		if ((flags & 1) == 0)
			return decodeStatic();
		else
			return decodeDynamic();
	}
	
	private boolean decodeStatic()
	{

		boolean done = false;
		
		try
		{

			if (idx == -1)
			{

				DataReader index = ResourceLoader.open("/" + indexName);
				
				short chunkCount = index.readShort();
				dchunk = new byte[chunkCount][];
				achunk = new byte[chunkCount][];
				
				for (int i = 0; i < chunkCount; i++)
				{
				
					short dl = index.readShort();
					dchunk[i] = new byte[dl];
					index.readFully(dchunk[i]);
				
					short al = index.readShort();
					if (al > 0)
					{
						achunk[i] = new byte[al];
						index.readFully(achunk[i]);
					}
				}
			
				index.close();
			
				System.gc();
				Thread.sleep(50);

				idrIn = ResourceLoader.open("/" + dName);
				idrIn.skip(4);
				
				short count = idrIn.readShort();
				entries = new byte[count][11];
				
				for (int i = 0; i < count; i++)
					idrIn.readFully(entries[i]);
				
				idrIn.close();
				idrIn = null;

				System.gc();
				if (datIn != null)
					datIn.close();
				datIn = ResourceLoader.open("/" + dataName);
				
				offsets = new int[datIn.readShort()];
				for (int i = 0; i < offsets.length; i++)
					offsets[i] = datIn.readInt();
				
				// The buffer size is computed once; a later pass reuses nBuf, so a bigger frame
				// added afterwards would overflow btr.
				if (nBuf == 0)
				{
					for (int i = 0; i < count; i++)
					{
						short id = (short)(((entries[i][9] & 0xff) << 8)
								| (entries[i][10] & 0xff));

						int di = (offsets[(i + 1)] - offsets[i]);

						// Buffer must hold the largest assembled PNG: 61 fixed bytes (signature,
						// IHDR, PLTE/tRNS/IDAT headers, IEND) plus palette, pixel data and
						// optional alpha with its 8-byte header.
						int size = 61 + dchunk[id].length + di + (achunk[id] == null ? 0 : achunk[id].length + 8);

						if (size > nBuf)
							nBuf = size;
					}
				}
				
				btr = new byte[nBuf];
			}

			int cnt = 0;
			// Ceiling division spreads the pending frames over coder calls; with treecnt 10 and
			// coder 3, up to 4 frames are decoded per call.
			int limit = (treecnt + coder - 1) / coder;
			
			for (int i = (idx + 1); i < this.count; i++)
			{

				int w = i >> 3;
				int b = i & 0x07;
				
				if (((dim[w] >> b) & 0x01) != 0)
				{

					short width = (short)(((entries[i][0] & 0xff) << 8)
							| (entries[i][1] & 0xff));
					
					// Frames already built or with zero width count as done without reading data.
					if (frames[i] != null || width == 0)
					{
						dim[w] &= ~(1 << b);
						cnt++;
						bPos++;
						
						if (bPos >= treecnt)
						{
							done = true;
							break;
						}
					}
					else
					{
						// Entries are read in ascending order from one stream, so skipped frames
						// are passed over by the gap between their offsets.
						if (i > idx + 1)
							datIn.skip(offsets[i] - offsets[(idx + 1)]);
						
						idx = i;
						
						short height	= (short)(((entries[i][2] & 0xff) << 8)
								| (entries[i][3] & 0xff));
						byte bitDepth	= (byte)entries[i][4];
						int colors		= (((entries[i][5] & 0xff) << 24)
										| ((entries[i][6] & 0xff) << 16)
										| ((entries[i][7] & 0xff) << 8)
										| (entries[i][8] & 0xff));
						short id		= (short)(((entries[i][9] & 0xff) << 8)
										| (entries[i][10] & 0xff));
						
						int dSize		= (offsets[(i + 1)] - offsets[i]);
						int offset		= 0;

						// Each frame is rebuilt as an in-memory PNG so the platform decoder can
						// create the image from btr.
						System.arraycopy(PNG_SIGNATURE, 0, btr, 0, 8);

						// IHDR chunk
						writeInt(btr, 8, 13);
						writeInt(btr, 12, 1229472850);
						writeInt(btr, 16, width);
						writeInt(btr, 20, height);
						btr[24] = bitDepth;
						btr[25] = 0x03;
						btr[26] = 0x00;
						btr[27] = 0x00;
						btr[28] = 0x00;
						// Bytes 29..32 are the IHDR CRC, taken from the entry's four colors bytes
						// rather than computed here.
						writeInt(btr, 29, colors);

						// PLTE chunk
						writeInt(btr, 33, dchunk[id].length - 4);
						writeInt(btr, 37, 1347179589);
						System.arraycopy(dchunk[id], 0, btr, 41, dchunk[id].length);
						offset += 41 + dchunk[id].length;

						// alpha channel (tRNS chunk)
						if (achunk[id] != null)
						{

							writeInt(btr, offset, achunk[id].length - 4);
							offset += 4;
							
							writeInt(btr, offset, 1951551059);
							offset += 4;
							
							System.arraycopy(achunk[id], 0, btr, offset, achunk[id].length);
							offset += achunk[id].length;
						}

						// IDAT chunk
						writeInt(btr, offset, dSize - 4);
						offset += 4;
						writeInt(btr, offset, 1229209940);
						offset += 4;
						
						datIn.read(btr, offset, dSize);
						offset += dSize;
						
						// IEND chunk with its CRC
						writeInt(btr, offset, 0);
						offset += 4;
						writeInt(btr, offset, 1229278788);
						offset += 4;
						writeInt(btr, offset, -1371381630);
						offset += 4;
						
						frames[i] = ResourceLoader.createImage(0, btr, 0, offset);

						dim[w] &= ~(1 << b);
						cnt++;
						bPos++;
						
						if (bPos >= treecnt)
						{
							done = true;
							break;
						}
						if (cnt >= limit) break;
					}
				}
			}
			
			// After the last pending frame, tables and the stream are dropped so the next pass
			// reloads them from scratch.
			if (done == true)
			{
				entries = null;
				
				datIn.close();
				datIn = null;
				
				btr = null;
				dchunk = null;
				achunk = null;
				offsets = null;
				
				idx = -1;
				bPos = 0;
				treecnt = 0;
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		System.gc();
		
		return done;
		
	}
	
	private boolean decodeDynamic()
	{
		
		boolean done = false;
		
		try
		{

			if (idx == -1)
			{

				DataReader index = ResourceLoader.open("/" + indexName);
				
				short count = index.readShort();
				dchunk = new byte[count][];

				for (int i = 0; i < count; i++)
				{

					short l = index.readShort();
					dchunk[i] = new byte[l];
					index.readFully(dchunk[i]);
				}
			
				index.close();
				
			}

			int cnt = 0;
			int limit = (treecnt + coder - 1) / coder;
			
			for (int i = (idx + 1); i < this.count; i++)
			{
				
				int w = i >> 3;
				int b = i & 0x07;
				
				if (((dim[w] >> b) & 0x01) != 0)
				{

					if (frames[i] != null)
					{
						dim[w] &= ~(1 << b);
						cnt++;
						bPos++;
						
						if (bPos >= treecnt)
						{
							done = true;
							break;
						}
					}
					else
					{

						// upper bits select the data file, lower 20 bits the position in it
						int di = offsets[i] >> 20;

						if (di != dIdx)
						{
						
							dIdx = di;

							if (datIn != null)
								datIn.close();
							
							datIn = ResourceLoader.open("/" + dataName + dIdx);
							System.out.println("dat name:/" + dataName + dIdx + " datIN:" + datIn);
							datIn.skip(offsets[i] & 0xFFFFF);
							
						}
						else if (i > idx + 1)
							datIn.skip(offsets[i] - offsets[(idx + 1)]);

						idx = i;
						
						short width	= datIn.readShort();
						
						if (width != 0)
						{

							short height	= datIn.readShort();
							// Palette index entries are 4 bytes per color, so a pixel byte selects
							// bytes pix..pix+3 with pix = byte * 4.
							short palette	= datIn.readShort();
							byte[] pal	= dchunk[palette];
							int[] pixels	= new int[width * height];

							for (int j = 0; j < pixels.length; j++)
							{
								
								int pix = (datIn.readByte() & 0xff) << 2;
								
								pixels[j] |= (pal[pix] & 0xff) << 24;
								pixels[j] |= (pal[(pix + 1)] & 0xff) << 16;
								pixels[j] |= (pal[(pix + 2)] & 0xff) << 8;
								pixels[j] |= (pal[(pix + 3)] & 0xff);
								
								if (clrmod == 1)
								{
									
									int c = pixels[j];
									
									// Luma weights 299/587/114 per thousand; the gray is scaled by
									// 1.5, capped at 255, and kept only in the green channel with
									// the original top byte.
									int gray = (((((c >> 16) & 0xff) * 299) / 1000)
											+ ((((c >> 8) & 0xff) * 587) / 1000)
											+ ((((c >> 0) & 0xff) * 114) / 1000));
									
									int value = (((gray * 15) / 10) > 255 ? 255 : gray * 15 / 10);
									pixels[j] = (pixels[j] & 0xFF000000) | (value << 8);
									
								}
								
							}
							
							frames[i] = ResourceLoader.createRgbImage(pixels, width, height);
						}

						// A zero-width frame has no pixels and counts as processed too.
						dim[w] &= ~(1 << b);
						cnt++;
						bPos++;
						
						if (bPos >= treecnt)
						{
							done = true;
							break;
						}
						if (cnt >= limit) break;
						
					}
				}
			}
			
			if (done == true)
			{
				if (datIn != null)
				{
					datIn.close();
					datIn = null;
				}
				
				dIdx = -1;
				dchunk = null;
				achunk = null;
				
				idx = -1;
				bPos = 0;
				treecnt = 0;
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		System.gc();
		return done;
	}
	
	/**
	 * Writes val big-endian into 4 bytes starting at pos.
	 */
	private void writeInt(byte[] buf, int pos, int val)
	{
		buf[pos++] = (byte)(val >> 24);
		buf[pos++] = (byte)(val >> 16);
		buf[pos++] = (byte)(val >> 8);
		buf[pos]   = (byte)val;
	}
	
}
