/**
 * Loads a set of frame images on demand, a batch per call. load reads the index header: flags, the
 * frame count, and, when flag bit 0 is set, count+1 offsets. markPending sets bits in a
 * one-bit-per-frame set, and each isDone call decodes a share of the pending frames until all are
 * done. With bit 0 clear, frames are rebuilt as PNG data from index entries, palettes and one data
 * file; with it set, raw indexed pixels are read from numbered data files into RGB images.
 */
public final class LazyImageLoader
{
	
	public Frame frames[];
	public static byte[][] entries;
    public byte pngBuffer[];
	private int pngBufferSize;
	private static final byte PNG_SIGNATURE[] = {
			(byte)0x89, (byte)0x50, (byte)0x4e, (byte)0x47, (byte)0x0d, (byte)0x0a, (byte)0x1a, (byte)0x0a
		};

	private DataReader indexIn;
	private int flags;

	private int count;
	private int offsets[];
	private int dataFileIndex = -1;
	private int lastFrame = -1;

	private String indexName;
	private String dataName;
	private String paletteName;
	
	private byte[] pending;

	private byte[][] palettes, alphas;
	
	private DataReader datIn;
	private int pendingCount;
	private int doneCount;
	
	/**
	 * Number of isDone calls the pending frames are spread over; 1 decodes them all in one call.
	 */
	public int callsPerBatch = 1;
	public int colorMode;
	
	public LazyImageLoader(String indexName, String paletteName, String dataName)
	{
		this.indexName = indexName;
		this.paletteName = paletteName;
		this.dataName = dataName;
		colorMode = 0;
	}
	
	public final void load()
	{
		try
		{
           
			indexIn = ResourceLoader.open("/" + indexName);
			flags = indexIn.readInt();
			count = indexIn.readShort();

			frames = new Frame[count];
			// One bit per frame, rounded up: 10 frames need 2 bytes.
			pending = new byte[(count + 7) >> 3];
			
			if ((flags & 1) != 0)
			{
				// count+1 entries, so each frame's size is offsets[i+1] - offsets[i].
				offsets = new int[count + 1];
				for (int i = 0; i < offsets.length; i++)
					offsets[i] = indexIn.readInt();
			}
			
			indexIn.close();
			indexIn = null;

		}
		catch (Exception exception) {
		
			exception.printStackTrace();
		}
	}
	
	/**
	 * Sets the frame's bit in pending, counting it only once, however many times it is marked.
	 */
	public final void markPending(int index)
	{
		// Frame 11, for example, lands in byte 1, bit 3.
		int byteIndex = index >> 3;
		int bit = index & 0x07;
		
		if (((pending[byteIndex] >> bit) & 0x01) == 0)
		{
			pending[byteIndex] |= (1 << bit);
			pendingCount++;
		}
	}
	
	public final void reset()
	{
		// Clears only frames, the bit set and counters; setting lastFrame to -1 makes the next
		// decode redo its setup.
		for (int i = frames.length - 1; i >= 0; i--)
			frames[i] = null;

		for (int i = pending.length - 1; i >= 0; i--)
			pending[i] = (byte)0x00;
		
		dataFileIndex = -1;
		lastFrame = -1;
		doneCount = 0;
		pendingCount = 0;
	}

	public final boolean isDone()
	{
		// Nothing is left to decode once doneCount has caught up, which includes the case where no
		// frame was marked.
		if (doneCount >= pendingCount) return true;
		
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

			// Setup runs on the first call of a pass, and again on any call before a frame has
			// been decoded, since only a decode moves lastFrame.
			if (lastFrame == -1)
			{

				DataReader paletteIn = ResourceLoader.open("/" + paletteName);
				
				// Palette file layout: a chunk count, then per chunk a length-prefixed palette and
				// a length-prefixed alpha block; the alpha block is left null when its length is
				// 0.
				short chunkCount = paletteIn.readShort();
				palettes = new byte[chunkCount][];
				alphas = new byte[chunkCount][];
				
				for (int i = 0; i < chunkCount; i++)
				{
				
					short paletteLength = paletteIn.readShort();
					palettes[i] = new byte[paletteLength];
					paletteIn.readFully(palettes[i]);
				
					short alphaLength = paletteIn.readShort();
					if (alphaLength > 0)
					{
						alphas[i] = new byte[alphaLength];
						paletteIn.readFully(alphas[i]);
					}
				}
			
				paletteIn.close();
			
				System.gc();
				Thread.sleep(50);

				indexIn = ResourceLoader.open("/" + indexName);
				// Skips the flags int that comes before the count. Each entry is 11 bytes: width,
				// height, bit depth, IHDR CRC and palette id, as read below.
				indexIn.skip(4);
				
				short count = indexIn.readShort();
				entries = new byte[count][11];
				
				for (int i = 0; i < count; i++)
					indexIn.readFully(entries[i]);
				
				indexIn.close();
				indexIn = null;

				System.gc();
				if (datIn != null)
					datIn.close();
				datIn = ResourceLoader.open("/" + dataName);
				
				// The data file starts with a short count of int offsets; frame i's bytes run from
				// offsets[i] to offsets[i+1].
				offsets = new int[datIn.readShort()];
				for (int i = 0; i < offsets.length; i++)
					offsets[i] = datIn.readInt();
				
				// The buffer size is computed once; a later pass reuses pngBufferSize, so a bigger
				// frame added afterwards would overflow pngBuffer.
				if (pngBufferSize == 0)
				{
					for (int i = 0; i < count; i++)
					{
						short paletteId = (short)(((entries[i][9] & 0xff) << 8)
								| (entries[i][10] & 0xff));

						int dataSize = (offsets[(i + 1)] - offsets[i]);

						// The 61 bytes are the fixed parts: 8 for the signature, 25 for IHDR, 8
						// each for the PLTE and IDAT length and type fields, and 12 for IEND. The
						// stored palette, alpha and data blocks each end with their 4 CRC bytes,
						// which is why their length fields are written as size minus 4.
						int size = 61 + palettes[paletteId].length + dataSize + (alphas[paletteId] == null ? 0 : alphas[paletteId].length + 8);

						if (size > pngBufferSize)
							pngBufferSize = size;
					}
				}
				
				pngBuffer = new byte[pngBufferSize];
			}

			int processed = 0;
			// Ceiling division spreads the pending frames over callsPerBatch calls; with pendingCount 10 and
			// callsPerBatch 3, up to 4 frames are decoded per call.
			int limit = (pendingCount + callsPerBatch - 1) / callsPerBatch;
			
			// Resumes after the last decoded frame, so the data stream is only ever read forward
			// across calls.
			for (int i = (lastFrame + 1); i < this.count; i++)
			{

				int byteIndex = i >> 3;
				int bit = i & 0x07;
				
				if (((pending[byteIndex] >> bit) & 0x01) != 0)
				{

					short width = (short)(((entries[i][0] & 0xff) << 8)
							| (entries[i][1] & 0xff));
					
					// Frames that are already loaded or have width 0 are cleared without reading
					// data; the next skip passes over their bytes.
					if (frames[i] != null || width == 0)
					{
						pending[byteIndex] &= ~(1 << bit);
						processed++;
						doneCount++;
						
						if (doneCount >= pendingCount)
						{
							done = true;
							break;
						}
					}
					else
					{
						// Skips from the end of the last frame read to this one: with lastFrame 2
						// and i 5, it skips offsets[5] - offsets[3] bytes.
						if (i > lastFrame + 1)
							datIn.skip(offsets[i] - offsets[(lastFrame + 1)]);
						
						lastFrame = i;
						
						short height	= (short)(((entries[i][2] & 0xff) << 8)
								| (entries[i][3] & 0xff));
						byte bitDepth	= entries[i][4];
						int headerCrc		= (((entries[i][5] & 0xff) << 24)
										| ((entries[i][6] & 0xff) << 16)
										| ((entries[i][7] & 0xff) << 8)
										| (entries[i][8] & 0xff));
						short paletteId		= (short)(((entries[i][9] & 0xff) << 8)
										| (entries[i][10] & 0xff));
						
						int dataSize		= (offsets[(i + 1)] - offsets[i]);
						int offset		= 0;

						// Each frame is rebuilt as an in-memory PNG so the platform decoder can
						// create the image from pngBuffer.
						System.arraycopy(PNG_SIGNATURE, 0, pngBuffer, 0, 8);

						// IHDR chunk
						writeInt(pngBuffer, 8, 13);
						writeInt(pngBuffer, 12, 1229472850);
						writeInt(pngBuffer, 16, width);
						writeInt(pngBuffer, 20, height);
						pngBuffer[24] = bitDepth;
						// In the PNG standard, colour type 3 is indexed colour; compression,
						// filter and interlace are all 0.
						pngBuffer[25] = 0x03;
						pngBuffer[26] = 0x00;
						pngBuffer[27] = 0x00;
						pngBuffer[28] = 0x00;
						// Bytes 29..32 are the IHDR CRC, taken from the entry's bytes 5..8
						// rather than computed here.
						writeInt(pngBuffer, 29, headerCrc);

						// PLTE chunk
						writeInt(pngBuffer, 33, palettes[paletteId].length - 4);
						writeInt(pngBuffer, 37, 1347179589);
						System.arraycopy(palettes[paletteId], 0, pngBuffer, 41, palettes[paletteId].length);
						// The next chunk starts after the 41 header bytes plus the palette with
						// its CRC.
						offset += 41 + palettes[paletteId].length;

						// alpha channel (tRNS chunk)
						if (alphas[paletteId] != null)
						{

							writeInt(pngBuffer, offset, alphas[paletteId].length - 4);
							offset += 4;
							
							writeInt(pngBuffer, offset, 1951551059);
							offset += 4;
							
							System.arraycopy(alphas[paletteId], 0, pngBuffer, offset, alphas[paletteId].length);
							offset += alphas[paletteId].length;
						}

						// IDAT chunk
						writeInt(pngBuffer, offset, dataSize - 4);
						offset += 4;
						writeInt(pngBuffer, offset, 1229209940);
						offset += 4;
						
						datIn.read(pngBuffer, offset, dataSize);
						offset += dataSize;
						
						// IEND chunk with its CRC
						writeInt(pngBuffer, offset, 0);
						offset += 4;
						writeInt(pngBuffer, offset, 1229278788);
						offset += 4;
						writeInt(pngBuffer, offset, -1371381630);
						offset += 4;
						
						frames[i] = ResourceLoader.createImage(0, pngBuffer, 0, offset);

						pending[byteIndex] &= ~(1 << bit);
						processed++;
						doneCount++;
						
						if (doneCount >= pendingCount)
						{
							done = true;
							break;
						}
						// The batch limit is checked only after a real decode, so one call may
						// clear any number of already-loaded or empty frames.
						if (processed >= limit) break;
					}
				}
			}
			
			if (done == true)
			{
				// A finished pass drops the entries, buffers and palettes but keeps pngBufferSize
				// for the next pass.
				entries = null;
				
				datIn.close();
				datIn = null;
				
				pngBuffer = null;
				palettes = null;
				alphas = null;
				offsets = null;
				
				lastFrame = -1;
				doneCount = 0;
				pendingCount = 0;
			}
			
		}
		catch (Exception e)
		{
			// On an exception the call returns false and keeps its progress, so a later call
			// resumes where this one stopped.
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

			if (lastFrame == -1)
			{

				DataReader paletteIn = ResourceLoader.open("/" + paletteName);
				
				// Dynamic palettes are length-prefixed byte blocks with no alpha part; each colour
				// takes 4 bytes.
				short count = paletteIn.readShort();
				palettes = new byte[count][];

				for (int i = 0; i < count; i++)
				{

					short length = paletteIn.readShort();
					palettes[i] = new byte[length];
					paletteIn.readFully(palettes[i]);
				}
			
				paletteIn.close();
				
			}

			int processed = 0;
			int limit = (pendingCount + callsPerBatch - 1) / callsPerBatch;
			
			for (int i = (lastFrame + 1); i < this.count; i++)
			{
				
				int byteIndex = i >> 3;
				int bit = i & 0x07;
				
				if (((pending[byteIndex] >> bit) & 0x01) != 0)
				{

					if (frames[i] != null)
					{
						pending[byteIndex] &= ~(1 << bit);
						processed++;
						doneCount++;
						
						if (doneCount >= pendingCount)
						{
							done = true;
							break;
						}
					}
					else
					{

						// upper bits select the data file, lower 20 bits the position in it
						int fileIndex = offsets[i] >> 20;

						if (fileIndex != dataFileIndex)
						{
						
							dataFileIndex = fileIndex;

							if (datIn != null)
								datIn.close();
							
							datIn = ResourceLoader.open("/" + dataName + dataFileIndex);
							System.out.println("dat name:/" + dataName + dataFileIndex + " datIN:" + datIn);
							// A newly opened file starts at its beginning, so the position within
							// the file is skipped directly.
							datIn.skip(offsets[i] & 0xFFFFF);
							
						}
						else if (i > lastFrame + 1)
							datIn.skip(offsets[i] - offsets[(lastFrame + 1)]);

						lastFrame = i;
						
						// Each record is a short width, then, when the width is nonzero, height,
						// palette id and one index byte per pixel.
						short width	= datIn.readShort();
						
						if (width != 0)
						{

							short height	= datIn.readShort();
							short palette	= datIn.readShort();
							byte[] pal	= palettes[palette];
							int[] pixels	= new int[width * height];

							for (int j = 0; j < pixels.length; j++)
							{
								
								// The index times 4 addresses the colour, and its four bytes fill
								// the pixel from the top byte down.
								int pix = (datIn.readByte() & 0xff) << 2;
								
								pixels[j] |= (pal[pix] & 0xff) << 24;
								pixels[j] |= (pal[(pix + 1)] & 0xff) << 16;
								pixels[j] |= (pal[(pix + 2)] & 0xff) << 8;
								pixels[j] |= (pal[(pix + 3)] & 0xff);
								
								if (colorMode == 1)
								{
									
									int c = pixels[j];
									
									// Example with red, green and blue at 100: 29 + 58 + 11 = 98,
									// which times 1.5 gives 147. That value is written to green
									// only, and alpha is kept.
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
						pending[byteIndex] &= ~(1 << bit);
						processed++;
						doneCount++;
						
						if (doneCount >= pendingCount)
						{
							done = true;
							break;
						}
						if (processed >= limit) break;
						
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
				
				// Setting dataFileIndex to -1 forces the next pass to reopen its first data file.
				dataFileIndex = -1;
				palettes = null;
				alphas = null;
				
				lastFrame = -1;
				doneCount = 0;
				pendingCount = 0;
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		System.gc();
		return done;
	}
	
	private void writeInt(byte[] buf, int pos, int val)
	{
		// Big-endian, the byte order PNG uses for lengths, sizes and CRCs.
		buf[pos++] = (byte)(val >> 24);
		buf[pos++] = (byte)(val >> 16);
		buf[pos++] = (byte)(val >> 8);
		buf[pos]   = (byte)val;
	}
	
}
