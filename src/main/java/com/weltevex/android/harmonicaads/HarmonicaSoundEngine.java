/*
 * Loads twenty harmonica samples into a SoundPool and plays them pitch-shifted to the selected
 * key. Indices 0-9 hold blow samples and 10-19 draw samples; soundId, streamId, volume and message
 * are parallel arrays indexed the same way. playSound stops any stream on that index, then starts
 * it at full volume at the current rate. fadeOutSound lowers the volume in steps driven by delayed
 * Handler messages until it is low enough to stop. stopSound marks any pending fade message so the
 * handler ignores it, which keeps a stopped or restarted note from being faded.
 */
package com.weltevex.android.harmonicaads;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;

public class HarmonicaSoundEngine {
	/**
	 * Key values count semitones up from KEY_G at 1; KEY_D at 8 is the unshifted pitch of the samples.
	 */
	public static final int KEY_G = 1;
	public static final int KEY_AB = 2;
	public static final int KEY_A = 3;
	public static final int KEY_BB = 4;
	public static final int KEY_B = 5;
	public static final int KEY_C = 6;
	public static final int KEY_CS = 7;
	public static final int KEY_D = 8;
	public static final int KEY_EB = 9;
	public static final int KEY_E = 10;
	public static final int KEY_F = 11;
	public static final int KEY_FS = 12;

	public SoundPool soundPool;
	private Context context;
	/**
	 * Pool IDs returned by load; the constructor overwrites every -1 entry.
	 */
	public int[] soundId = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1 };
	/**
	 * Stream ID of each index's current playback, 0 meaning none is tracked; stopSound acts only
	 * on nonzero values.
	 */
	public int[] streamId = new int[20];
	public float[] volume = { 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f,
			1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f,
			1.0f, };
	public Handler handler;
	/**
	 * Pending fade message per index, kept so stopSound can cancel it through arg2.
	 */
	public Message[] message = new Message[20];

	private int currentKey;
	/**
	 * Rate passed to SoundPool.play, kept in step with currentKey by setCurrentKey.
	 */
	private float currentRate = 1.0f;

	public HarmonicaSoundEngine(Context newContext) {
		context = newContext;

		// At most four streams play at once; the last argument is the quality setting.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);

		// Sets both currentKey and currentRate; KEY_D gives rate 1.0, at which the samples play
		// unchanged.
		setCurrentKey(HarmonicaSoundEngine.KEY_D);

		soundId[0] = soundPool.load(context, R.raw.blow_0, 1);
		soundId[1] = soundPool.load(context, R.raw.blow_1, 1);
		soundId[2] = soundPool.load(context, R.raw.blow_2, 1);
		soundId[3] = soundPool.load(context, R.raw.blow_3, 1);
		soundId[4] = soundPool.load(context, R.raw.blow_4, 1);
		soundId[5] = soundPool.load(context, R.raw.blow_5, 1);
		soundId[6] = soundPool.load(context, R.raw.blow_6, 1);
		soundId[7] = soundPool.load(context, R.raw.blow_7, 1);
		soundId[8] = soundPool.load(context, R.raw.blow_8, 1);
		soundId[9] = soundPool.load(context, R.raw.blow_9, 1);

		soundId[10] = soundPool.load(context, R.raw.draw_0, 1);
		soundId[11] = soundPool.load(context, R.raw.draw_1, 1);
		soundId[12] = soundPool.load(context, R.raw.draw_2, 1);
		soundId[13] = soundPool.load(context, R.raw.draw_3, 1);
		soundId[14] = soundPool.load(context, R.raw.draw_4, 1);
		soundId[15] = soundPool.load(context, R.raw.draw_5, 1);
		soundId[16] = soundPool.load(context, R.raw.draw_6, 1);
		soundId[17] = soundPool.load(context, R.raw.draw_7, 1);
		soundId[18] = soundPool.load(context, R.raw.draw_8, 1);
		soundId[19] = soundPool.load(context, R.raw.draw_9, 1);

		class FadeOutHandler extends Handler {
			@Override
			public void handleMessage(Message msg) {
				HarmonicaSoundEngine engine = (HarmonicaSoundEngine) msg.obj;
				// arg2 0 marks a live fade step; stopSound sets 1 on a queued message, so that
				// step is skipped and the chain ends.
				switch (msg.arg2) {
				case 0:
					engine.fadeOutSound(msg.arg1);
					break;
				default:
					break;
				}
			}
		}

		handler = new FadeOutHandler();
	}

	public int getCurrentKey() {
		return currentKey;
	}

	public void setCurrentKey(int newKey) {
		currentKey = newKey;
		// Each semitone multiplies the rate by about 1.0595: KEY_FS gives 1.05946309^4 ≈ 1.26,
		// KEY_G gives 1.05946309^-7 ≈ 0.667.
		currentRate = (float) Math.pow(1.05946309, currentKey - KEY_D);
	}

	public void playSound(int soundIdentifier) {
		// Stopping first cancels any fade in progress and ends the old stream, so a repeated note
		// restarts at volume 1.0.
		stopSound(soundIdentifier);
		volume[soundIdentifier] = 1.0f;
		streamId[soundIdentifier] = soundPool.play(
				soundId[soundIdentifier], volume[soundIdentifier],
				volume[soundIdentifier], 1, 0, currentRate);
	}

	public void stopSound(int soundIdentifier) {
		if (streamId[soundIdentifier] != 0) {
			if(message[soundIdentifier] != null) {
				message[soundIdentifier].arg2 = 1;
				message[soundIdentifier] = null;
			}
			soundPool.stop(streamId[soundIdentifier]);
			streamId[soundIdentifier] = 0;
		}
	}

	public void fadeOutSound(int soundIdentifier) {
		// Each step divides by 1.4 and the next follows 20 ms later: from 1.0, the tenth step
		// leaves about 0.035 and schedules one more, and the eleventh reaches about 0.025 and
		// stops the stream, so a fade lasts about 200 ms.
		volume[soundIdentifier] = volume[soundIdentifier] / 1.4f;
		soundPool.setVolume(streamId[soundIdentifier],
				volume[soundIdentifier], volume[soundIdentifier]);
		if (volume[soundIdentifier] > 0.03) {
			message[soundIdentifier] = new Message();
			message[soundIdentifier].obj = this;
			message[soundIdentifier].arg1 = soundIdentifier;
			message[soundIdentifier].arg2 = 0;
			handler.sendMessageDelayed(message[soundIdentifier], 20);
		} else {
			stopSound(soundIdentifier);
		}
	}
}
