/*
 * Runs a pronunciation drill for one sentence. Creating the view downloads a reference recording,
 * decodes it into a private PCM file and runs the engine's batch recognition on it, which draws
 * the teacher waveform and enables recording. The record button collects microphone samples into a
 * growing buffer until it is pressed again or 30 seconds pass; recognitionHandler then feeds them
 * to the engine frame by frame, draws the student waveform and requests an assessment whose scores
 * arrive on engineHandler. Submit uploads the student samples and then, through scoreHandler,
 * averages the sub-scores into a PlayerState for the host activity. canRecord, recording and
 * hasStudentRecording decide which clicks are honoured.
 */
package app.dictation.learn;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylazo.stt.EduEng.AssessmentResult;
import com.cylazo.stt.EduEng.DIOSTT_EDU_ENG_API;
import com.cylazo.stt.EduEng.IDIOSTT_EDU_ENG_API;
import com.cylazo.stt.EduEng.RecognitionResult;
import com.cylazo.stt.Exception.APIISNotAvailableException;
import com.cylazo.stt.Exception.LicenseCheckFailException;
import com.cylazo.stt.common.AudioIn;
import com.cylazo.stt.common.AudioOut;
import com.cylazo.stt.common.CommonFunc;
import com.obvelio.realplayer.activity.R;
import com.obvelio.realplayer.activity.WatchModeActivity;
import com.obvelio.realplayer.widget.PcmNfxView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.fragment.app.Fragment;
import app.util.NetworkUtil;
import app.task.BackgroundTask;
import app.audio.Mp3Decoder;
import app.model.PlayerState;
import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPrefs;

/**
 * 발음연습 화면
 * 
 */
public class SpeechPracticeFragment extends Fragment implements
		View.OnClickListener {

	private static final String TAG = SpeechPracticeFragment.class
			.getSimpleName();

	/**
	 * Implemented by the host activity, which onAttach enforces. It is called once per submit from
	 * scoreHandler, always with a null view.
	 */
	public interface AssessmentListener {
		void onAssessmentReady(View view, int retryCount, PlayerState scoreInfo);
	}

	private String lectureNo;
	private String title;
	private String soundUrl;
	private int itemIndex;
	private int retryCount;
	
	private AssessmentListener listener;

	/**
	 * Stays null when getInstance throws in onCreate. Lifecycle methods, onViewCreated and
	 * loadBatchResult check for null before using it.
	 */
	public IDIOSTT_EDU_ENG_API engine = null;
	String recognizedText;
	/**
	 * Latest successful recognition of the student's speech. It supplies the sample count for the
	 * end-point buffer and the word positions for the student waveform.
	 */
	RecognitionResult lastResult;
	/**
	 * Student samples returned by the engine after a successful recognition, or an empty array
	 * when it returns none. It stays null until the first success, and submit uses that null to
	 * skip the upload.
	 */
	short[] userPcm = null;

	/**
	 * Reference result, replaced in DownloadMp3Task.onPostExecute by loadBatchResult(0). It is set
	 * to null when no usable reference was recognised.
	 */
	RecognitionResult serverResult = new RecognitionResult();
	/**
	 * Reference samples cut by the engine. They are set to an empty array rather than null, so the
	 * assessment check in recognitionHandler still treats the reference as loaded.
	 */
	short[] serverPcm = null;
	/**
	 * Batch results keyed by item index; only index 0 is used here. A stored null and a missing
	 * key both read back as null.
	 */
	SparseArray<RecognitionResult> resultCache = new SparseArray<RecognitionResult>();

	private View rootView;
	private ImageView teacherLine;
	private ImageView studentLine;
	private ImageView listenTeacherButton;
	private ImageView listenStudentButton;
	private ImageView recordButton;
	private ImageView submitButton;
	/**
	 * Microphone samples appended by the AudioIn callback. Its position is the number of samples
	 * recorded so far, and recognitionHandler reads from 0 up to that position.
	 */
	private ShortBuffer recordBuffer;
	private LinearLayout recordPanel;
	private ImageView recordIcon;
	private TextView recordLabel;
	PcmNfxView teacherWave = null;
	PcmNfxView studentWave = null;
	AudioOut audioOut = new AudioOut();
	private AudioIn audioIn;

	/**
	 * Result object handed to the listener. Its index and retry count are set in onCreate, and its
	 * scores are set in scoreHandler.
	 */
	private PlayerState scoreSheet;
	/**
	 * True once the reference is loaded and after each recording attempt ends. Record and
	 * teacher-listen clicks are ignored while it is false.
	 */
	boolean canRecord;
	/**
	 * True only after a successful recognition. It gates the student-listen button.
	 */
	boolean hasStudentRecording;
	boolean recording;


	/**
	 * Recreated on every startRecording. stopRecording removes the pending timeout from it, so
	 * stopRecording relies on startRecording having run first.
	 */
	private Handler timeoutHandler;
	private Runnable timeoutTask;
	private Context appContext;

	/**
	 * Slides a view from its own position one parent width to the right over duration
	 * milliseconds, speeding up. The callers pass the waveform's play time so the line travels in
	 * step with playback.
	 */
	private Animation createSlideAnimation(long duration) {
		Animation anim = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		anim.setDuration(duration);
		anim.setInterpolator(new AccelerateInterpolator());
		return anim;
	}

	/**
	 * Packs the values under the keys that onCreate reads back. The fragment then survives
	 * re-creation with the same arguments.
	 */
	public static SpeechPracticeFragment newInstance(int index, int retry, String url,
			String graph, String title, String lecNo) {

		Bundle arguments = new Bundle();
		arguments.putString("ARGUMENT_LECNO", lecNo);
		arguments.putInt("ARGUMENT_INDEX", index);
		arguments.putInt("ARGUMENT_RETRY", retry);
		arguments.putString("ARGUMENT_SOUND", url);
		arguments.putString("ARGUMENT_TITLE", title);

		SpeechPracticeFragment newInstance = new SpeechPracticeFragment();
		newInstance.setArguments(arguments);

		return newInstance;
	}

	/**
	 * w == 1 selects the teacher waveform and any other value selects the student one. Recognition
	 * and any current playback are stopped first, so only one sound plays at a time, and the
	 * playback itself runs on a new thread.
	 */
	private void playWave(int w) {
		AppLog.log(TAG, "startAPlay w = " + w);
		engine.RecognitionStop();
		stopPlayback();
		new Thread() {
			@Override
			public void run() {
				PcmNfxView wave = w == 1 ? teacherWave : studentWave;
				wave.playBufferAt(audioOut, -1, null);
			}
		}.start();
	}
	
	/**
	 * The package name followed by "_preferences" is the file Android uses for default shared
	 * preferences. getSharedPrefs therefore reads the app's ordinary settings screen values.
	 */
	private String getPrefsName() {
		return getWatchActivity().getPackageName() + "_preferences";
	}
	
	/**
	 * Scores are zeroed first so a failed attempt cannot keep the previous attempt's numbers.
	 * applySettings runs before the microphone restarts so the engine limits match the stored
	 * preferences. Stop before Start gives a fresh capture session, and the 30000 ms task calls
	 * stopRecording if the user never presses stop.
	 */
	private void startRecording() {
		AppLog.log(TAG, "startTextReconition");

		overallScore = 0;
		prosodyScore = 0;
		pronunciationScore = 0;
		timingScore = 0;
		intonationScore = 0;
		loudnessScore = 0;

		recording = true;
		canRecord = true;
		hasStudentRecording = false;

		studentWave.setVisibility(View.GONE);

		submitButton.setVisibility(View.GONE);
		listenTeacherButton
				.setImageResource(R.drawable.repeat_btn_listen);
		listenStudentButton
				.setImageResource(R.drawable.repeat_btn_listen);
		recordButton
				.setImageResource(R.drawable.repeat_btn_record_complete);
		recordPanel.setVisibility(View.VISIBLE);

		recordIcon.setImageResource(R.drawable.reconition_recording);
		recordIcon.setVisibility(View.VISIBLE);
		recordLabel.setText(getResources().getString(R.string.text_reconition_recording));

		studentWave.setProgressLine(-1);
		recordBuffer.clear();
		applySettings();
		audioIn.Stop();
		audioIn.Start();

		timeoutHandler = new Handler();
		timeoutHandler.postDelayed(timeoutTask, 30000);
	}

	/**
	 * Returns quietly before any successful recognition. It plays the engine's end-point buffer
	 * sized by EPD_sample_cnt rather than the raw recordBuffer, so only the detected speech is
	 * heard.
	 */
	private void playStudentRecording() {
		AppLog.log(TAG, "startUserPlay");
		if (lastResult == null) {
			return;
		}
		engine.RecognitionStop();
		stopPlayback();

		final short[] samples = engine
				.GetScoreEPDBuffer(lastResult.EPD_sample_cnt);
		if (samples != null && samples.length > 0) {
			new Thread() {
				@Override
				public void run() {
					audioOut.PlayBuffer(samples);
				}
			}.start();
		}
	}

	/**
	 * The timeout is removed so a manual stop is not followed by a second stop. Message 1 moves
	 * the actual recognition onto recognitionHandler.
	 */
	private void stopRecording() {
		AppLog.log(TAG, "stopTextReconition");
		timeoutHandler.removeCallbacks(timeoutTask);
		audioIn.Stop();
		recognitionHandler.sendEmptyMessage(1);
	}

	@Override
	public void onDestroyView() {
		// Leaving while recording: the microphone stops and the time limit no longer fires.
		if (recording) {
			timeoutHandler.removeCallbacks(timeoutTask);
			audioIn.Stop();
		}
		// Stops any recognition still running in the engine before the views it reports to are
		// torn down.
		if (engine != null) {
			engine.RecognitionStop();
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if (engine != null) {
			engine.RecognitionStop();
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_speak_reconition, null);

		return rootView;
	}
	
	/**
	 * Adapts a recognition result to the waveform view. getEpdPos spans from 0 to EPD_sample_cnt /
	 * 16; for example, 32000 samples give {0, 2000}.
	 */
	PcmNfxView.WordPositionSource createEpdInfo(final RecognitionResult result) {
		return new PcmNfxView.WordPositionSource() {
			@Override
			public int getWordPosition(int wordIndex, int phonemeIndex) {
				return result.word_position[wordIndex][phonemeIndex];
			}
			@Override
			public int[] getEpdPos() {
				return new int[] { 0, result.EPD_sample_cnt / 16 };
			}
		};
	}
	
	/**
	 * The context is kept for the private-file calls in fileExists, loadBatchResult and
	 * DownloadMp3Task. A host that does not implement AssessmentListener fails here rather than at
	 * submit.
	 */
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		appContext = activity;
		if (!(activity instanceof AssessmentListener)) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnRageComicSelected.");
		}
		listener = (AssessmentListener) activity;
	}

	/**
	 * Both files live in app-private storage and are overwritten for each item. batchPcm is filled
	 * only by the pre-Lollipop decode path.
	 */
	private String mp3FileName  = "server16khzPCM.mp3";
	private String pcmFileName  = "server16khzPCM.pcm";
	private short[] batchPcm = null;
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		// Without an engine (licence refused) nothing can be recorded; submit still goes on.
		if (engine != null) {
			engine.RecognitionStop();
			// From here the engine posts job, time-limit and assessment messages to engineHandler.
			engine.SetCallbackHandler(engineHandler);
		}
		teacherLine = (ImageView) rootView
				.findViewById(R.id.speak_teacher_line);
		studentLine = (ImageView) rootView
				.findViewById(R.id.speak_student_line);
		listenTeacherButton = (ImageView) rootView
				.findViewById(R.id.repeat_listen_button);
		listenTeacherButton.setOnClickListener(this);
		listenStudentButton = (ImageView) rootView
				.findViewById(R.id.repeat_my_listen_button);
		listenStudentButton.setOnClickListener(this);
		submitButton = (ImageView) rootView
				.findViewById(R.id.repeat_submit);
		submitButton.setOnClickListener(this);
		recordPanel = (LinearLayout) rootView
				.findViewById(R.id.reconition_record);
		recordIcon = (ImageView) rootView
				.findViewById(R.id.image_reconition_record);
		recordLabel = (TextView) rootView
				.findViewById(R.id.text_reconition_record);

		teacherWave = (PcmNfxView) rootView
				.findViewById(R.id.speak_teacher_pronunciation);
		studentWave = (PcmNfxView) rootView
				.findViewById(R.id.speak_student_pronunciation);
		
		// Files from a previous item are deleted before the download starts. Otherwise, if this
		// download failed, loadBatchResult would find the old PCM file and recognise the wrong
		// reference.
		if (soundUrl != null && soundUrl.length() > 0) {
			if (fileExists(pcmFileName)) {
				boolean pcmDeleted=appContext.deleteFile(pcmFileName);
				AppLog.log(TAG,"strInternalPCM = " + pcmDeleted);
			}
			if (fileExists(mp3FileName)) {
				boolean mp3Deleted=appContext.deleteFile(mp3FileName);
				AppLog.log(TAG,"strServerMP3 = " + mp3Deleted);
			}
			new DownloadMp3Task().execute(soundUrl);
		}

		// The starting capacity is 16000 * 60 * 10 = 9,600,000 shorts. onGetBuffer doubles it when
		// more is needed.
		recordBuffer = ShortBuffer.allocate(16000 * 60 * 10);
		audioIn = new AudioIn();
		audioIn.setAudioInUSEcallback(new AudioIn.AudioInUSEcallback() {
			@Override
			public void onStart() {
			}

			@Override
			public void onGetBuffer(short[] buffer) {

				// Grows when the next chunk would reach capacity, copying samples 0..position into
				// a buffer twice as large. For example, capacity 9,600,000, position 9,599,500 and
				// an 800-sample chunk give 9,600,300 ≥ capacity, so the data moves into a
				// 19,200,000 buffer. Because the test uses <=, a chunk that would exactly fill the
				// buffer also triggers growth.
				if (recordBuffer.capacity() <= recordBuffer.position()
						+ buffer.length) {
					ShortBuffer newrBuffer = ShortBuffer
							.allocate(recordBuffer.capacity() * 2);
					recordBuffer.limit(recordBuffer.position());
					recordBuffer.position(0);
					newrBuffer.put(recordBuffer);
					recordBuffer = newrBuffer;
				}
				recordBuffer.put(buffer);
				recordBuffer.position();
			}

			@Override
			public void onStop() {
			}
		});

		recordButton = (ImageView) rootView
				.findViewById(R.id.repeat_record_button);
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLog.log(TAG,"imageRecord bRecording = " + recording);
				// Ignored until DownloadMp3Task has loaded a reference. It is also ignored while
				// the engine handler has disabled recording.
				if (!canRecord) {
					return;
				}

				if (recording) {
					stopRecording();
				} else {
					startRecording();
				}
			}
		});

		// Fires 30 seconds after startRecording and ends the take as if stop had been pressed.
		timeoutTask = new Runnable() {
			@Override
			public void run() {
				stopRecording();
			}
		};
	}

	public boolean fileExists( String fname ) {
		Context context = appContext;
		File file = context.getFileStreamPath(fname);
		return file.exists();
	}
	
	/**
	 * Halts playback and then blocks the caller for 20 ms. Every caller goes on to start a new
	 * playback or returns.
	 */
	protected void stopPlayback() {
		audioOut.PlayStop();
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
		}
	}
	
	/**
	 * Returns the cached result when present. Otherwise it runs batch recognition on the
	 * reference: from the PCM file on Lollipop and later, or from batchPcm in memory on older
	 * systems. It returns null when the file is missing or the engine reports anything but
	 * success. As a side effect it sets serverPcm. Because a failed run stores nothing, the next
	 * call tries recognition again.
	 */
	RecognitionResult loadBatchResult(int index) {
		RecognitionResult res = resultCache.get(index);
		if (res == null && engine != null) {
			Context context = appContext;
			File file = context.getFileStreamPath(pcmFileName);
			if (!file.exists()) {
				AppLog.log(TAG,"strInternalPCM = exists");
				return null;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				try {
					// Level, target text and RT_Init are applied before RecognitionBatch in this
					// order on both paths, matching the setup recognitionHandler does before frame
					// recognition.
					engine.SetLevel(0);
					engine.SetText(1, title);
					engine.RT_Init();
					short[] pcm2 = CommonFunc.readPCMFilebyte(file
							.getAbsolutePath());
					if (engine.RecognitionBatch(pcm2) == IDIOSTT_EDU_ENG_API.S_ENG_RECOG_SUCCESS) {
						res = engine.GetBatchResultScore();
						if (res != null) {
							AppLog.log(TAG, "res != null");
							resultCache.put(index, res);
						} else {
							AppLog.log(TAG, "res == null");
							resultCache.put(index, null);
						}
						serverPcm = res == null ? null : engine.GetScoreEPDBuffer(res.EPD_sample_cnt);
						if (serverPcm == null) {
							serverPcm = new short[0];
						}
					}
				} catch (IOException e) {
					return null;
				}
			} else {
				engine.SetLevel(0);
				engine.SetText(1, title);
				engine.RT_Init();
				if (engine.RecognitionBatch(batchPcm) == IDIOSTT_EDU_ENG_API.S_ENG_RECOG_SUCCESS) {
					res = engine.GetBatchResultScore();
					if (res != null) {
						AppLog.log(TAG, "res != null");
						resultCache.put(index, res);
					} else {
						AppLog.log(TAG, "res == null");
						resultCache.put(index, null);
					}
					serverPcm = res == null ? null : engine.GetScoreEPDBuffer(res.EPD_sample_cnt);
					if (serverPcm == null) {
						serverPcm = new short[0];
					}
				}
			}
			
			// Reads the result back from the cache, so the method returns null whenever the
			// recognition above did not store a result.
			res = resultCache.get(index);
		}
		return res;
	}

	private List<Integer> bracketpos = new ArrayList<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if ( getArguments() != null) {
			lectureNo = getArguments().getString("ARGUMENT_LECNO");
			itemIndex = getArguments().getInt("ARGUMENT_INDEX");
			retryCount = getArguments().getInt("ARGUMENT_RETRY");
			soundUrl = getArguments().getString("ARGUMENT_SOUND");
			title = getArguments().getString("ARGUMENT_TITLE");
			title = title.replaceAll(" ", ";");
			title = title.replaceAll("’", "\'");
			title += ";";
			title = title.replaceAll(";;", ";");

			AppLog.log(TAG, "mEngTitle = "+title);

			canRecord = false;
			hasStudentRecording = false;
			recording = false;
			
			// Initialize the data container.
			scoreSheet = new PlayerState();
			scoreSheet.setIndex(itemIndex);
			scoreSheet.setRetryCount(retryCount);
			// Starts with the grade string D+. It stays that way in this class, since scoreHandler
			// sets only numeric scores.
			scoreSheet.setScoreData("D+");

			// getInstance can reject the call on a missing API or a failed licence check. The
			// exceptions are only printed, leaving engine null.
			try {
				engine = DIOSTT_EDU_ENG_API.getInstance();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (APIISNotAvailableException e) {
				e.printStackTrace();
			} catch (LicenseCheckFailException e) {
				e.printStackTrace();
			}
		}

	}

	SharedPreferences getSharedPrefs() {
		return getWatchActivity().getSharedPreferences(getPrefsName(),
				Context.MODE_MULTI_PROCESS);
	}

	WatchModeActivity getWatchActivity() {
		return (WatchModeActivity) getActivity();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	int timeLimit = 600;
	int level = 1;
	int pauseThreshold = 50;
	int voiceProfile = 7;

	/**
	 * w_thres and w_gender are stored as strings and parsed, so a non-numeric value throws
	 * NumberFormatException; w_frame and w_gpause are stored as ints. With the default 30 for
	 * w_frame, the student waveform gets 30 * 16000 = 480,000 frames as its maximum.
	 */
	void applySettings() {
		level = Integer.parseInt(getSharedPrefs().getString("w_thres","1"));
		voiceProfile = Integer.parseInt(getSharedPrefs().getString("w_gender","7"));
		timeLimit = getSharedPrefs().getInt("w_frame",30);
		pauseThreshold = getSharedPrefs().getInt("w_gpause",500);
		engine.SetVoiceProfile(voiceProfile);
		engine.SetLevel(level);
		engine.SetTimeLimit(timeLimit);
		engine.SetPauseThreshold(pauseThreshold);

		studentWave.resetState();
		studentWave.setMaxFrameCount(timeLimit * 16000);
	}

	/**
	 * Filled by ASSESSMENT_END, zeroed on every new take and on a failed recognition, and combined
	 * in scoreHandler.
	 */
	int overallScore = 0;
	int prosodyScore = 0;
	int pronunciationScore = 0;
	int timingScore = 0;
	int intonationScore = 0;
	int loudnessScore = 0;

	/**
	 * Without a network connection it shows an alert and never reaches scoreHandler. Otherwise it
	 * posts lecno, a JSON data field with the token, and file as the Arrays.toString text of
	 * userPcm, such as "[12, -4, 0]". The post happens only when a token exists. onPostExecute
	 * always sends message 2, so the scores reach the listener whether or not the upload
	 * succeeded.
	 */
	public void sendUserPcm() {
		AppLog.log(TAG, "sendUserPCM");
		if(!NetworkUtil.isConnected(appContext))
		{
			NetworkUtil.showAlert(getActivity(), R.string.network_error, R.string.no_network_connection);
			return;
		}

		backgroundTask = new BackgroundTask(getActivity());
		backgroundTask
				.setListener(new BackgroundTask.BackgroundTaskListener() {

					@Override
					public void onPreExecute(BackgroundTask backgroundTask) {
						AppLog.log(TAG, "sendUserPCM onAsyncTaskPreExecute");
					}

					@Override
					public void doInBackground(BackgroundTask backgroundTask) {
						AppLog.log(TAG,
								"sendUserPCM onAsyncTaskDoInBackground");
						HttpURLConnection connection;
						URL url;
						try {
							url = new URL(AppConfig.sendPcmUrl);
							connection = (HttpURLConnection) url
									.openConnection();

							// A 15 s connect timeout and a 10 s read timeout apply. A timeout
							// surfaces as an IOException that is only printed.
							connection.setReadTimeout(10000);
							connection.setConnectTimeout(15000);
							connection.setRequestMethod("POST");
							connection.setDoInput(true);
							connection.setDoOutput(true);
							String token = AppPrefs.getToken();
							String data = String.format("{\"token\":\"%s\"}",
									token);
							if (token != null) {
								String postData = URLEncoder
										.encode("lecno", "UTF-8")
										+ "="
										+ URLEncoder.encode(
												lectureNo, "UTF-8")
										+ "&"
										+ URLEncoder.encode("data",
												"UTF-8")
										+ "="
										+ URLEncoder.encode(data,
												"UTF-8")
										+ "&"
										+ URLEncoder.encode("file",
												"UTF-8")
										+ "="
										+ Arrays.toString(userPcm);
								AppLog.log(TAG, "postData =  : "
										+ postData.length());
								OutputStream os = connection
										.getOutputStream();
								BufferedWriter writer = new BufferedWriter(
										new OutputStreamWriter(os,
												"UTF-8"));
								writer.write(postData);
								writer.flush();
								writer.close();
								InputStream iStream = connection
										.getInputStream();
								BufferedReader reader = new BufferedReader(
										new InputStreamReader(iStream,
												"UTF-8"));
								// Response lines are joined without separators. The JSON is parsed
								// only when the text contains "result".
								String sb = "";
								String readed;
								while ((readed = reader.readLine()) != null)
									sb += readed;
								AppLog.log(TAG, "response = " + sb);
								try {
									JSONObject json;
									int idx = sb.indexOf("result");
									if (idx > -1) {
										json = new JSONObject(
												sb);
										String result = json
												.getString("result");
										if (result
												.equalsIgnoreCase("ok")) {
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// read the response end
								reader.close();
								iStream.close();
								// clean up
								connection.disconnect();
								os.close();
							}
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onProgressUpdate(BackgroundTask backgroundTask) {
						AppLog.log(TAG,
								"sendUserPCM onAsyncTaskProgressUpdate");
					}

					@Override
					public void onPostExecute(BackgroundTask backgroundTask) {
						AppLog.log(TAG,
								"sendUserPCM onAsyncTaskPostExecute");
						scoreHandler.sendEmptyMessage(2);
					}
				});

		backgroundTask.execute();
	}

	BackgroundTask backgroundTask;
	/**
	 * Messages come from the engine registered in onViewCreated. A time-limit message re-enables
	 * recording without a student take. ASSESSMENT_END copies the sub-scores only when msg.obj
	 * carries a result; otherwise the values zeroed by startRecording remain.
	 */
	public Handler engineHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case IDIOSTT_EDU_ENG_API.M_ENG_THREAD_JOB_START:
				AppLog.log(TAG, "IDIOSTT_EDU_ENG_API.M_ENG_THREAD_JOB_START");
				getWatchActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						studentWave.resetState();
						studentWave.setProgressLine(-1);
					}
				});
				recordIcon.setImageResource(R.drawable.reconition_recording);
				recordLabel.setText(getResources().getString(
						R.string.text_reconition_recording));
				listenStudentButton
						.setImageResource(R.drawable.repeat_btn_listen);
				break;

			case IDIOSTT_EDU_ENG_API.M_ENG_THREAD_JOB_END:
				AppLog.log(TAG, "IDIOSTT_EDU_ENG_API.M_ENG_THREAD_JOB_END");
				getWatchActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						studentWave.setProgressLine(-2);
					}
				});
				break;

			case IDIOSTT_EDU_ENG_API.M_ENG_RECORD_TIMELIMIT:
				AppLog.log(TAG, "RecordTimeLimit timelimit" + msg.arg1 + " | "
						+ msg.arg2);
				recordPanel.setVisibility(View.VISIBLE);
				recordLabel.setText(getResources().getString(
						R.string.text_reconition_record_fail));
				recordButton.setImageResource(R.drawable.repeat_btn_record_start);
				listenStudentButton.setImageResource(R.drawable.repeat_btn_listen);
				canRecord = true;
				hasStudentRecording = false;
				break;

			case IDIOSTT_EDU_ENG_API.M_ENG_ASSESSMENT_END:
				AssessmentResult assessmentResult = null;
				if (msg.obj != null) {
					assessmentResult = (AssessmentResult) msg.obj;
				}

				if (assessmentResult != null) {
					AppLog.log(TAG,
							"MESSAGE_ASSESSMENT_END ok");

					overallScore = assessmentResult.overall;
					pronunciationScore = assessmentResult.pronunciation_score;
					timingScore = assessmentResult.timing_score;
					intonationScore = assessmentResult.intonation_score;
					loudnessScore = assessmentResult.loudness_score;
					prosodyScore = assessmentResult.prosody_score;
				} else {
					AppLog.log(
							TAG,
							"MESSAGE_ASSESSMENT_END failed");

				}
				AppLog.log(TAG,
						"MESSAGE_ASSESSMENT_END " + msg.arg1 + " | " + msg.arg2);
				break;
			}
		}
	};

	/**
	 * Message 1, sent by stopRecording, runs recognition over the recorded samples. An empty
	 * buffer ends the handler without changing any state, so recording stays true and the next
	 * press calls stopRecording again.
	 */
	public Handler recognitionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (recordBuffer.position() <= 0) {
					return;
				}

				// Samples are sent in 800-sample frames while frameStartIdx < totalSize - 800, and
				// the frame that reaches totalSize - 800 carries the end flag. With totalSize
				// 4000, frames start at 0, 800, 1600 and 2400, and the one at 2400 is flagged
				// last. With totalSize ≤ 800 no frame is sent and result stays 0.
				int oneFrameSize = 800;
				int result = 0;
				Boolean end_of_frames = false;

				final short[] arrRecordFrame = new short[oneFrameSize];

				int totalSize = recordBuffer.position();
				recordBuffer.position(0);

				// The pause threshold is raised to 2500 only for this pass and restored after the
				// loop. The level set here is replaced on the next take by applySettings.
				int oldPauseThreshold = engine.GetPauseThreshold();
				engine.SetPauseThreshold(2500);
				engine.SetLevel(1);

				engine.SetText(1, title);
				The_ForFrame: for (int frameStartIdx = 0; frameStartIdx < totalSize
						- oneFrameSize; frameStartIdx += oneFrameSize) {
					end_of_frames = false;
					if (frameStartIdx + oneFrameSize >= totalSize
							- oneFrameSize)
						end_of_frames = true;

					// input one buffer
					recordBuffer.get(arrRecordFrame, 0, oneFrameSize);

					result = engine.RecognitionFrame(arrRecordFrame,
							end_of_frames);
					// The loop stops as soon as the engine reports anything but still recording,
					// such as success or rejection.
					if (result != IDIOSTT_EDU_ENG_API.S_ENG_FRAME_RECORDING)
						break The_ForFrame;
				}
				engine.SetPauseThreshold(oldPauseThreshold);
				switch (result) {
				case IDIOSTT_EDU_ENG_API.S_ENG_RECOG_SUCCESS:
					AppLog.log(TAG,
							"DIOSTT_EDU_ENG_API.S_ENG_RECOG_SUCCESS");
					RecognitionResult res = engine.GetFrameResultScore();

					userPcm = null;
					lastResult = res;
					recognizedText = title;

					{

						userPcm = engine
								.GetScoreEPDBuffer(lastResult.EPD_sample_cnt);
						if (userPcm == null) {
							userPcm = new short[0];
						}
					}

					// The student waveform is built on the UI thread from the result's word
					// positions and the engine's cut samples.
					getWatchActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (userPcm != null) {
								PcmNfxView.WordPositionSource wordPositions = createEpdInfo(lastResult);
								studentWave.appendPcmWithResult(wordPositions,
										userPcm);

								studentWave.setVisibility(View.VISIBLE);
								studentWave.invalidate();
							}
						}
					});

					// real-time assessment 하는 부분
					result = lastResult.result_cnt;

					// Assessment needs the reference samples, which stay null when the reference
					// never loaded. The scores then arrive on engineHandler as ASSESSMENT_END.
					if (((serverPcm != null )&& (userPcm != null))) {
						engine.Assessment(serverResult, serverPcm,
								lastResult, userPcm);
					}

					recordPanel.setVisibility(View.GONE);
					listenTeacherButton
							.setImageResource(R.drawable.repeat_btn_listen_active);
					recordButton
							.setImageResource(R.drawable.repeat_btn_record_start);
					listenStudentButton
							.setImageResource(R.drawable.repeat_btn_listen_active);

					submitButton.setVisibility(View.VISIBLE);

					recording = false;
					canRecord = true;
					hasStudentRecording = true;
					break;
				// On rejection or any other status the scores are cleared and the failure text is
				// shown. Submit stays visible, so zero scores can still be sent, and recording is
				// allowed again.
				default:
					if (result == IDIOSTT_EDU_ENG_API.S_ENG_RECOG_REJECT) {
						AppLog.log(TAG,
								"DIOSTT_EDU_ENG_API.S_ENG_RECOG_REJECT");
					} else {
						AppLog.log(TAG,
								"default");
					}
					// fail reset
					overallScore = 0;
					prosodyScore = 0;
					pronunciationScore = 0;
					timingScore = 0;
					intonationScore = 0;
					loudnessScore = 0;

					listenTeacherButton
							.setImageResource(R.drawable.repeat_btn_listen_active);
					recordButton
							.setImageResource(R.drawable.repeat_btn_record_start);
					listenStudentButton
							.setImageResource(R.drawable.repeat_btn_listen);

					recordPanel.setVisibility(View.VISIBLE);
					recordIcon.setVisibility(View.GONE);
					recordLabel
							.setText(getResources()
									.getString(
											R.string.text_reconition_record_fail));
					submitButton.setVisibility(View.VISIBLE);
					recording = false;
					canRecord = true;
					hasStudentRecording = false;
					break;
				}
				break;
			}
		}
	};

	/**
	 * Message 2 averages five sub-scores with integer division; for example, 80 + 70 + 90 + 60 +
	 * 75 = 375 gives 75. The loudness score goes to accent, prosody to accuracy and timing to
	 * speed, and the sheet is then handed to the listener.
	 */
	public Handler scoreHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2: {
				overallScore = (loudnessScore + prosodyScore + intonationScore
						+ pronunciationScore + timingScore) / 5;
				scoreSheet.setAccent(loudnessScore);
				scoreSheet.setAccuracy(prosodyScore);
				scoreSheet.setIntonation(intonationScore);
				scoreSheet.setPronunciation(pronunciationScore);
				scoreSheet.setScore(overallScore);
				scoreSheet.setSpeed(timingScore);

				AppLog.log(TAG, "nLoudness = " + loudnessScore);
				AppLog.log(TAG, "nPresody = " + prosodyScore);
				AppLog.log(TAG, "nIntonation = " + intonationScore);
				AppLog.log(TAG, "nPronunciation = " + pronunciationScore);
				AppLog.log(TAG, "nTiming = " + timingScore);
				AppLog.log(TAG, "nOverAll = " + overallScore);

				listener.onAssessmentReady(null, retryCount, scoreSheet);
			}
				break;
			}
		}
	};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Needs a loaded reference, and does nothing while audioOut.playOn is 1. The slide
		// animation lasts the teacher waveform's play time, so the line reaches the edge when
		// playback ends.
		case R.id.repeat_listen_button:
			AppLog.log(TAG,"repeat_listen_button");
			if (!canRecord) {
				return;
			}
			if (audioOut.playOn == 1) {
				return;
			}
			AppLog.log(TAG,"waveViewTeacher = " + teacherWave.getPlayTotalTime());
			teacherLine.startAnimation(createSlideAnimation(teacherWave
					.getPlayTotalTime()));
			if (audioOut.playOn == 0) {
				playWave(1);
			} else {
				stopPlayback();
			}
			break;
		// Ignored while recording or before a successful take, so playStudentRecording always has
		// a lastResult here.
		case R.id.repeat_my_listen_button:
			if (recording) {
				return;
			}
			if (!hasStudentRecording) {
				return;
			}
			if (audioOut.playOn == 1) {
				return;
			}
			AppLog.log(TAG, "waveViewStudent = " + studentWave.getPlayTotalTime());
			studentLine.startAnimation(createSlideAnimation(studentWave
					.getPlayTotalTime()));
			if (audioOut.playOn == 0) {
				playStudentRecording();
			} else {
				stopPlayback();
			}
			break;
		// Without a recognised take there is nothing to upload, so the current scores go straight
		// to scoreHandler.
		case R.id.repeat_submit:
			if (userPcm == null) {
				scoreHandler.sendEmptyMessage(2);
				return;
			}
			sendUserPcm();		
			break;
		}
	}

	/**
	 * Downloads the reference MP3 to mp3FileName and decodes it to pcmFileName on a background
	 * thread. onPostExecute then recognises it on the main thread. When AppConfig.useMobileSound
	 * is set, every "basic" in the URL becomes "mobile". Download errors are only logged, so
	 * decoding still runs on whatever file exists.
	 */
	class DownloadMp3Task extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AppLog.log(TAG, "DownloadMp3FromURL = onPreExecute");
		}

		@Override
		protected String doInBackground(String... sound_url) {
			try {
				InputStream is = null;
				FileOutputStream fos = null;
				Context context = appContext;
				try {
					String urlString = sound_url[0];
					if (AppConfig.useMobileSound) {
						urlString = urlString.replaceAll("basic",
								"mobile");
					}
					URL url = new URL(urlString);
					String fn = mp3FileName;
					URLConnection connection = url.openConnection();
					connection.connect();
					is = connection.getInputStream();
					fos = context.openFileOutput(fn, Context.MODE_PRIVATE);
					byte[] buffer = new byte[1024];
					int bytesRead = 0;
					while ((bytesRead = is.read(buffer)) != -1) {
						fos.write(buffer, 0, bytesRead);
					}

				} catch (IOException e) {
					AppLog.log(TAG, e.getMessage());
				} finally {
					if (fos != null) {
						fos.close();
					}
					if (is != null) {
						is.close();
					}
				}
				AppLog.log(TAG, "fileMP3 start");
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					MediaExtractor m_extractor = new MediaExtractor();
					MediaCodec codec = null;
					try {
						File file = context.getFileStreamPath(mp3FileName);
						AppLog.log(TAG, "fileMP3 = " + file.getAbsolutePath());
						m_extractor.setDataSource(file.getAbsolutePath());
						// Uses track 0 of the file, both for the decoder's MIME type and for the
						// samples read.
						MediaFormat format = m_extractor.getTrackFormat(0);
						m_extractor.selectTrack(0);
						codec = MediaCodec.createDecoderByType(format
								.getString(MediaFormat.KEY_MIME));
						codec.configure(format, null, null, 0);
						codec.start();

					} catch (IOException e) {
						e.printStackTrace();
					}
					AppLog.log(TAG, "fileMP3 done");
					FileOutputStream out = null;
					try {
						out = context.openFileOutput(pcmFileName,
								Context.MODE_PRIVATE);
						List<Byte> bbbuffer = new ArrayList<Byte>();
						boolean sawInputEOS = false;
						while (true) {
							// Without a free input buffer, or after the end is queued, the pass
							// only drains output, which frees the codec's buffers.
							int inputIndex = sawInputEOS ? -1 : codec.dequeueInputBuffer(10000);
							if (inputIndex >= 0) {
								int sampleSize = 0;
								ByteBuffer buf = codec.getInputBuffer(inputIndex);
								sampleSize = m_extractor.readSampleData(buf, 0);

								if (sampleSize == -1) {
									// The end goes in like a sample; the output up to it is
									// still written.
									sawInputEOS = true;
									codec.queueInputBuffer(inputIndex, 0, 0, 0,
											MediaCodec.BUFFER_FLAG_END_OF_STREAM);
								} else {
									long timeStamp = m_extractor.getSampleTime();
									int sampleFlags = m_extractor.getSampleFlags();

									m_extractor.advance();
									codec.queueInputBuffer(inputIndex, 0, sampleSize,
											timeStamp, sampleFlags);
								}
							}

							MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
							int outputIndex;

							// Each decoded chunk is written as raw bytes in the decoder's output
							// order. The loop ends only when the end-of-stream flag comes out of
							// the decoder.
							outputIndex = codec.dequeueOutputBuffer(info, 10000);
							ByteBuffer buffer;
							if (outputIndex >= 0) {
								buffer = codec.getOutputBuffer(outputIndex);
								byte[] bb = new byte[info.size];
								buffer.get(bb);

								out.write(bb);
								codec.releaseOutputBuffer(outputIndex, false);
								// Returning from inside the try still runs the finally block,
								// which stops and releases the codec and the extractor.
								if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
									AppLog.log("write", "done");
									out.flush();
									out.close();
									return null;
								}
							}
						}
					} catch (Exception e2) {
						e2.printStackTrace();
					} finally {
						if (codec != null) {
							codec.stop();
							codec.release();
						}
						m_extractor.release();
						if (out != null) {
							out.close();
						}
					}
				}else {
					MediaExtractor m_extractor = new MediaExtractor();
					try {
						File file = context.getFileStreamPath(mp3FileName);
						AppLog.log(TAG, "fileMP3 = " + file.getAbsolutePath());
						m_extractor.setDataSource(file.getAbsolutePath());

						Mp3Decoder m_mp3 = new Mp3Decoder();
						m_mp3.setResampleEnabled(true);
						// The decoder resamples, and the shorts are kept in batchPcm because
						// loadBatchResult feeds them to the engine directly on these systems. The
						// file is written only so the existence check there passes.
						batchPcm = m_mp3.decode(m_extractor);

						FileOutputStream outputStream = context.openFileOutput(pcmFileName, Context.MODE_PRIVATE);
						DataOutputStream dos = new DataOutputStream(outputStream);
						for(short d : batchPcm) {
							// DataOutputStream writes each short big-endian.
							dos.writeShort(d);
						}

						dos.flush();
						dos.close();
						outputStream.flush();
						outputStream.close();

					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			} catch (Exception e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			AppLog.log(TAG, "DownloadMp3FromURL = onPostExecute");
			// When no reference result is recognised, canRecord stays false, so the record and
			// teacher-listen buttons keep ignoring clicks. On success the teacher waveform is
			// drawn, recording is enabled and the reference plays once with its progress
			// animation.
			serverResult = loadBatchResult(0);
			if ((serverResult == null)
					|| (serverResult.result_cnt == 0)) {
				teacherWave.resetState();
				serverResult = null;
				AppLog.log(TAG, "LoadHCIReference return");
				return;
			}
			PcmNfxView.WordPositionSource wordPositions = createEpdInfo(serverResult);
			teacherWave.appendPcmWithResult(wordPositions, serverPcm);

			teacherWave.setVisibility(View.VISIBLE);
			teacherWave.invalidate();

			listenTeacherButton
					.setImageResource(R.drawable.repeat_btn_listen_active);
			recordButton.setImageResource(R.drawable.repeat_btn_record_start);

			canRecord = true;			
			if (audioOut.playOn == 0) {
				playWave(1);
				AppLog.log(TAG,"waveViewTeacher = " + teacherWave.getPlayTotalTime());
				teacherLine.startAnimation(createSlideAnimation(teacherWave.getPlayTotalTime()));
			} else {
				stopPlayback();
			}
		}
	}
}
