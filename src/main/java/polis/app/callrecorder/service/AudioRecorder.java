/*
 * Wraps a MediaRecorder for one recording. The constructor sets the source and keeps the rate and
 * the channel count. setOutputFile then picks the format and encoder from the file name and
 * applies all settings. After that, prepare, start, stop and release follow in that order, as
 * MediaRecorder requires, and the setters must all run before prepare.
 */
package polis.app.callrecorder.service;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Records one call through MediaRecorder. The container and the encoder follow the output file's
 * extension: 3gp, amr or mp4.
 */
public class AudioRecorder {
	private MediaRecorder recorder = new MediaRecorder();
	private int sampleRate;
	private int channels;

	/**
	 * The first argument asks for uncompressed recording, which is not supported: the service
	 * passes false. The audio format is the PCM encoding the service chose; MediaRecorder encodes
	 * by the output file's extension instead.
	 */
	public AudioRecorder(boolean uncompressed, int audioSource, int sampleRate, int channelConfig,
			int audioFormat) {
		recorder.setAudioSource(audioSource);
		this.sampleRate = sampleRate;
		// Only the CHANNEL_CONFIGURATION_MONO value counts as mono, and every other value gives 2
		// channels.
		channels = channelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO ? 1 : 2;
	}

	public void setOutputFile(String fileName) {
		if (fileName.endsWith(".amr")) {
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		} else if (fileName.endsWith(".mp4")) {
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		} else {
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		}
		recorder.setAudioSamplingRate(sampleRate);
		recorder.setAudioChannels(channels);
		recorder.setOutputFile(fileName);
	}

	public void prepare() throws IOException {
		recorder.prepare();
	}

	public void start() {
		recorder.start();
	}

	public void stop() {
		recorder.stop();
	}

	public void release() {
		recorder.release();
	}
}
