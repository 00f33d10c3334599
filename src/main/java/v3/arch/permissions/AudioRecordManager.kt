/*
 * Probes the microphone by recording to a file. startRecord sets up a MediaRecorder writing AMR-NB
 * into a 3GP file at the given path and starts it; stopRecord stops it, releases it and deletes
 * that file. success ends true only if both starting and stopping worked, and stopRecord must
 * follow startRecord for the file to be removed.
 */
package v3.arch.permissions

import android.media.MediaRecorder
import java.io.File

/**
 * Records from the microphone into a throwaway file; [success] tells whether the recorder really
 * started and stopped.
 */
internal class AudioRecordManager {
    var success = false
        private set
    private var recorder: MediaRecorder? = null
    private var path: String? = null

    @Suppress("DEPRECATION")
    fun startRecord(path: String) {
        this.path = path
        // Any failure in setup, prepare or start makes success false instead of throwing.
        success = try {
            recorder = MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
                setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
                setOutputFile(path)
                prepare()
                start()
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    fun stopRecord() {
        try {
            // MediaRecorder.stop throws when no valid audio was captured, and that clears success.
            recorder?.stop()
        } catch (_: Exception) {
            success = false
        }
        recorder?.release()
        recorder = null
        // Runs after release, whatever the result, so the probe leaves no file behind.
        path?.let { File(it).delete() }
    }
}
