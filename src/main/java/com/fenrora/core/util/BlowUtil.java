/*
 * Detects blowing into the microphone: a background thread polls the recorder's peak amplitude
 * every 50 ms and compares it with the average of a ten-sample baseline. start() prepares a
 * MediaRecorder writing to /dev/null and launches run(); stop() clears the flag and releases the
 * recorder under the same lock. A blow posts message 204 to the handler, and a recorder failure
 * posts 205.
 */
package com.fenrora.core.util;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class BlowUtil implements Runnable{
	private MediaRecorder mRecorder = null;
	private Handler handler = null;
	private volatile boolean isRun = false;
	private long lastBlowTime = 0;
	private int loudCount=0;
	
	private int point = 0;
	/**
	 * Ring buffer of baseline peaks; point is the next slot to write.
	 */
	private int[] record = {0,0,0,0,0,0,0,0,0,0};
	public BlowUtil(Handler handler) throws IllegalArgumentException{
		this.handler = handler;
	}
	
	/**
	 * Any exception releases the partly set-up recorder and returns false; record is not cleared,
	 * so a restart keeps the old baseline.
	 */
	public boolean init(){
		try {
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile("/dev/null");
		point = 0;
		mRecorder.prepare();
		return true;
		} catch (IllegalStateException e) {
			e.printStackTrace();		
		} catch (Exception e) {
			e.printStackTrace();
		} 
		if(mRecorder != null){
			mRecorder.release();
			mRecorder = null;
		}
		return false;
	}
	
	
	public void run() {
		try {
			synchronized(this){
				if(mRecorder == null){
					return;
				}
				mRecorder.start();
			}
			while(isRun){
				int value;
				synchronized(this){
					if(mRecorder == null){
						break;
					}
					// Zero readings are skipped, so every stored sample is positive and average is
					// at least 1.
					value = mRecorder.getMaxAmplitude();
				}
				if(value > 0){
					// 先采满10个基准音量
					if(record[9] == 0){
						record[point++] = value;
					}else{
						if(point > 9){
							point = 0;
						}
						int sum = 0;
						for(int i = 0; i < 10; i++){
							sum = sum + record[i];
						}
						// Baseline average. For example, with average = 100 a sample above 300 counts
						// as blowing, and one above 2000 turns the page at once. Otherwise 6 loud
						// samples in a row (about 300 ms) are needed.
						int average = sum / 10;
						Log.i("info", "value1:" + value / average);
						// 差距大于3 进行响应是否有效吹气
						// 差距小于3 验证稳定性，写入起始点数组
						
						if(average * 3 < value){
							// Within one second of a page turn, loud samples neither add to the
							// streak nor reset it.
							if(System.currentTimeMillis() - lastBlowTime > 1000){
								// 极大
								if(average * 20 < value){
									// E.g. with average 50 and value 1200, 1200 > 150 and 1200 >
									// 1000, so the page turns at once.
									turnPage();
								} else {
									Log.i("info", "value:" + value / average);
									// 连续6次 吹跳转
									loudCount = loudCount + 1;
									if(loudCount >= 6){
										turnPage();
									}
								}
								
							}
						}else{
							// Only quiet samples update the baseline, each overwriting the oldest
							// slot.
							loudCount = 0;
							record[point++] = value;
						}
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
					isRun = false;
				}

			}
		} catch (IllegalStateException e) {
			Message msg = Message.obtain();
			msg.what = 205;
			handler.sendMessage(msg);
		}
	}
	
	private void turnPage(){
		lastBlowTime = System.currentTimeMillis();
		loudCount = 0;
		Message msg = Message.obtain();
		msg.what = 204;
		handler.sendMessage(msg);
	}

	public void stop(){
		// The lock keeps run() from polling the recorder while it is being released, and the
		// finally block releases it even if stop() throws.
		isRun = false;
		synchronized(this){
			if(mRecorder != null){
				try {
					mRecorder.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} finally {
					mRecorder.release();
					mRecorder = null;
				}
			}
		}
	}
	
	public void start(){
		if(isRun){
			return;
		}
		if(init()){
			if(!isRun){
				isRun = true;
				(new Thread(this)).start();
			}
		} else {
			Message msg = Message.obtain();
			msg.what = 205;
			handler.sendMessage(msg);
		}
	}
	
}
