/*
 * Holds helpers for the native side of Flutter method-channel work. Conversion outcomes reach
 * Flutter through ReplyOnceCallback. Its subclasses map file-not-found and I/O errors to a failure
 * value and completion to a success value, and the reply is posted to the main thread. Finished
 * sound-effect saves are reported through NativeBridge instead of a reply.
 */
package com.lanrenor

import android.content.Context
import com.lanrenor.audio.FileLogger
import com.lanrenor.audio.FileUtils
import com.lanrenor.audio.Mp3Utils
import com.lanrenor.audio.ThreadUtils
import com.lanrenor.media.MediaInfo
import io.flutter.plugin.common.MethodChannel
import io.microshow.aisound.AiSound
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 作品列表排序：最新修改的在前（reserved为文件修改时间）
 */
object MediaInfoComparator : Comparator<MediaInfo> {
    /**
     * Comparing b to a puts larger reserved values first, so reserved 200 sorts before 100.
     */
    override fun compare(a: MediaInfo, b: MediaInfo): Int = b.reserved.compareTo(a.reserved)
}

/**
 * 启动后延迟执行的初始化任务（在音效线程上）
 */
class InitRunnable(private val context: Context) : Runnable {
    override fun run() {
        FileLogger.init(FileUtils.getLogsDir(context))
    }
}

/**
 * 转换结束时在主线程回复Flutter，只回复一次
 */
abstract class ReplyOnceCallback(private val result: MethodChannel.Result) : Mp3Utils.ConvertCallback {
    private val answered = AtomicBoolean(false)

    protected fun answer(value: Any) {
        // compareAndSet lets only the first outcome through, so an onComplete arriving after
        // onIoError is dropped and result.success runs at most once.
        if (answered.compareAndSet(false, true)) {
            ThreadUtils.runOnMainThread(Runnable { result.success(value) })
        }
    }
}

/**
 * 混音结果：成功回复输出路径，失败回复""
 */
class MixCallback(result: MethodChannel.Result, private val dstFile: String) : ReplyOnceCallback(result) {
    override fun onFileNotFound() = answer("")
    override fun onIoError() = answer("")
    override fun onComplete() = answer(dstFile)
}

/**
 * 导出MP4结果：成功回复true，失败回复false
 */
class Mp4Callback(result: MethodChannel.Result) : ReplyOnceCallback(result) {
    override fun onFileNotFound() = answer(false)
    override fun onIoError() = answer(false)
    override fun onComplete() = answer(true)
}

/**
 * 音效保存完成后通知Flutter
 */
class SoundEffectSaveListener(val aiSoundType: Int, val dstFile: String, val type: Int) : AiSound.IAiSoundListener {
    override fun onFinish() {
        NativeBridge.getInstance().notifySaveFileResult(dstFile)
    }
}
