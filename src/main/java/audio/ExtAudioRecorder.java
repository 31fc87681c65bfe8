/*
 * Captures 16-bit mono samples on a background thread and appends them to the file opened by
 * prepare, counting the bytes in mPayloadSize. Calls go setOutputFile, prepare, start, then stop
 * or release. prepare writes a 44-byte header with zero sizes, and stop ends the thread before
 * patching the two size fields. The peak of each buffer is posted to the LevelMeter on the meter's
 * own thread.
 */
package audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone to a 16-bit mono PCM .wav file and shows the input level on a LevelMeter.
 * The RIFF sizes are written when recording stops.
 */
public class ExtAudioRecorder {

	private static final int[] SAMPLE_RATES = { 44100, 8000 };
	private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
	private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

	private final LevelMeter mLevelMeter;
	private AudioRecord mAudioRecord;
	private int mSampleRate;
	private int mBufferSize;
	private String mFilePath;
	private RandomAccessFile mFile;
	private int mPayloadSize;
	private Thread mThread;
	private volatile boolean mRecording;

	/** Only uncompressed (wav) recording is done, whatever compressed says. */
	public static ExtAudioRecorder getInstanse(boolean compressed, LevelMeter levelMeter) {
		return new ExtAudioRecorder(levelMeter);
	}

	private ExtAudioRecorder(LevelMeter levelMeter) {
		mLevelMeter = levelMeter;
	}

	public void setOutputFile(String path) {
		mFilePath = path;
	}

	/** Opens the microphone (44100 Hz, else 8000 Hz) and the output file with a placeholder header. */
	public void prepare() throws IOException {
		for (int rate : SAMPLE_RATES) {
			int minSize = AudioRecord.getMinBufferSize(rate, CHANNEL, ENCODING);
			if (minSize <= 0) {
				continue;
			}
			// The record buffer is twice the minimum, while each read asks for minSize bytes; e.g.
			// a minimum of 3584 bytes gives reads of 1792 samples.
			AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, CHANNEL, ENCODING, minSize * 2);
			if (record.getState() == AudioRecord.STATE_INITIALIZED) {
				mAudioRecord = record;
				mSampleRate = rate;
				mBufferSize = minSize;
				break;
			}
			record.release();
		}
		if (mAudioRecord == null) {
			throw new IOException("No microphone available");
		}
		mFile = new RandomAccessFile(mFilePath, "rw");
		// Truncates any earlier contents, so a reused path holds only this recording.
		mFile.setLength(0);
		writeHeader();
		mPayloadSize = 0;
	}

	public void start() {
		mAudioRecord.startRecording();
		mRecording = true;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				short[] samples = new short[mBufferSize / 2];
				byte[] bytes = new byte[samples.length * 2];
				while (mRecording) {
					int read = mAudioRecord.read(samples, 0, samples.length);
					if (read <= 0) {
						continue;
					}
					int peak = 0;
					for (int i = 0; i < read; i++) {
						short s = samples[i];
						// Low byte first, the byte order in which a wav file stores samples.
						bytes[i * 2] = (byte) (s & 0xff);
						bytes[i * 2 + 1] = (byte) ((s >> 8) & 0xff);
						// The abs of -32768 is 32768, so the level computed below reaches exactly
						// 1.
						peak = Math.max(peak, Math.abs((int) s));
					}
					try {
						mFile.write(bytes, 0, read * 2);
						// Written on the recording thread and read in stop only after join, which
						// makes the final count visible there.
						mPayloadSize += read * 2;
					} catch (IOException e) {
						e.printStackTrace();
						mRecording = false;
					}
					// The level is posted to the view because invalidate in setLevel must run on
					// the UI thread.
					showLevel(peak / 32768f);
				}
			}
		});
		mThread.start();
	}

	private void showLevel(final float level) {
		if (mLevelMeter != null) {
			mLevelMeter.post(new Runnable() {
				@Override
				public void run() {
					mLevelMeter.setLevel(level);
				}
			});
		}
	}

	/** Stops recording and completes the wav file. Does nothing when not recording. */
	public void stop() {
		if (mThread == null) {
			return;
		}
		mRecording = false;
		mAudioRecord.stop();
		try {
			mThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mThread = null;
		try {
			// RIFF chunk size and data chunk size, little-endian
			mFile.seek(4);
			// writeInt writes big-endian, hence reverseBytes. The RIFF size counts everything
			// after its own 8 bytes, which is 36 header bytes plus the data; e.g. one second at
			// 44100 Hz is 88200 data bytes and 88236 here.
			mFile.writeInt(Integer.reverseBytes(36 + mPayloadSize));
			mFile.seek(40);
			mFile.writeInt(Integer.reverseBytes(mPayloadSize));
			mFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mFile = null;
		showLevel(0f);
	}

	public void release() {
		// stop returns at once when no thread runs, so release also works after prepare alone or
		// when called twice.
		stop();
		if (mAudioRecord != null) {
			mAudioRecord.release();
			mAudioRecord = null;
		}
		if (mFile != null) {
			try {
				mFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mFile = null;
		}
	}

	private void writeHeader() throws IOException {
		short channels = 1;
		short bits = 16;
		mFile.writeBytes("RIFF");
		mFile.writeInt(0); // RIFF size, set in stop()
		mFile.writeBytes("WAVE");
		mFile.writeBytes("fmt ");
		mFile.writeInt(Integer.reverseBytes(16));
		mFile.writeShort(Short.reverseBytes((short) 1)); // PCM
		mFile.writeShort(Short.reverseBytes(channels));
		mFile.writeInt(Integer.reverseBytes(mSampleRate));
		// The byte rate is the sample rate times the block align, e.g. 44100 × 1 × 16 / 8 = 88200;
		// the block align below is 2 bytes per frame.
		mFile.writeInt(Integer.reverseBytes(mSampleRate * channels * bits / 8));
		mFile.writeShort(Short.reverseBytes((short) (channels * bits / 8)));
		mFile.writeShort(Short.reverseBytes(bits));
		mFile.writeBytes("data");
		mFile.writeInt(0); // data size, set in stop()
	}
}
