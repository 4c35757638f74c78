/*
 * Shows a live video stream from a TUTK Nebula device inside an Expo view. start() runs a
 * background thread that initializes the SDK modules, binds and connects to the device, opens an
 * AV channel and asks for video. That thread then blocks while RecvAVThread receives frames, and
 * when the receive loop ends it tears the session down in reverse order and deinitializes the
 * modules. Frames are routed by a codec id read from the first frame's info header: MJPEG is drawn
 * on the SurfaceView canvas, and H.264 and HEVC are decoded by MediaCodec onto the view's surface.
 * The UI-thread surface callbacks and the receive thread share mSurface, mSurfaceReady and
 * mRunning, and results reach JavaScript through the onLog, onConnected, onDisconnect and
 * onScreenShot events.
 */
package com.gartelor.tutk

import expo.modules.kotlin.AppContext

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.PixelCopy
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.LinearLayout

import com.tutk.IOTC.AVAPIs
import com.tutk.IOTC.IOTCAPIs
import com.tutk.IOTC.NebulaAPIs
import com.tutk.IOTC.NebulaAbort
import com.tutk.IOTC.St_AVClientStartInConfig
import com.tutk.IOTC.St_AVClientStartOutConfig
import com.tutk.IOTC.St_SInfoEx
import com.tutk.IOTC.TUTKGlobalAPIs
import com.tutk.IOTC.TUTKRegion

import expo.modules.kotlin.views.ExpoView

import expo.modules.kotlin.viewevent.EventDispatcher

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Hosts a full-size SurfaceView showing MJPEG frames drawn on a canvas or H.264 and HEVC frames
 * rendered by MediaCodec. start() connects and streams until stop() or a fatal error.
 */
class GartelorTutkView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
    /**
     * Only SERVER_BIND is handled by bindAndCreateClientContext; any other value makes it log and
     * return -1.
     */
    enum class BindType {
        ALREADY_BOUND, SERVER_BIND, LOCAL_BIND,
    }

    /**
     * Rotation in degrees. MJPEG frames get it through the draw matrix on every frame, while H.264
     * and HEVC get it through the MediaFormat rotation key, which is read only when a decoder is
     * configured.
     */
    private var mRotateDegree: Int = 0
    /**
     * Set once RecvAVThread has been started; stop() reads it to decide whether to deinitialize
     * the SDK itself or leave that to the start() thread.
     */
    private var mStartListenAV = false
    /**
     * Main run flag: set by start(), cleared by stop(), and read by the start thread, on each pass
     * of the receive loop and during codec work; volatile so the background threads see the
     * change.
     */
    @Volatile var mRunning = false
    private var mUseLanSearch = false
    /**
     * Surface of the SurfaceView, written by the holder callbacks and passed to
     * MediaCodec.configure on the receive thread; null while no surface exists.
     */
    var mSurface: Surface? = null
    /**
     * Gates rendering: MJPEG frames are dropped and MediaCodec configuration is deferred while
     * this is false.
     */
    @Volatile private var mSurfaceReady = false
    /**
     * Event dispatchers backing the view's JavaScript events; each call sends the given map as the
     * event payload.
     */
    private val onLog by EventDispatcher()
    private val onConnected by EventDispatcher()
    private val onDisconnect by EventDispatcher()
    private val onScreenShot by EventDispatcher()
    /**
     * Child view that fills this view; its holder supplies the canvas for MJPEG and the surface
     * for MediaCodec, and it is the source for screenshots.
     */
    internal val mSurfaceView: SurfaceView
    protected val TAG = "NebulaClientAV"
    private var mLicenseKey = ""
    private var mUdid = ""
    private var mPinCode = ""
    private var mAmToken = ""
    private var mRentRealm = ""
    private var mRegion = ""
    /**
     * Never reassigned in this class, so binding always takes the SERVER_BIND branch.
     */
    private var mBindType: BindType = BindType.SERVER_BIND
    /**
     * Expected stream size. Both values feed the decoder format, where the larger one becomes the
     * width, and they also set the screenshot bitmap size.
     */
    private var mResolutionWidth = 1280
    private var mResolutionHeight = 720
    /**
     * Cancellation token passed to the bind and connect calls. start() makes a new one so an abort
     * from an earlier stop() does not carry over, and stop() calls abort() on it.
     */
    var mAbort = NebulaAbort()

    init {
        mSurfaceView =
            SurfaceView(context).apply {
                layoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                    )

                // The callbacks keep mSurface and mSurfaceReady in step with the surface lifetime,
                // so the receive thread only renders or configures a codec while a surface exists.
                holder.addCallback(
                    object : SurfaceHolder.Callback {
                        override fun surfaceCreated(holder: SurfaceHolder) {
                            mSurface = holder.surface
                            mSurfaceReady = true
                        }

                        override fun surfaceChanged(
                            holder: SurfaceHolder,
                            format: Int,
                            width: Int,
                            height: Int,
                        ) {
                        }

                        // After this, MJPEG frames are skipped, and a decoder that has not been
                        // configured yet waits for a later surfaceCreated.
                        override fun surfaceDestroyed(holder: SurfaceHolder) {
                            mSurfaceReady = false
                            mSurface = null
                        }
                    },
                )
            }

        addView(mSurfaceView)
    }

    /**
     * Logs under TAG and forwards the same text to JavaScript as an onLog event with a message
     * field; it is called from start(), stop() and both background threads.
     */
    fun print(msg: String) {
        Log.d(TAG, msg)
        onLog(
            mapOf(
                "message" to msg,
            ),
        )
    }

    /**
     * The setters only store values, and the connection settings take effect at the next start().
     * Rotation and resolution are read again each time a decoder is configured, an MJPEG frame is
     * drawn or a screenshot is taken.
     */
    fun setUDID(udid: String) {
        mUdid = udid
    }

    fun setRegion(region: String) {
        mRegion = region
    }

    fun setPinCode(pinCode: String) {
        mPinCode = pinCode
    }

    fun setAmToken(amToken: String) {
        mAmToken = amToken
    }

    fun setRentRealm(rentRealm: String) {
        mRentRealm = rentRealm
    }

    fun setLicenseKey(key: String) {
        mLicenseKey = key
    }

    fun setResolutionWidth(value: Int) {
        mResolutionWidth = value
    }

    fun setResolutionHeight(value: Int) {
        mResolutionHeight = value
    }

    fun setRotateDegree(value: Int) {
        mRotateDegree = value
    }

    /**
     * Runs the whole connection on the start thread and blocks until streaming ends. The steps run
     * in order: bind, connect, session check, AV client start, start-video request, then receive.
     * Each failure releases only what was created up to that point (context, then session, then AV
     * client) and reports its negative code through onDisconnect. On a normal end, teardown runs
     * in the reverse order of creation.
     */
    private fun clientStart() {
        val clientCtxArray = LongArray(1) // receives the Nebula client context
        val bindResult = bindAndCreateClientContext(clientCtxArray)
        // Binding already deletes the context on its own failures, so nothing is released here.
        if (bindResult < 0) {
            onDisconnect(
                mapOf("errorCode" to bindResult),
            )
            return
        }

        val clientCtx = clientCtxArray[0]
        // Opens the IOTC session over the Nebula context with the stored token and realm. A
        // negative result is an error code; otherwise it is the session id used by every later
        // call.
        val sid = IOTCAPIs.IOTC_Client_Connect_By_Nebula(clientCtx, mAmToken, mRentRealm, 60000, mAbort)
        print("IOTC_Client_Connect_By_Nebula: $sid")
        if (sid < 0) {
            NebulaAPIs.Nebula_Client_Delete(clientCtx)
            onDisconnect(
                mapOf("errorCode" to sid),
            )
            return
        }

        // Session details are read only to be logged, but a failure still ends the connection.
        val dumpResult = dumpIOTCSessionInfo(sid)
        if (dumpResult < 0) {
            NebulaAPIs.Nebula_Client_Delete(clientCtx)
            IOTCAPIs.IOTC_Session_Close(sid)
            onDisconnect(
                mapOf("errorCode" to dumpResult),
            )
            return
        }

        val avClientIndex = startAvClient(sid)
        if (avClientIndex < 0) {
            NebulaAPIs.Nebula_Client_Delete(clientCtx)
            IOTCAPIs.IOTC_Session_Close(sid)
            onDisconnect(
                mapOf("errorCode" to avClientIndex),
            )
            return
        }

        // Sets the AV receive buffer limit before any frame is requested.
        AVAPIs.avClientSetRecvBufMaxSize(avClientIndex, 3000)
        if (avClientIndex < 0) {
            NebulaAPIs.Nebula_Client_Delete(clientCtx)
            IOTCAPIs.IOTC_Session_Close(sid)
            onDisconnect(
                mapOf("errorCode" to avClientIndex),
            )
            return
        }

        // Failures from here on must also stop the AV client, since it was started above.
        val startIpcamStreamResult = startIpcamStream(avClientIndex)
        if (startIpcamStreamResult < 0) {
            AVAPIs.avClientStop(avClientIndex)
            NebulaAPIs.Nebula_Client_Delete(clientCtx)
            IOTCAPIs.IOTC_Session_Close(sid)
            onDisconnect(
                mapOf("errorCode" to startIpcamStreamResult),
            )
            return
        }

        print("start RecvAVThread with auto-detection")
        // The receive loop runs on its own thread while this thread waits in join(). clientStart
        // therefore returns only after the loop ends through stop(), a disconnect code or a fatal
        // decode error.
        val recvAV = RecvAVThread(avClientIndex)
        val recvAVThread = Thread(recvAV, "RecvAVThread")
        recvAVThread.start()
        mStartListenAV = true

        try {
            // Fires as soon as the receive thread is running, before any frame has necessarily
            // been decoded.
            onConnected(
                mapOf(),
            )
            recvAVThread.join()
        } catch (e: InterruptedException) {
            System.out.print(e)
        }

        // Sent with errorCode 0 at every end of the receive loop, including after a codec failure
        // that already sent -999.
        onDisconnect(
            mapOf("errorCode" to 0),
        )

        // Stop AV client
        AVAPIs.avClientStop(avClientIndex)
        print("avClientStop OK")

        // Close IOTC session
        IOTCAPIs.IOTC_Session_Close(sid)
        print("IOTC_Session_Close OK")

        // Destroy nebula client
        NebulaAPIs.Nebula_Client_Delete(clientCtx)
        print("Nebula_Client_Delete OK")
    }

    /**
     * Sets the license key, then the China region when mRegion is "cn", then initializes Nebula,
     * IOTC and AV in that order. Each step returns -1 on a negative result, except that each of
     * the three initializers accepts the one specific negative code named in its check as success.
     */
    private fun initializeSDKModules(): Int {
        print("initializeSDKModules")
        var ret: Int

        // Set license key.
        ret = TUTKGlobalAPIs.TUTK_SDK_Set_License_Key(mLicenseKey)
        print(String.format("TUTK_SDK_Set_License_Key: %d", ret))
        if (ret < 0) {
            return -1
        }

        // Any other region value keeps the SDK's default region.
        if (mRegion == "cn") {
            ret = TUTKGlobalAPIs.TUTK_SDK_Set_Region(TUTKRegion.REGION_CN)
            print(String.format("TUTK_SDK_Set_Region: %d", ret))
            if (ret < 0) {
                return -1
            }
        }

        ret = NebulaAPIs.Nebula_Initialize()
        print("Nebula_Initialize: $ret")
        if (ret < 0 && ret != -40032) {
            return -1
        }

        // Initialize IOTCAPIs
        ret = IOTCAPIs.IOTC_Initialize2(0)
        print("\nIOTC_Initialize2: $ret")
        if (ret < 0 && ret != -3) {
            return -1
        }

        // Initialize AV API
        ret = AVAPIs.avInitialize(32) // The number of max AV channels
        print("avInitialize: $ret")
        if (ret < 0 && ret != -20031) {
            return -1
        }

        return 0
    }

    /**
     * Creates a Nebula client for mUdid into clientCtxOut[0], then binds it with the PIN code. It
     * returns 0 with the context left for the caller to delete, or -1 with nothing left to
     * release. The bind info text and client description are only logged.
     */
    private fun bindAndCreateClientContext(clientCtxOut: LongArray): Int {
        var ret: Int
        when (mBindType) {
            BindType.SERVER_BIND -> {
                ret = NebulaAPIs.Nebula_Client_New(mUdid, clientCtxOut)
                print("Nebula_Client_New: $ret")
                if (ret < 0) {
                    return -1
                }
                val pinCode = mPinCode

                // Bind
                val bindInfoOut = arrayOf("")
                ret = NebulaAPIs.Nebula_Client_Bind(clientCtxOut[0], pinCode, bindInfoOut, 30000, mAbort)
                print("Nebula_Client_Bind: $ret")
                if (ret < 0) {
                    NebulaAPIs.Nebula_Client_Delete(clientCtxOut[0])
                    return -1
                }
                print(String.format("Nebula_Client_Bind: " + bindInfoOut[0]))

                // Get and print client string
                val nebulaClientInfo = NebulaAPIs.Nebula_Client_To_String(clientCtxOut[0])
                print(String.format("Nebula_Client_To_String: $nebulaClientInfo"))

                return 0
            }

            else -> {
                print("Unsupported bind mode")
                return -1
            }
        }
    }

    /**
     * Fills St_SInfoEx for the session and logs the remote address, mode, IDs, version, NAT type
     * and security flag. Any non-zero result, not only a negative one, is reported as -1.
     */
    private fun dumpIOTCSessionInfo(sid: Int): Int {
        val sInfo = St_SInfoEx()

        val ret = IOTCAPIs.IOTC_Session_Check_Ex(sid, sInfo)
        print("IOTC_Session_Check_Ex: $ret")
        if (ret != 0) {
            return -1
        }

        val dumpInfo =
            String.format(
                Locale.ENGLISH,
                "Device is from[IP:%s, Port:%d] Mode[%d] VPG[%d:%d:%d] VER[%X] NAT[%d] AES[%d]",
                sInfo.RemoteIP,
                sInfo.RemotePort,
                sInfo.Mode,
                sInfo.VID,
                sInfo.PID,
                sInfo.GID,
                sInfo.IOTCVersion,
                sInfo.RemoteNatType,
                sInfo.isSecure,
            )
        print(dumpInfo)

        return 0
    }

    /**
     * Starts the AV client on channel 0 of the session with a 10 second timeout, empty account and
     * password fields, resend enabled and the given security and auth settings. The returned index
     * identifies this channel in every later AV call; any negative result collapses to -1 after
     * logging.
     */
    private fun startAvClient(sid: Int): Int {
        val config = St_AVClientStartInConfig()
        config.iotc_session_id = sid
        config.iotc_channel_id = 0
        config.timeout_sec = 10
        config.account_or_identity = ""
        config.password_or_token = ""
        config.resend = 1
        config.security_mode = 1
        config.auth_type = 2

        val outConfig = St_AVClientStartOutConfig()
        val avClientIndex = AVAPIs.avClientStartEx(config, outConfig)
        print(
            String.format(
                "avClientStartEx: sid=[%d] chid=[%d] avIndex[%d] resend[%d] two_way_streaming[%d]\n",
                config.iotc_session_id, config.iotc_channel_id,
                avClientIndex, outConfig.resend, outConfig.two_way_streaming,
            ),
        )
        if (avClientIndex < 0) {
            return -1
        }

        return avClientIndex
    }

    /**
     * Sends the JSON control request that asks the device to start video, and waits up to 10
     * seconds for the reply in jsonResp[0]. Any non-zero result is reported as -1; the reply body
     * is only logged.
     */
    private fun startIpcamStream(avIndex: Int): Int {
        val ret: Int
        val jsonResp = arrayOf("")
        val ctrlMsg = "{\"func\":\"startVideo\",\"args\":{\"value\":true}}"
        val timeoutSec = 10

        print("send json request: $ctrlMsg")

        ret = AVAPIs.avSendJSONCtrlRequest(avIndex, ctrlMsg, jsonResp, timeoutSec)
        print("avSendJSONCtrlRequest: $ret")
        if (ret != 0) {
            return -1
        }

        print("Got json response: " + jsonResp[0])
        return 0
    }

    /**
     * Releases the modules in the reverse order of initializeSDKModules. Any exception is logged,
     * so the start thread still finishes.
     */
    private fun deinitializeSDKModules() {
        print("deinitializeSDKModules")
        try {
            AVAPIs.avDeInitialize()
            IOTCAPIs.IOTC_DeInitialize()
            NebulaAPIs.Nebula_DeInitialize()
        } catch (ex: Exception) {
            print("deinitializeSDKModules error: $ex")
        }
    }

    private fun byteToString(bytes: ByteArray): String {
        return String(bytes, StandardCharsets.UTF_8)
    }

    /**
     * Maps 0, 1 and 2 to P2P, RLY and LAN, and anything else to Unknown.
     */
    private fun modeToString(mode: Int): String {
        val modes = arrayOf("P2P", "RLY", "LAN")
        if (mode >= 0 && mode < 3) {
            return modes[mode]
        }
        return "Unknown"
    }

    /**
     * Codec ids, compared against the value parseFrameInfo reads from the first two bytes of a
     * frame's info header.
     */
    companion object {
        const val MEDIA_CODEC_UNKNOWN = 0
        const val MEDIA_CODEC_VIDEO_MPEG4 = 76
        const val MEDIA_CODEC_VIDEO_H263 = 77
        const val MEDIA_CODEC_VIDEO_H264 = 78
        const val MEDIA_CODEC_VIDEO_HEVC = 80
        const val MEDIA_CODEC_VIDEO_MJPEG = 79
    }

    /**
     * Receives frames on avIndex until mRunning is cleared or the SDK reports a terminal error.
     * Each frame goes to the decoder path chosen by the detected codec, and codec state is kept in
     * these fields and reused across frames.
     */
    inner class RecvAVThread(
        private val avIndex: Int,
    ) : Runnable {
        /**
         * Null until a decoder is configured, and set back to null after each release in the
         * recovery paths, so a later frame rebuilds the decoder from parameter sets.
         */
        @Volatile private var mediaCodec: MediaCodec? = null
        /**
         * Set from the first frame that carries frame info and not changed afterwards, so the
         * whole session uses one decoder path.
         */
        private var detectedCodec: Int? = null
        /**
         * Parameter sets copied from the bitstream without their start codes. The decoder is
         * created only when SPS and PPS, plus vps for HEVC, are all present.
         */
        private var sps: ByteArray? = null
        private var pps: ByteArray? = null
        private var vps: ByteArray? = null
        private var spsSize = 0
        private var ppsSize = 0
        /**
         * Counts consecutive dequeueInputBuffer misses; it is reset to 0 whenever a frame is
         * queued.
         */
        private var inputBufferFullCount = 0
        /**
         * Counts codec recoveries since the last good configure or rendered frame; going above
         * MAX_CODEC_RESET ends playback.
         */
        private var codecResetCount = 0

        /**
         * Size of the single buffer reused for every received frame.
         */
        val VIDEO_BUF_SIZE = 2000000
        val FRAME_INFO_SIZE = 16
        val INPUT_BUFFER_FULL_COUNT_MAX = 10
        /**
         * Reused for every dequeueOutputBuffer call; its contents are never read, because output
         * is rendered straight to the surface.
         */
        val bufferInfo = MediaCodec.BufferInfo()
        private val MAX_CODEC_RESET = 5
        /**
         * Base backoff. The sleep grows linearly with the reset count, so the third reset waits
         * 300 ms.
         */
        private val CODEC_RESET_BACKOFF_MS = 100L

        init {
            resetCodecState()
        }

        private fun codecToString(codecId: Int): String {
            return when (codecId) {
                MEDIA_CODEC_VIDEO_H264 -> "H264"
                MEDIA_CODEC_VIDEO_HEVC -> "HEVC"
                MEDIA_CODEC_VIDEO_MJPEG -> "MJPEG"
                MEDIA_CODEC_VIDEO_MPEG4 -> "MPEG4"
                MEDIA_CODEC_VIDEO_H263 -> "H263"
                else -> "UNKNOWN"
            }
        }

        /**
         * Stops and releases any codec, then clears the parameter sets, counters and detected
         * codec. At construction there is no codec yet, so here it only sets the empty values.
         */
        private fun resetCodecState() {
            mediaCodec?.let { oldCodec ->
                try {
                    oldCodec.stop()
                    oldCodec.release()
                } catch (e: Exception) {
                    print("Error releasing old MediaCodec: $e")
                }
            }
            mediaCodec = null
            detectedCodec = null
            sps = null
            pps = null
            vps = null
            spsSize = 0
            ppsSize = 0
            inputBufferFullCount = 0
        }

        /**
         * Reads the codec id as a little-endian 16-bit value from the first two bytes. For
         * example, bytes 0x4E 0x00 give 78 (H264) and 0x4F 0x00 give 79 (MJPEG); fewer than two
         * bytes give MEDIA_CODEC_UNKNOWN.
         */
        private fun parseFrameInfo(frameInfo: ByteArray): Int {
            if (frameInfo.size >= 2) {
                val byte0 = (frameInfo[0].toInt() and 0xFF)
                val byte1 = (frameInfo[1].toInt() and 0xFF) shl 8
                return byte1 or byte0
            }
            return MEDIA_CODEC_UNKNOWN
        }

        /**
         * Decodes one JPEG frame and draws it centered and scaled to fit the surface canvas. It
         * returns 0 for a frame that was drawn or skipped, and -1 for a decode or render failure,
         * which ends the receive loop.
         */
        private fun handleMjpegFrame(
            videoBuffer: ByteArray,
            size: Int,
        ): Int {
            try {
                // Skip the frame until the surface is ready
                if (!mSurfaceReady) {
                    return 0
                }

                // Decode JPEG to Bitmap (RGB_565 uses half the memory of ARGB_8888)
                val options = BitmapFactory.Options()
                options.inPreferredConfig = Bitmap.Config.RGB_565
                // No downsampling: the JPEG is decoded at full size.
                options.inSampleSize = 1

                val bitmap = BitmapFactory.decodeByteArray(videoBuffer, 0, size, options)
                if (bitmap != null) {
                    try {
                        val canvas = mSurfaceView.holder.lockCanvas(null)
                        if (canvas != null) {
                            // Clear canvas with black background
                            canvas.drawColor(Color.BLACK)

                            // Example: for a 1080x1920 canvas and a 1280x720 bitmap, scale is
                            // min(0.84375, 2.67) = 0.84375. The image is drawn at 1080x607.5, so
                            // translateX is 0 and translateY is 656.25.
                            val canvasWidth = canvas.width.toFloat()
                            val canvasHeight = canvas.height.toFloat()
                            val bitmapWidth = bitmap.width.toFloat()
                            val bitmapHeight = bitmap.height.toFloat()

                            // Calculate scale to fit bitmap in canvas
                            val scale = minOf(canvasWidth / bitmapWidth, canvasHeight / bitmapHeight)

                            // Calculate translation to center the bitmap
                            val translateX = (canvasWidth - bitmapWidth * scale) / 2
                            val translateY = (canvasHeight - bitmapHeight * scale) / 2

                            // Create transformation matrix
                            val matrix = Matrix()
                            // Rotation is about the bitmap's center and is applied before scaling,
                            // while scale and offsets are computed from the unrotated width and
                            // height.
                            if (mRotateDegree != 0) {
                                matrix.postRotate(mRotateDegree.toFloat(), bitmapWidth / 2, bitmapHeight / 2)
                            }
                            matrix.postScale(scale, scale)
                            matrix.postTranslate(translateX, translateY)

                            // Draw with high quality filtering
                            val paint =
                                Paint().apply {
                                    isAntiAlias = true
                                    isFilterBitmap = true
                                }
                            canvas.drawBitmap(bitmap, matrix, paint)

                            // Posting hands the frame to the display. It runs only when lockCanvas
                            // returned a canvas; otherwise the frame is dropped and 0 is still
                            // returned.
                            mSurfaceView.holder.unlockCanvasAndPost(canvas)
                        }
                    } catch (e: Exception) {
                        print("MJPEG canvas render error: $e")
                        return -1
                    }
                    // The bitmap is freed after posting, so every frame decodes a new one.
                    bitmap.recycle()
                    return 0
                } else {
                    print("Failed to decode MJPEG frame")
                    return -1
                }
            } catch (e: Exception) {
                print("MJPEG decode error: $e")
                return -1
            }
        }

        /**
         * Feeds one H.264 or HEVC access unit to MediaCodec. While no decoder exists, it scans the
         * buffer for parameter sets, stores them, and configures a decoder on mSurface once all
         * needed sets are present. It then queues the frame and renders every ready output buffer.
         * It returns 0 to continue and -1 to end the receive loop; frameNumber is not used here.
         */
        private fun handleH264Frame(
            videoBuffer: ByteArray,
            size: Int,
            frameNumber: Int,
        ): Int {
            // Try to extract SPS/PPS if not already available
            if (mediaCodec == null) {
                // Anything other than HEVC, including an unknown or undetected codec, is treated
                // as H.264.
                val hevc = detectedCodec == MEDIA_CODEC_VIDEO_HEVC
                val mime = if (hevc) MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC
                // Look for start codes (0x00000001 or 0x000001) and NAL unit types
                var i = 0
                // Stops 4 bytes short of the end so the 4-byte start-code test never reads past
                // size.
                while (i < size - 4) {
                    var rotation = 0
                    var width = 0
                    var height = 0
                    val mediaFormat =
                        try {
                            val startCodeLen =
                                if (videoBuffer[i] == 0.toByte() && videoBuffer[i + 1] == 0.toByte() && videoBuffer[i + 2] == 0.toByte() && videoBuffer[i + 3] == 1.toByte()) {
                                    4
                                } else if (videoBuffer[i] == 0.toByte() && videoBuffer[i + 1] == 0.toByte() && videoBuffer[i + 2] == 1.toByte()) {
                                    3
                                } else {
                                    // Not a start code: advance one byte and keep scanning.
                                    i++
                                    continue
                                }
                            // Move to the NAL header, right after the start code
                            i += startCodeLen
                            // NAL type is the low five bits of the header byte right after the
                            // start code. For example, 0x67 gives 7 (SPS) and 0x68 gives 8 (PPS).
                            // HEVC keeps it in bits 1-6: 0x40, 0x42 and 0x44 give 32 (VPS), 33
                            // (SPS) and 34 (PPS).
                            val nalType = if (hevc) (videoBuffer[i].toInt() shr 1) and 0x3F else videoBuffer[i].toInt() and 0x1F

                            // Find next start code
                            var nextStart = size
                            // The next start code ends this NAL unit. If none is found, the unit
                            // runs to size, so a parameter set that is the last unit takes the
                            // rest of the buffer.
                            for (j in i until (size - 4)) {
                                if ((videoBuffer[j] == 0.toByte() && videoBuffer[j + 1] == 0.toByte() && videoBuffer[j + 2] == 0.toByte() && videoBuffer[j + 3] == 1.toByte()) ||
                                    (videoBuffer[j] == 0.toByte() && videoBuffer[j + 1] == 0.toByte() && videoBuffer[j + 2] == 1.toByte())
                                ) {
                                    nextStart = j
                                    break
                                }
                            }

                            when (nalType) {
                                // Branch values are evaluated for each frame, so SPS is 33 for
                                // HEVC or 7 for H.264, and PPS is 34 or 8. A later copy of the
                                // same set replaces the stored one.
                                if (hevc) 33 else 7 -> { // SPS
                                    // Example: a start code at 0, an SPS header at 4 and the next
                                    // start code at 20 give spsSize 16, copying bytes 4 to 19.
                                    spsSize = nextStart - i
                                    sps = ByteArray(spsSize)
                                    System.arraycopy(videoBuffer, i, sps!!, 0, spsSize)
                                }
                                if (hevc) 34 else 8 -> { // PPS
                                    ppsSize = nextStart - i
                                    pps = ByteArray(ppsSize)
                                    System.arraycopy(videoBuffer, i, pps!!, 0, ppsSize)
                                }
                                32 -> vps = videoBuffer.copyOfRange(i, nextStart) // HEVC VPS; H.264 types end at 31
                            }

                            // Initialize decoder only once both SPS and PPS (and for HEVC the VPS) are available
                            if (mediaCodec != null || sps == null || pps == null || (hevc && vps == null)) {
                                // i now points at the NAL header, so scanning resumes from there.
                                // Once a decoder exists, every later unit in the buffer also lands
                                // here.
                                continue
                            }

                            // Check if surface is ready
                            if (!mSurfaceReady || mSurface == null) {
                                // Stored parameter sets are kept, so a later frame with any start
                                // code can configure the decoder even if it carries no SPS or PPS
                                // itself.
                                print("[MediaCodec-DEBUG] Surface not ready, deferring codec configure")
                                // Return success but don't create codec yet
                                // SPS/PPS are already stored, we can proceed with video frames
                                return 0
                            }

                            // Rotate video
                            rotation = mRotateDegree
                            // The larger configured dimension is always used as the width:
                            // 720x1280 and 1280x720 both give width 1280 and height 720.
                            if (mResolutionWidth > mResolutionHeight) {
                                width = mResolutionWidth
                                height = mResolutionHeight
                            } else {
                                width = mResolutionHeight
                                height = mResolutionWidth
                            }
                            val format =
                                MediaFormat.createVideoFormat(
                                    mime,
                                    width,
                                    height,
                                )
                            if (hevc) {
                                // HEVC takes VPS, SPS and PPS together in csd-0, each after a start code.
                                val startCode = byteArrayOf(0, 0, 0, 1)
                                format.setByteBuffer("csd-0", ByteBuffer.wrap(startCode + vps!! + startCode + sps!! + startCode + pps!!))
                            } else {
                                // H.264 takes SPS and PPS as separate csd-0 and csd-1 buffers,
                                // passed here without start codes.
                                format.setByteBuffer("csd-0", ByteBuffer.wrap(sps))
                                format.setByteBuffer("csd-1", ByteBuffer.wrap(pps))
                            }
                            // Sized from 16-pixel macroblocks: for 1280x720, 80 x 45 = 3600
                            // blocks, times 768 / 4, gives 691200 bytes per input buffer.
                            format.setInteger(
                                MediaFormat.KEY_MAX_INPUT_SIZE,
                                (
                                    ((width + 15) / 16) * ((height + 15) / 16) * 768 / 4
                                ),
                            )
                            // Rotation is read only when the decoder is configured, so a later
                            // setRotateDegree takes effect only when a new decoder is built.
                            format.setInteger(MediaFormat.KEY_ROTATION, rotation)
                            // The format is the value of the try; an exception while scanning or
                            // building it ends the stream with -1.
                            format
                        } catch (e: Exception) {
                            print("create Media codec error: $e")
                            return -1
                        }

                    // create decoder and configure it on the surface
                    try {
                        print("[MediaCodec-DEBUG] Creating decoder for MIME: $mime")
                        print("[MediaCodec-DEBUG] Format: width=$width, height=$height, rotation=$rotation")
                        print("[MediaCodec-DEBUG] SPS size: $spsSize, PPS size: $ppsSize")
                        print("[MediaCodec-DEBUG] Surface valid: ${mSurface?.isValid}, API level: ${Build.VERSION.SDK_INT}")
                        // Reached at most once per buffer while no decoder exists, because the
                        // next pass sees mediaCodec set and skips to the next unit.
                        mediaCodec = MediaCodec.createDecoderByType(mime)
                        print("[MediaCodec-DEBUG] Decoder created: ${mediaCodec?.name}")
                        print("[MediaCodec-DEBUG] Configuring codec with surface...")
                        mediaCodec?.configure(mediaFormat, mSurface, null, 0)
                        print("[MediaCodec-DEBUG] Codec configured successfully")
                        print("[MediaCodec-DEBUG] Starting codec...")
                        mediaCodec?.start()
                        print("[MediaCodec-DEBUG] Codec started successfully")
                        codecResetCount = 0 // reset on successful config
                    } catch (e: Exception) {
                        try {
                            print("[MediaCodec-DEBUG] Failed to initialize MediaCodec: ${e.message}")
                            print("[MediaCodec-DEBUG] Init stack trace: ${e.stackTraceToString()}")
                            print("[MediaCodec-DEBUG] Device: ${Build.MANUFACTURER} ${Build.MODEL}, API: ${Build.VERSION.SDK_INT}")
                            mediaCodec?.release()
                            mediaCodec = null
                            // On a configure or start failure the listener gets errorCode -999.
                            // The receive loop then ends, and clientStart sends its own errorCode
                            // 0.
                            onDisconnect(mapOf("errorCode" to -999)) // Custom error code
                            return -1
                        } catch (cleanupEx: Exception) {
                            print("create Media codec error: $cleanupEx")
                            return -1
                        }
                    }
                }
            }

            // Runs for every frame once a decoder exists, including the frame whose parameter sets
            // just configured it.
            mediaCodec?.let { codec ->
                if (mRunning) {
                    try {
                        // Waits up to 10 ms (the timeout is in microseconds) for a free input
                        // buffer.
                        val inputBufferId = codec.dequeueInputBuffer(10000)
                        if (inputBufferId >= 0) {
                            val inputBuffer = codec.getInputBuffer(inputBufferId)
                            if (inputBuffer != null) {
                                inputBuffer.clear()
                                // Guard against buffer overrun - skip if video exceeds buffer capacity
                                if (size > inputBuffer.remaining()) {
                                    println("[MediaCodec-DEBUG] Video buffer ($size) exceeds codec buffer (${inputBuffer.remaining()})")
                                    // The buffer is queued empty to hand it back to the codec. The
                                    // oversize frame is dropped, and 0 keeps the stream running.
                                    codec.queueInputBuffer(inputBufferId, 0, 0, 0, 0)
                                    return 0
                                }
                                inputBuffer.put(videoBuffer, 0, size)
                                // The presentation time is the current monotonic time in
                                // microseconds, not a time taken from the stream.
                                codec.queueInputBuffer(inputBufferId, 0, size, System.nanoTime() / 1000, 0)
                                inputBufferFullCount = 0
                            }
                        } else {
                            // Input buffer full - flush after multiple consecutive failures
                            inputBufferFullCount++
                            if (inputBufferFullCount > INPUT_BUFFER_FULL_COUNT_MAX) {
                                // After 11 misses in a row (count above 10), the codec is flushed,
                                // dropping its queued input and output, and counting starts again.
                                inputBufferFullCount = 0
                                codec.flush()
                            }
                        }

                        // Drains without waiting: each ready output buffer is released with render
                        // true, which draws it on the surface given to configure.
                        var outputBufferId = codec.dequeueOutputBuffer(bufferInfo, 0)
                        while (outputBufferId >= 0 && mRunning && mediaCodec != null) {
                            if (codecResetCount > 0) {
                                // reset resetCount on frame for render
                                codecResetCount = 0
                            }
                            codec.releaseOutputBuffer(outputBufferId, true)
                            // Early exit if stopped during output processing
                            if (!mRunning || mediaCodec == null) {
                                print(
                                    "[MediaCodec-DEBUG] Breaking output loop: mRunning=$mRunning, mediaCodec=${if (mediaCodec != null) "not null" else "null"}",
                                )
                                break
                            }
                            outputBufferId = codec.dequeueOutputBuffer(bufferInfo, 0)
                        }

                        // After the loop, outputBufferId holds the last negative status. Only a
                        // format change is logged; other statuses, such as try-again, are ignored.
                        if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            print("[MediaCodec-DEBUG] Output format changed: ${codec.outputFormat}")
                        }
                    } catch (e: IllegalStateException) {
                        print("[MediaCodec-DEBUG] IllegalStateException: ${e.message}")
                        print("[MediaCodec-DEBUG] Stack trace: ${e.stackTraceToString()}")
                        // Example: the first failure waits 100 ms and the fifth waits 500 ms. The
                        // sixth (count 6, above 5) releases the codec and returns -1.
                        codecResetCount++
                        print("[MediaCodec-DEBUG] Codec reset count: $codecResetCount / $MAX_CODEC_RESET")

                        if (codecResetCount > MAX_CODEC_RESET) {
                            print("[MediaCodec-DEBUG] Max codec reset reached, stopping playback")
                            try {
                                mediaCodec?.release()
                            } catch (releaseEx: Exception) {
                                print("[MediaCodec-DEBUG] Failed to release codec: ${releaseEx.message}")
                            }
                            mediaCodec = null
                            return -1
                        }

                        // release immediately, avoid persisting
                        try {
                            print("[MediaCodec-DEBUG] Attempting to release codec after IllegalStateException")
                            mediaCodec?.release()
                            print("[MediaCodec-DEBUG] Codec released successfully")
                        } catch (releaseEx: Exception) {
                            print("[MediaCodec-DEBUG] Failed to release codec: ${releaseEx.message}")
                        }
                        // Clearing SPS and PPS means a new decoder is built only from a frame that
                        // carries both sets again.
                        mediaCodec = null
                        sps = null
                        pps = null

                        // Backoff
                        val backoffMs = CODEC_RESET_BACKOFF_MS * codecResetCount
                        print("[MediaCodec-DEBUG] Codec reset complete, backoff ${backoffMs}ms before recreate")
                        try {
                            Thread.sleep(backoffMs)
                        } catch (e: InterruptedException) {
                            return -1
                        }
                    } catch (e: Exception) {
                        print("[MediaCodec-DEBUG] Exception: ${e.message}")
                        print("[MediaCodec-DEBUG] Stack trace: ${e.stackTraceToString()}")
                        // For other exceptions, only retry if it's a state/release error
                        if (e.message?.contains("Released") == true ||
                            e.message?.contains("state") == true
                        ) {
                            // Recovery mirrors the IllegalStateException path and shares its
                            // counter and backoff; the match is on the message text only.
                            codecResetCount++
                            print("[MediaCodec-DEBUG] Detected state/release error, reset count: $codecResetCount / $MAX_CODEC_RESET")
                            if (codecResetCount > MAX_CODEC_RESET) {
                                print("[MediaCodec-DEBUG] Max codec reset reached, stopping playback")
                                try {
                                    mediaCodec?.release()
                                } catch (releaseEx: Exception) {
                                    print("[MediaCodec-DEBUG] Failed to release codec: ${releaseEx.message}")
                                }
                                mediaCodec = null
                                return -1
                            }
                            // Release and retry on next frame
                            try {
                                mediaCodec?.release()
                            } catch (releaseEx: Exception) {
                                print("[MediaCodec-DEBUG] Failed to release codec: ${releaseEx.message}")
                            }
                            mediaCodec = null
                            sps = null
                            pps = null

                            // Backoff
                            val backoffMs = CODEC_RESET_BACKOFF_MS * codecResetCount
                            print("[MediaCodec-DEBUG] Backoff ${backoffMs}ms before recreate")
                            try {
                                Thread.sleep(backoffMs)
                            } catch (ie: InterruptedException) {
                                return -1
                            }
                        } else {
                            // Unknown exception - log and stop
                            print("[MediaCodec-DEBUG] Unhandled exception, stopping")
                            // Any other exception ends the receive loop and leaves the codec for
                            // run() to stop and release.
                            return -1
                        }
                    }
                } else {
                    // When stop() has cleared mRunning, the frame is dropped and 0 is returned;
                    // the loop itself exits on its next check.
                    print("[MediaCodec-DEBUG] Early exit: mRunning=false, skipping codec operations")
                }
            }
            return 0
        }

        /**
         * Each pass receives one frame into the shared buffers, maps the SDK result, detects the
         * codec once, and decodes the frame. Data-not-ready sleeps 30 ms, and lost or incomplete
         * frames are skipped at once. Session closed, remote timeout, invalid session, any other
         * negative code, or a non-zero decoder result ends the loop. The decoder is then stopped
         * and released on this thread.
         */
        override fun run() {
            print(Thread.currentThread().name + " Start")

            // Buffers and out-parameter arrays are allocated once and overwritten by every receive
            // call.
            val frameInfo = ByteArray(FRAME_INFO_SIZE)
            val videoBuffer = ByteArray(VIDEO_BUF_SIZE)
            val outBufSize = IntArray(1)
            val outFrameSize = IntArray(1)
            val outFrmInfoBufSize = IntArray(1)

            while (mRunning) {
                val frameNumber = IntArray(1)
                val recvResult =
                    AVAPIs.avRecvFrameData2(
                        avIndex,
                        videoBuffer,
                        videoBuffer.size,
                        outBufSize,
                        outFrameSize,
                        frameInfo,
                        frameInfo.size,
                        outFrmInfoBufSize,
                        frameNumber,
                    )

                // Sleep only when no data is ready yet
                var shouldSleep = 0

                // On success, recvResult is the received frame size in bytes and is passed on as
                // ret. -20012 also flows through as ret, but since it is not positive only the
                // sleep runs.
                val ret =
                    when (recvResult) {
                        -20012 -> { // AV_ER_DATA_NOREADY
                            shouldSleep = 1
                            recvResult
                        }
                        -20014 -> { // AV_ER_LOSED_THIS_FRAME
                            print(Thread.currentThread().name + ": Lost video frame number " + frameNumber[0])
                            // continue also skips the sleep, so the next receive is attempted
                            // straight away.
                            continue
                        }
                        -20013 -> { // AV_ER_INCOMPLETE_FRAME
                            print(Thread.currentThread().name + ": Incomplete video frame number " + frameNumber[0])
                            continue
                        }
                        -20015 -> {
                            print(Thread.currentThread().name + ": AV_ER_SESSION_CLOSE_BY_REMOTE")
                            break
                        }
                        -20016 -> {
                            print(Thread.currentThread().name + ": AV_ER_REMOTE_TIMEOUT_DISCONNECT")
                            break
                        }
                        -20010 -> { // AV_ER_INVALID_SID
                            print(Thread.currentThread().name + ": Session cant be used anymore")
                            break
                        }
                        else -> {
                            if (recvResult < 0) {
                                print(Thread.currentThread().name + ": Error Code " + recvResult)
                                break
                            }
                            recvResult
                        }
                    }

                // A zero or negative ret means there is nothing to decode on this pass.
                if (ret > 0) {
                    // Auto-detect codec from frameInfo if not set
                    if (detectedCodec == null && outFrmInfoBufSize[0] > 0) {
                        val parsedCodec = parseFrameInfo(frameInfo)
                        detectedCodec = parsedCodec
                        print("Auto-detected codec: ${codecToString(parsedCodec)} (0x${parsedCodec.toString(16)})")
                    }

                    // Route to appropriate decoder based on codec
                    val result: Int
                    when (detectedCodec) {
                        MEDIA_CODEC_VIDEO_MJPEG -> {
                            result = handleMjpegFrame(videoBuffer, ret)
                        }
                        MEDIA_CODEC_VIDEO_H264, MEDIA_CODEC_VIDEO_HEVC -> {
                            // H264/HEVC path with MediaCodec
                            result = handleH264Frame(videoBuffer, ret, frameNumber[0])
                        }
                        else -> {
                            // Default to the H.264 decoder
                            print("Unknown codec ${detectedCodec}, defaulting to H.264 decoder")
                            // An id of 0 from parseFrameInfo, or any id not listed above, also
                            // lands here, and the message is logged for every such frame.
                            result = handleH264Frame(videoBuffer, ret, frameNumber[0])
                        }
                    }

                    if (result != 0) {
                        break // Fatal error, exit loop
                    }
                }

                // Sleep only when needed
                if (shouldSleep == 1) {
                    try {
                        // sleep while no data is available
                        Thread.sleep(30)
                    } catch (e: InterruptedException) {
                        System.out.print(e)
                        break
                    }
                }
            }

            // Also reached after a fatal decoder error; a failure to stop or release the codec is
            // only logged.
            mediaCodec?.let { codec ->
                try {
                    codec.stop()
                    codec.release()
                    mediaCodec = null
                } catch (e: Exception) {
                    print("Media codec stop error: $e")
                }
            }

            print(Thread.currentThread().name + " Exit")
        }
    }

    /**
     * Each call creates a fresh abort token, sets mRunning, and starts a background thread that
     * initializes, connects, and finally deinitializes the SDK.
     */
    fun start() {
        print("start connect tutk!")

        mAbort = NebulaAbort()
        mRunning = true

        thread {
            // Initialize SDK modules
            val ret = initializeSDKModules()
            // An init failure is reported as -1, and the thread still deinitializes afterwards.
            if (ret < 0) {
                onDisconnect(
                    mapOf("errorCode" to ret),
                )
            }

            // mRunning is checked again, so a stop() during initialization skips connecting.
            if (ret >= 0 && mRunning) {
                clientStart()
            }

            // Deinitialize SDK modules
            deinitializeSDKModules()
        }
    }

    /**
     * Returns at once when not running. Otherwise it clears mRunning so the receive loop exits,
     * and aborts any pending bind or connect call.
     */
    fun stop() {
        if (!mRunning) {
            return
        }
        print("tutk stop!")
        mRunning = false
        mAbort.abort()

        // Once RecvAVThread has been started, the start thread owns teardown, so deinitialization
        // is left to it.
        if (!mStartListenAV) {
            deinitializeSDKModules()
        }
    }

    /**
     * Copies the SurfaceView's current pixels into a bitmap of the configured resolution with
     * PixelCopy, which scales the surface content to that size, then sends it as a base64 PNG
     * through onScreenShot. Status false is sent when not running or when the copy fails.
     */
    fun captureScreenshot() {
        if (!mRunning) {
            onScreenShot(
                mapOf("status" to false),
            )
            return
        }

        val bitmap: Bitmap =
            Bitmap.createBitmap(
                mResolutionWidth,
                mResolutionHeight,
                Bitmap.Config.ARGB_8888,
            )
        // PixelCopy delivers its result on this handler, so the event is sent from the main
        // thread.
        val mainHandler = Handler(Looper.getMainLooper())

        PixelCopy.request(
            mSurfaceView,
            bitmap,
            { result: Int ->
                if (result == PixelCopy.SUCCESS) {
                    val stream = ByteArrayOutputStream()
                    // PNG is lossless, so the quality value 100 has no effect for this format.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    val imageBytes = stream.toByteArray()
                    // Base64.DEFAULT inserts line breaks into the encoded text.
                    val b64 = Base64.encodeToString(imageBytes, Base64.DEFAULT)
                    onScreenShot(
                        mapOf(
                            "status" to true,
                            "base64" to b64,
                        ),
                    )
                    bitmap.recycle()
                } else {
                    onScreenShot(
                        mapOf("status" to false),
                    )
                }
            },
            mainHandler,
        )
    }
}
