/*
 * Bridges Lua scripts to a speech recognizer and to a voice clip player. The constructor must run
 * first: it sets the static Instance that the static methods dereference and the static handler
 * that setSpeachAction posts to. Lua drives recording by posting action codes, which SpeechHandler
 * turns into start, stop or cancel on the looper thread that built the helper. Recognized words
 * collect in mResultText, and the final text plus the recording length go to the result function
 * on the GL thread. Playback loads a clip from a file path or from the assets, pauses background
 * music while it plays and reports its end to a separate Lua function.
 */
package org.cocos2dx.lib;

import android.annotation.SuppressLint;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SpeechHelper {

	private static String TAG = "SpeechHelper";
	/**
	 * Set by the constructor and overwritten by each new helper; the static accessors read it
	 * without a null check, so they need a constructed helper.
	 */
	public static SpeechHelper Instance = null;
    private Cocos2dxActivity _context = null;
	private SpeechRecognizer mIat;
	/**
	 * Cleared when speech begins and extended by each partial result, so it holds only the text of
	 * the current session.
	 */
	public StringBuffer mResultText = new StringBuffer();
	private String mAudioPath = null;
	private Toast mToast;
	// 函数指针
	private int mVolumeChangeFunc = 0;
	private int mOnResultFunc = 0;
	private int mPlayEndFunc = 0;
	private long _recordStartTime = 0;
	/**
	 * Recording length in whole seconds: rounded up by stop and zeroed by cancel. It is the number
	 * after the pipe in the result string.
	 */
	private int _voiceLength = 0;
	/**
	 * Remembers that background music was playing when recording or playback paused it, so that
	 * only then is it resumed.
	 */
	private boolean isMusicPlaying = false;
	private boolean isVoicePlaying = false;
	
	/**
	 * Action codes for setSpeachAction: 1 start, 2 stop, 3 cancel. The handler ignores any other
	 * value.
	 */
	private static final int SpeechStart = 1;
	private static final int SpeechStop = 2;
	private static final int SpeechCancel = 3;
	/**
	 * Static, so it always points at the handler of the most recently built helper.
	 */
	private static SpeechHandler mSpeechHandler = null;

	//播放语音
	private MediaPlayer voiceMediaPlayer;
	/**
	 * Path of the clip the player holds. It is reset to null when playback ends, which makes the
	 * next play build a new player.
	 */
	private String mCurrentPath;
	
	public static SpeechHelper getInstance() {
		return Instance;
	}
	
	public static void doDestroy(){
		if (Instance != null) {
			Instance.destroy();
		}
	}
	
	public static String getResultText() {
		// Returns the text gathered so far, which may be partial while recognition is still
		// running.
		return getInstance().mResultText.toString();
	}
	
	public static String getAudioPath(){
		return getInstance().mAudioPath;
	}
	
	public static void setSpeachAction(int action){
		Message msg = new Message();
		msg.what = action;
		// The action runs later on the handler's thread, not inside this call.
		mSpeechHandler.sendMessage(msg);
	}

	public static void setVolumeFunc(int luaCallbackFunction) {
		if (getInstance().mVolumeChangeFunc != 0) {
			// Drops the bridge's reference to the previous function, so replacing it does not keep
			// the old one registered.
			Cocos2dxLuaJavaBridge.releaseLuaFunction(Instance.mVolumeChangeFunc);
		}
		Instance.mVolumeChangeFunc = luaCallbackFunction;
	}
	
	public static void setResultFunc(int luaCallbackFunction) {
		if (getInstance().mOnResultFunc != 0) {
			Cocos2dxLuaJavaBridge.releaseLuaFunction(Instance.mOnResultFunc);
		}
		Instance.mOnResultFunc = luaCallbackFunction;
	}
	
	public static void setPlayEndFunc(int luaCallbackFunction){
		if (getInstance().mPlayEndFunc != 0) {
			Cocos2dxLuaJavaBridge.releaseLuaFunction(Instance.mPlayEndFunc);
		}
		Instance.mPlayEndFunc = luaCallbackFunction;
	}
	
	public static void playVoice(String path) {
		getInstance().playVoiceInternal(path);
	}
	
	static class SpeechHandler extends Handler {
        /**
         * Held weakly so that the handler does not keep a helper alive.
         */
        WeakReference<SpeechHelper> mReference;
        SpeechHandler(SpeechHelper helper) {
                mReference = new WeakReference<SpeechHelper>(helper);
        }

        @Override
        public void handleMessage(Message msg) {
                switch (msg.what) {
                case SpeechStart:
                		mReference.get().start();
                        break;
                case SpeechStop:
	                    mReference.get().stop();
	                    break;
                case SpeechCancel:
	                    mReference.get().cancel();
	                    break;
                }
                super.handleMessage(msg);
        }
	}
	
	public SpeechHelper(Cocos2dxActivity activity) {
		// 语音
		_context = activity;
		// mInitListener is a field initializer, so it is already set when the constructor body
		// passes it here.
		mIat = SpeechRecognizer.createRecognizer(_context, mInitListener);
		// Recordings go to one fixed file in the app's private files directory, so every session
		// writes to the same path.
		mAudioPath = _context.getFilesDir().getAbsolutePath() + "/wavaudio.pcm";
		mToast = Toast.makeText(_context, "", Toast.LENGTH_SHORT);
		SpeechHelper.Instance = this;
		setParam();
		// The handler is built on the constructor's thread and binds to its Looper, so start, stop
		// and cancel run on that thread.
		mSpeechHandler = new SpeechHandler(this);
		
		// 语音播放器
		voiceMediaPlayer = null;
		mCurrentPath = null;
	}
	
	private void showTip(String str) {
		Log.d(TAG, str);
	}

	private InitListener mInitListener = new InitListener() {

		@Override
		public void onInit(int code) {
			Log.d(TAG, "SpeechRecognizer init() code = " + code);
			// A nonzero code is only logged; later recognizer calls still go ahead.
			if (code != 0) {
				showTip("初始化失败,错误码：" + code);
			}
		}
	};

	protected void destroy(){
		// Any running session is cancelled before the recognizer is destroyed, and the player is
		// released only if one exists.
		mIat.cancel();
		mIat.destroy();
		if (voiceMediaPlayer != null) {
			voiceMediaPlayer.release();
		}
	}
	
	@SuppressLint("SdCardPath") public void setParam() {
		// Parameters are set again on each start. The audio path depends on mAudioPath, which is
		// set before the first call.
		mIat.setParameter("sample_rate", "8000");
		mIat.setParameter("domain", "iat");
		mIat.setParameter("language", "zh_cn");
		mIat.setParameter("accent", "mandarin ");
		mIat.setParameter("vad_bos", "4000");
		mIat.setParameter("vad_eos", "1000");
		mIat.setParameter("asr_ptt", "1");
		// 语音录音保存地址
		mIat.setParameter("asr_audio_path",mAudioPath);
	}

	void start() {
		// Music state is sampled before pausing, so that stop and cancel know whether to resume
		// it.
		isMusicPlaying = Cocos2dxHelper.isBackgroundMusicPlaying();
		Cocos2dxHelper.pauseBackgroundMusic();
		// Parameters are reapplied and any previous session is cancelled before a new one starts.
		setParam();
		mIat.cancel();
		int ret = mIat.startListening(recognizerListener);
		if (ret != 0) {
			showTip("听写失败,错误码：" + ret);
		}
		// The start time is taken even when startListening returns an error code.
		_recordStartTime = System.currentTimeMillis();
	}

	void stop() {
		// Elapsed milliseconds are divided by 1000.0 and rounded up: 2300 ms gives 2.3 and then 3
		// seconds.
		_voiceLength = (int) Math.ceil((System.currentTimeMillis() - _recordStartTime)/1000.0);
		// Recording ends here, but the final text still arrives later through onResult.
		mIat.stopListening();
		if (isMusicPlaying) {
			Cocos2dxHelper.resumeBackgroundMusic();
		}
	}

	void cancel() {
		// Zeroing the length means a cancelled session reports 0 seconds.
		_voiceLength = 0;
		mIat.cancel();
		if (isMusicPlaying) {
			Cocos2dxHelper.resumeBackgroundMusic();
		}
	}

	private RecognizerListener recognizerListener = new RecognizerListener() {

		@Override
		public void onBeginOfSpeech() {
			// Clearing here keeps text from an earlier session out of the new result.
			mResultText.setLength(0);
			// 此回调表示：sdk内部录音机已经准备好了，用户可以开始语音输入
		}

		@Override
		public void onError(SpeechError error) {
			// 获取错误码描述
			showTip(error.getPlainDescription(true));
			// The script still gets its result: no text, and the zero length of a cancelled recording.
			if (_context != null) {
				_context.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mOnResultFunc, "|0");
					}
				});
			}
		}

		@Override
		public void onEndOfSpeech() {
			// 此回调表示：检测到了语音的尾端点，已经进入识别过程，不再接受语音输入
		}

		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			try {
				// Each result is JSON whose ws array holds one entry per word, each with a cw list
				// of candidates, and only the first candidate's w is kept. For ws
				// [{cw:[{w:hi}]},{cw:[{w:there}]}] the buffer gains hithere.
				JSONTokener tokener = new JSONTokener(results.getResultString());
				JSONObject joResult = new JSONObject(tokener);

				JSONArray words = joResult.getJSONArray("ws");
				for (int i = 0; i < words.length(); i++) {
					// 转写结果词，默认使用第一个结果
					JSONArray items = words.getJSONObject(i).getJSONArray("cw");
					JSONObject obj = items.getJSONObject(0);
					mResultText.append(obj.getString("w"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			// Only the last result is sent to Lua, as the text, a pipe and the length, e.g.
			// hello|3.
			if (isLast) {
				// 最后的结果
				if (_context != null) {
					_context.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							// mResultText is read when the task runs on the GL thread, not when it
							// is posted.
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mOnResultFunc, mResultText + "|" + _voiceLength);
						}
					});
				}
			}
		}

		@Override
		public void onVolumeChanged(final int volume) {
			if (_context != null) {
				_context.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						// Each volume change is sent as its decimal string, e.g. 12 becomes 12.
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mVolumeChangeFunc, Integer.toString(volume));
					}
				});
			}
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}
	};
	
	
    public void playVoiceInternal(String pPath) {

        // A call with the path that is already playing acts as a stop: the player is released and
        // the end callback still fires.
        if (isVoicePlaying && mCurrentPath.equals(pPath)) {
            // 停止播放
            if (voiceMediaPlayer != null) {
                voiceMediaPlayer.stop();
                voiceMediaPlayer.release();
                voiceMediaPlayer = null;
            }
            onPlayEnd();
            return;
        }

        isVoicePlaying = true;
        // 创建音频播放
        if (mCurrentPath == null) {
            //创建
            if (voiceMediaPlayer != null) {
                voiceMediaPlayer.release();
            }
            voiceMediaPlayer = createMediaPlayerFromAssets(pPath);
            mCurrentPath = pPath;
        } else if (!mCurrentPath.equals(pPath)) {
            //路径变了
            if (voiceMediaPlayer != null) {
                voiceMediaPlayer.release();
                voiceMediaPlayer = null;
            }
            voiceMediaPlayer = createMediaPlayerFromAssets(pPath);
            mCurrentPath = pPath;
        }

        // A missing player, from a failed load, ends the call without calling the Lua end
        // function.
        if (voiceMediaPlayer == null) {
            isVoicePlaying = false;
            Log.e(TAG, "voice media player is null");
            return;
        }

        // The player was prepared when it was built; stopping it and preparing again below returns
        // it to the prepared state before start.
        voiceMediaPlayer.stop();

        voiceMediaPlayer.setLooping(false);

        try {
            // Music is paused only if it is playing, and isMusicPlaying then tells onPlayEnd to
            // resume it.
            if (Cocos2dxHelper.isBackgroundMusicPlaying()) {
                isMusicPlaying = true;
                Cocos2dxHelper.pauseBackgroundMusic();
            }
            // 监听结束
            voiceMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                   onPlayEnd();
                }
            });
            voiceMediaPlayer.prepare();
            voiceMediaPlayer.start();
        } catch (Exception e1) {
            // Any failure still goes through onPlayEnd, so Lua gets its end callback and the music
            // resumes.
            isVoicePlaying = false;
            Log.e(TAG, "play voice: error state");
            onPlayEnd();
        }
    }

    private void onPlayEnd() {
        // Music resumes at most once per pause, because the flag is cleared here.
        if(isMusicPlaying)
        {
        	isMusicPlaying = false;
        	Cocos2dxHelper.resumeBackgroundMusic();
        }
        mCurrentPath = null;
        isVoicePlaying = false;
        if (_context != null) {
			_context.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					// The end callback carries an empty string.
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mPlayEndFunc, "");
				}
			});
		}
    }

    
    
    
    private MediaPlayer createMediaPlayerFromAssets(String pPath) {
        AssetFileDescriptor assetFileDescriptor = null;
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
        	// A leading slash means a file system path. Anything else, e.g. voice/a.mp3, is opened
        	// from the APK assets using its offset and length.
        	if(pPath.startsWith("/"))
        	{
        		mediaPlayer.setDataSource(pPath);
        	}
        	else
        	{
	            assetFileDescriptor = _context.getAssets().openFd(pPath);
	            mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
	            // The descriptor is closed once setDataSource returns, since the player no longer
	            // needs it.
	            assetFileDescriptor.close();
        	}
            // Preparing here surfaces load errors at once. On any exception, the player is
            // released and null is returned.
            mediaPlayer.prepare();
            mediaPlayer.setVolume(1.0f, 1.0f);
        } catch (Exception e){
            mediaPlayer.release();
            mediaPlayer = null;
        }
        return mediaPlayer;
    }

    
    
    
}
