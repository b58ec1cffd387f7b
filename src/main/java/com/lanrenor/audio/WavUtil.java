/*
 * Builds, reads and rewrites WAV files for 16-bit PCM audio: it wraps raw PCM in a 44-byte header,
 * converts sample bytes, and repeats, joins or mixes WAV files. parseWavHeader is the shared entry
 * point for reading: it walks the RIFF chunks and returns a WavHeader whose stream is left at the
 * first data byte. repeatFile and mergeWavFiles copy the first file whole and only the data of the
 * rest, then reopen the output to patch its two size fields through intToBytes. mixWavFiles reuses
 * the longer input's header and averages samples from both streams.
 */
package com.lanrenor.audio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class WavUtil {

	/**
	 * Stored by the constructor; the static methods take these values as parameters instead.
	 */
	private int sampleRate;

	private int channels;

	private int bitsPerSample;

	public WavUtil(int sampleRate, int channels, int bitsPerSample){
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.bitsPerSample = bitsPerSample;
	}

	/**
	 * The header is sized from the PCM file's length before any bytes are copied, so the data size
	 * field is final on the first write. Errors are only printed, and the finally block closes
	 * whichever stream was opened.
	 */
	public static void pcmFileToWav(String pcmFile, String wavFile, int sampleRate, int channels, int bitsPerSample){
		FileInputStream fis = null;
		FileOutputStream fos = null;
		byte[] buf = new byte[1024];
		long pcmSize = 0;
		try {
			fis = new FileInputStream(pcmFile);
			fos = new FileOutputStream(wavFile);
			pcmSize = fis.getChannel().size();
			WavUtil.writeWavHeader(fos, pcmSize, sampleRate, channels, bitsPerSample);
			int size = 0;
			while ((size = fis.read(buf)) > 0) {
				fos.write(buf, 0, size);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(fis != null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(fos != null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * convert wav pcm8 --> pcm16
	 */
	public static byte[] convert8To16Bit(int channels, byte[] src){
		// Mono input becomes two output bytes per input byte; any other channel count is returned
		// as the same array. The second byte is the input minus 128, so unsigned 200 gives 72; the
		// first byte is 0 when the high bit is set and 255 when it is not.
		if(channels == 1){
			final byte[] newRaw = new byte[src.length * 2]; // 长度翻倍
			int j;
			for(int i = 0; i < src.length; i++){
				j = 255 & src[i];
				if (((j & 0x0080) == 128)) {
					// 正数
					newRaw[i * 2] = 0;
					newRaw[i * 2 + 1] = (byte) (src[i] - 128);
				} else {
					// 负数
					newRaw[i * 2] = (byte) 255;
					newRaw[i * 2 + 1] = (byte) (src[i] - 128);
				}
			}
			return newRaw;
		}else{
			return src;
		}
	}

	/**
	 * convert wav pcm16 --> short
	 */
	public static short[] bytesToShorts(int channels, byte[] src){
		boolean isBigEndian = ByteUtils.isBigEndian();
		// Mono reads each byte pair as one sample, so 8 bytes give 4 shorts. Otherwise every 4
		// bytes (two 16-bit samples) collapse into one averaged short, so 8 bytes give 2.
		if(channels == 1){
			short[] dst = new short[src.length / 2];
			for (int i = 0; i < src.length / 2; i++) {
				dst[i] = ByteUtils.bytePairToShort(src[i*2], src[i*2+1], isBigEndian);
			}
			return dst;
		}else{
			short[] dst = new short[src.length  / 4];
			for (int i = 0, j = 0; i < src.length; i+=4, j++) {
				// the left and right samples are averaged
				dst[j] = ByteUtils.averageShort(src[i], src[i+1], src[i+2], src[i+3], isBigEndian);
			}
			return dst;
		}
	}

	/**
	 * create wav file header
	 * @param dataSize pcm raw file total size
	 * @param sampleRate pcm sample rate, 44100..
	 * @param channels pcm channels, 1(mono)..
	 * @param bitsPerSample pcm bits per sample
	 * @throws IOException
	 */
	public static byte[] createHeader(long dataSize, int sampleRate, int channels, int bitsPerSample)
			throws IOException {
		// Format 1 marks the data as PCM.
		int format = 1;
		return buildWavHeader(dataSize, sampleRate, channels, bitsPerSample, format);
	}

	public static byte[] buildWavHeader(long dataSize, int sampleRate, int channels, int bitsPerSample, int format)
			throws IOException {

		// ChunkSize counts everything after its own 8 bytes: 36 header bytes plus the data. For
		// 1000 data bytes it is 1036; 44100 Hz, 2 channels and 16 bits give a byteRate of 176400
		// and a BlockAlign of 4. Every multi-byte field is written low byte first.
		long bufferSize = dataSize + 36;
		long byteRate = sampleRate * channels * bitsPerSample / 8;
		byte[] header = new byte[] {
				'R', 'I', 'F', 'F', // ChunkID
				(byte) (bufferSize & 0xff),
				(byte) ((bufferSize >> 8) & 0xff),
				(byte) ((bufferSize >> 16) & 0xff),
				(byte) ((bufferSize >> 24) & 0xff), // ChunkSize
				'W', 'A', 'V', 'E', // Format
				'f', 'm', 't', ' ', // Subchunk1ID
				16, 0, 0, 0, // Subchunk1Size
				(byte) format, 0, // AudioFormat, 1 = PCM
				(byte) channels, 0, // NumChannels
				(byte) (sampleRate & 0xff),
				(byte) ((sampleRate >> 8) & 0xff),
				(byte) ((sampleRate >> 16) & 0xff),
				(byte) ((sampleRate >> 24) & 0xff), // SampleRate
				(byte) (byteRate & 0xff),
				(byte) ((byteRate >> 8) & 0xff),
				(byte) ((byteRate >> 16) & 0xff),
				(byte) ((byteRate >> 24) & 0xff), // ByteRate
				// BlockAlign, BitsPerSample
				(byte) (channels * bitsPerSample / 8), 0, (byte) bitsPerSample,
				0,
				'd', 'a', 't', 'a',
				(byte) (dataSize & 0xff),
				(byte) ((dataSize >> 8) & 0xff),
				(byte) ((dataSize >> 16) & 0xff),
				(byte) ((dataSize >> 24) & 0xff)
		};
		return header;
	}
	/**
	 * Little-endian, the byte order used for the size fields the header holds.
	 */
	private static byte[] intToBytes(int value) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}

	/**
	 * Filled by parseWavHeader. dataSizeOffset is the file position of the data chunk's size
	 * field, and headerLength is the position where sample bytes start.
	 */
	static class WavHeader {
		public FileInputStream stream;
		public int riffFieldSize;
		public int riffChunkSize;
		public int dataSize;
		public int headerLength;
		public int dataSizeOffset;
	}

	/**
	 * q is the offset in chunk where the four-byte tag comparison starts.
	 */
	private static boolean isRiffChunk(byte[] chunk, int q) {
		return chunk[0+q] == 0x52 && chunk[1+q] == 0x49 && chunk[2+q] == 0x46 && chunk[3+q] == 0x46;
	}

	private static boolean isDataChunk(byte[] chunk, int q) {  
		return chunk[0+q] == 0x64 && chunk[1+q] == 0x61 && chunk[2+q] == 0x74 && chunk[3+q] == 0x61;
	}

	private static int readInt(byte[] buf) {
		return ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	private static short readShort(byte[] buf) {
		return ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getShort();
	}

	/**
	 * Always writes exactly 44 bytes, the length that createHeader builds.
	 */
	public static void writeWavHeader(FileOutputStream fos, long dataSize, int sampleRate, int channels, int bitsPerSample) throws IOException {
		byte[] header = createHeader(dataSize, sampleRate, channels, bitsPerSample);
		fos.write(header, 0, 44);
	}
	public static void repeatFile(File fileIn, int count, File fileOut) throws IOException {
		FileOutputStream os = new FileOutputStream(fileOut);
		byte[] chunk = new byte[2048];
		int inputLen = 0;
		// Only the first pass copies the header; later passes use the stream that parseWavHeader
		// leaves at the start of the data.
		for(int i = 0; i < count; i++) {
			// 第一遍连同WAV头写入，之后跳过头，只写数据。
			FileInputStream is = i == 0 ? new FileInputStream(fileIn) : readWavHeader(fileIn).stream;
			int readLen;
			while((readLen = is.read(chunk)) > -1) {
				os.write(chunk, 0, readLen);
				inputLen += readLen;
			}   	
			is.close();
		}   
		os.flush();
		os.close();
		// 使用输出文件的头。
		WavHeader newWav = readWavHeader(fileOut);
		// 关闭文件，再通过随机访问文件写入实际的长度。inputLen 含第一遍的头。
		newWav.stream.close();
		RandomAccessFile fixStream = new RandomAccessFile(fileOut, "rw");
		fixStream.seek(4);
		// inputLen counts every byte written, including the first header. For a 44-byte header,
		// 1000 data bytes and count 3, it is 3044, which gives a RIFF size of 3036 and a data size
		// of 3000.
		fixStream.write(intToBytes(inputLen - 8), 0, 4);
		fixStream.seek(newWav.dataSizeOffset);
		fixStream.write(intToBytes(inputLen - newWav.headerLength), 0, 4);
		fixStream.close();
	}

	/**
	 * 合并多个WAV文件
	 */
	public static void mergeWavFiles(List<File> inputFiles, File fileOut) throws IOException {
		// An empty list returns before the output file is created.
		if(inputFiles.size() < 1){
			return;
		}
		File fileIn = inputFiles.get(0);
		FileInputStream fis = new FileInputStream(fileIn);
		FileOutputStream fos = new FileOutputStream(fileOut);
		byte[] chunk = new byte[2048];
		int inputLen = 0;
		int readLen;
		// 先写第一次文件内容
		while((readLen = fis.read(chunk)) > -1) {
			fos.write(chunk, 0, readLen);
			inputLen += readLen;
		}   	
		fis.close();
		// 其余文件跳过WAV头，只写数据。
		for(int i = 1; i < inputFiles.size(); i++){
			// Opening through the header parser skips each later file's header, so only its sample
			// bytes are appended.
			WavUtil.WavHeader wavHeader = WavUtil.readWavHeader(inputFiles.get(i));
			FileInputStream stream = wavHeader.stream;
			// 写后面的文件内容
			while((readLen = stream.read(chunk)) > -1) {
				fos.write(chunk, 0, readLen);
				inputLen += readLen;
			}
			stream.close();
		}
		// 此时输出文件头中的长度还未更新。
		fos.flush();
		fos.close();		
		// 使用输出文件的头。
		WavHeader newWav = readWavHeader(fileOut);
		// 关闭文件，再通过随机访问文件写入新的实际长度。inputLen 含第一个文件的头。
		newWav.stream.close();
		RandomAccessFile fixStream = new RandomAccessFile(fileOut, "rw");
		fixStream.seek(4);
		// Same patch as repeatFile: the RIFF size is the total minus 8, and the data size is the
		// total minus the output's own header length.
		fixStream.write(intToBytes(inputLen - 8), 0, 4);
		fixStream.seek(newWav.dataSizeOffset);
		fixStream.write(intToBytes(inputLen - newWav.headerLength), 0, 4);
		fixStream.close();
	}

	/**
	 * mix wav & bgm --> wav
	 * @param summand data file (wav pcm16)
	 * @param augend bgm file (wav pcm16)
	 * @param fileOut (wav pcm16)
	 * @param vol mix volume
	 * @throws IOException 
	 */
	public static void mixWavFiles(File summand, File augend, File fileOut, double vol) throws IOException {
		LogUtils.logWarn("PcmToWavUtil", "mixWav16Bit input1:"+summand+", inputBgm:"+augend+", output:"+fileOut);
		FileInputStream input1 = new FileInputStream(summand);
		FileInputStream inputBgm = new FileInputStream(augend);
		FileOutputStream output = new FileOutputStream(fileOut);
		boolean bgmIsData1 = false;
		// available() compares the remaining bytes of the two files. The longer one becomes input1
		// and drives the loop, so output length follows it, and bgmIsData1 records that the roles
		// were swapped.
		if(input1.available() < inputBgm.available()){
			bgmIsData1 = true;
			FileInputStream tempBgm = input1;
			input1 = inputBgm;
			inputBgm = tempBgm;
		}
		// read data file wav header (use to write output file)
		WavUtil.WavHeader wavHeader = WavUtil.parseWavHeader(input1);
		// parseWavHeader consumed the stream, so the file is reopened and exactly headerLength
		// bytes are copied as the output header. That leaves input1 at its first sample.
		input1.close();
		input1 = new FileInputStream(bgmIsData1 ? augend : summand);
		// write output file wav header
		byte[] buf1 = new byte[4086];
		int inputLen1 = input1.read(buf1, 0, wavHeader.headerLength);
		output.write(buf1, 0, inputLen1);
		//read bgm file wav pcm
		WavUtil.WavHeader bgmHeader = WavUtil.parseWavHeader(inputBgm);
		FileInputStream bgmStream = bgmHeader.stream;//removed header
		byte[] buf2 = new byte[4086];
		byte[] b = new byte[2];
		boolean isBigEndian = ByteUtils.isBigEndian();
		byte[] buff = new byte[4086];
		int inputLenBgm = 0;
		LogUtils.logWarn("PcmToWavUtil", "mixWav16Bit bgmIsData1:"+bgmIsData1+", ratio:"+vol);
		while((inputLen1 = input1.read(buf1, 0, buf1.length)) > -1){
			inputLenBgm = bgmStream.read(buf2, 0, buf1.length);
			if(inputLenBgm > 0){
				short sData1;
				short sBgm;
				int j = 0;
				// Pairs are mixed only up to the number of bytes the second stream returned in
				// this round.
				for(int i = 0; i < inputLenBgm; i+=2){
					sData1 = ByteUtils.bytePairToShort(buf1[i], buf1[i+1], isBigEndian);
					sBgm = ByteUtils.bytePairToShort(buf2[i], buf2[i+1], isBigEndian);
					//mix 2 shorts,volume descrease
					if(bgmIsData1){
						sData1 = (short) (sData1 * vol);
					}else{
						sBgm = (short) (sBgm * vol);
					}
					short mix = (short)((sData1 + sBgm) / 2);
					b[0] = (byte)(0xFF & mix);
					// The mixed sample is stored low byte first.
					b[1] = (byte)((0xFF00 & mix) >> 8);
					buff[j] = b[0];
					buff[j+1] = b[1];
					j += 2;
				}
				// Bytes of input1 past what the second stream supplied this round are still
				// halved, like the mixed ones. This keeps their level in line with the mixed part.
				int leftLen = inputLen1 - inputLenBgm;
				if(leftLen > 0){
					//buf1有剩余的数据
					short s;
					for(int i = inputLenBgm; i < inputLen1; i+=2){
						s = ByteUtils.bytePairToShort(buf1[i], buf1[i+1], isBigEndian);
						//volume descrease
						if(bgmIsData1){
							s = (short) (s * vol);
						}
						short mix = (short)(s / 2);
						b[0] = (byte)(0xFF & mix);
						b[1] = (byte)((0xFF00 & mix) >> 8);
						buff[j] = b[0];
						buff[j+1] = b[1];
						j += 2;
					}  
				}
				output.write(buff, 0, j);
			}else{//剩余的数据只有buf1的数据
				int j = 0;
				short s;
				for(int i = 0; i < inputLen1; i+=2){
					s = ByteUtils.bytePairToShort(buf1[i], buf1[i+1], isBigEndian);
					//volume descrease
					if(bgmIsData1){
						s = (short) (s * vol);
					}
					short mix = (short)(s / 2);
					b[0] = (byte)(0xFF & mix);
					b[1] = (byte)((0xFF00 & mix) >> 8);
					buff[j] = b[0];
					buff[j+1] = b[1];
					j += 2;
				}
				output.write(buff, 0, j);
			}
		}
		input1.close();
		bgmStream.close();
		output.close();
	}

	private static byte[] shortToBytes(short s) {
		return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(s).array();
	}

	private static WavHeader readWavHeader(File wavFile) throws IOException {
		FileInputStream stream = new FileInputStream(wavFile);
		return parseWavHeader(stream);
	}

	/**
	 * return wav header info
	 */
	public static WavHeader parseWavHeader(FileInputStream stream) throws IOException {
		// buf holds one four-byte tag or size; buff takes the skipped fmt body, up to 2048 bytes.
		byte[] buf = new byte[4];
		int len = 4;
		int q = 0;

		byte[] buff = new byte[len*512];
		WavHeader header = new WavHeader();
		// pass 4 bytes and not bother about them.  R(52) I(49) F(46) F(46)
		stream.read(buf);
		// read the RIFF chunk size
		stream.read(buf);
		// riffFieldSize is always set to 4, the width of the RIFF size field.
		header.riffFieldSize = 4;
		header.riffChunkSize = WavUtil.readInt(buf);

		// pass 4 bytes and not bother about them. W(57) A(41) V(56) E(45)
		stream.read(buf);

		// pass 4 bytes and not bother about them. f(66) m(6D) t(74) 
		stream.read(buf);

		// 读取 fmt 块大小，并跳过 fmt 块内容
		stream.read(buf);
		len = WavUtil.readInt(buf);
		stream.read(buff, 0, len); 
		stream.read(buf);
		// A standard 16-byte fmt body gives q = 40. That is the offset of the data size field when
		// data follows fmt directly, so headerLength becomes 44.
		q += (20 + len + 4);//'RIFF' + fileSize + 'WAVE' + 'fmt ' + len + fmt 内容 + 下一个块名
		// 跳过 data 之前的其他块，如又一个 'fmt ' 或 'LIST'
		while(!WavUtil.isDataChunk(buf, 0)) {
			stream.read(buf);
			int extraLen = WavUtil.readInt(buf);
			stream.skip(extraLen);
			if (stream.read(buf) < 4) {
				throw new IOException("no data chunk");
			}
			q += extraLen + 8;
		}
		// data 块大小
		stream.read(buf);
		header.dataSize = WavUtil.readInt(buf);
		// data 块大小字段的偏移量
		header.dataSizeOffset = q;
		header.headerLength = q + 4; 
		// 流停在数据开始处，供调用者读取余下的数据。
		header.stream = stream;

		return header;
	}

}
