/*
 * Records mono 16-bit PCM at 44100 Hz from the microphone into a headerless file on a background
 * thread. Calls must go initRecoder, startRecored, stopRecord: initRecoder builds the AudioRecord,
 * startRecored starts it along with a writer thread that loops while mIsRecording is true, and
 * stopRecord clears that flag and releases the recorder, so an instance records only once.
 */
package com.lanrovio.common;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class YCAudioRecoder {
	
	public static final int NUM_CHANNELS = 1;
	   /** 采样率 **/
	    public static final int SAMPLE_RATE = 44100;
	    
	    public static final int BITRATE = 128;
	    
	    public static final int QUALITY = 2;
	    
	    public static final int MODE = 1;
	    
	    /**
	     * 录音缓存
	     */
	    private short[] mBuffer;
		String mTempFile = null;
	    /**
	     * Shared by the caller and the writer thread; volatile so the loop sees the change made by
	     * stopRecord.
	     */
	    private volatile boolean mIsRecording = false;
	    
	    /**
	     * 录音器
	     */
	    private AudioRecord mRecorder = null;
	    
	    
	    public void initRecoder()
	    {
			// The minimum buffer size for this format sizes both the sample array and the
			// recorder's internal buffer.
			int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			this.mBuffer = new short[minBufferSize];
			mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					this.mBuffer.length);
	    }
	    
	    public void startRecored(String flieName)
	    {
	    	// A call while already recording is ignored.
	    	if (!mIsRecording)
	    	{
				mTempFile = flieName;
				mIsRecording = true;
				mRecorder.startRecording();
				final File file = new File(mTempFile);
				// Deletes any existing file so each recording starts empty.
				if (file.exists())
				{
					file.delete();
				}
				new Thread(new Runnable() {

					@Override
					public void run() {
						DataOutputStream output = null;
						try {
							output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
							while (mIsRecording)
							{
								int readSize = mRecorder.read(mBuffer, 0, mBuffer.length);
								for (int i = 0; i < readSize; i++) {
									// readSize counts samples; each is written as two bytes, high
									// byte first, since DataOutputStream is big-endian. A zero or
									// negative read writes nothing.
									output.writeShort(mBuffer[i]);
								}
							}
						}catch (FileNotFoundException e)
						{
							e.printStackTrace();
						} catch(IOException e){
							e.printStackTrace();
						}finally {
							// Flushes, then closes, and still closes if the flush throws.
							if (null != output)
							{
								try {
									output.flush();
								}catch (IOException e)
								{
									e.printStackTrace();
								}
								finally {
									try {
										output.close();
									}catch (IOException e)
									{
										e.printStackTrace();
									}
								}
							}
						}
					}
				}).start();
			}
	    }
	    
	    
	    public void stopRecord()
	    {
	    	// Clearing the flag ends the writer loop after its current read.
	    	mIsRecording = false;
	    	mRecorder.stop();
	    	mRecorder.release();
	    }
}
