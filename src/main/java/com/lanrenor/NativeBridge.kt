/*
 * Connects a Flutter UI to native Android audio, file, login, payment and sharing code over one
 * MethodChannel named "flutter_native_channel". After initialize has run, incoming calls go
 * through a single if/else chain keyed on method name; most of them carry a JSON string under the
 * "msg" argument. Some calls reply at once. Others hand the Result to a helper that replies later,
 * or reply "running" and push the real data back through a notify method. The notify methods post
 * to the main thread and call Dart through the stored channel. The shared state is the lazily
 * created singleton, its Context, the channel and the background-music list loaded from assets
 * during initialize.
 */
package com.lanrenor

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.media.MediaPlayer
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import com.lanrenor.audio.AudioEditUtils
import com.lanrenor.audio.FileUtils
import com.lanrenor.audio.LogUtils
import com.lanrenor.audio.LoginHelper
import com.lanrenor.audio.MediaFileScanner
import com.lanrenor.audio.MediaPlayerUtils
import com.lanrenor.audio.Mp3Utils
import com.lanrenor.audio.PayUtils
import com.lanrenor.audio.ShareUtils
import com.lanrenor.audio.ThreadUtils
import com.lanrenor.audio.VoiceInference
import com.lanrenor.media.MediaInfo
import com.lanrenor.media.VolumeData
import com.gardatro.easyaudio.AppConfig
import com.gardatro.easyaudio.MyApplication
import com.gardatro.easyaudio.PrefsUtil
import com.gardatro.easyaudio.stat.EventReporter
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.microshow.aisound.AiSound
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.Collections
import org.json.JSONObject

/**
 * Android原生与Flutter之间MethodChannel交互的单例类
 * （音频编辑/播放/文件操作/支付/登录等）
 */
class NativeBridge private constructor() {

    
    /**
     * Stays null until initialize runs; while it is null every notify method quietly does nothing,
     * because invokeChannelMethod uses a safe call.
     */
    var methodChannel: MethodChannel? = null
    /* ---------- 单例 ---------- */
    companion object {
        /**
         * Holds the shared bridge; whatever is stored here (channel, context, bgMusicList) lives
         * for as long as this reference does.
         */
        private var instance: NativeBridge? = null

        /**
         * 全局单例入口
         */
        @Synchronized
        fun getInstance(): NativeBridge {
            // getNullableInstance creates an instance whenever none is stored, so the value it
            // returns is non-null here; the synchronization covers only this entry point, not
            // direct calls to getNullableInstance.
            return getNullableInstance()!!
        }

        /**
         * 获取单例实例，不存在时创建
         */
        fun getNullableInstance(): NativeBridge? {
            // Lazy creation: the first caller builds the bridge, and a later call after
            // setInstance(null) builds a fresh one without channel, context or music list.
            if (instance == null) {
                setInstance(NativeBridge())
            }
            return instance
        }

        /**
         * 设置单例实例
         */
        fun setInstance(bridge: NativeBridge?) {
            // Replacing or clearing the instance drops the state held by the old one; callers
            // holding the old reference keep using it.
            instance = bridge
        }
    }

    /**
     * Set by initialize; the login, check_login and logout branches cast it to Activity, so the
     * Context passed in must be an Activity for those calls.
     */
    var context: Context? = null

    val tag = "NativeWrapper"

    /* ---------- 方法名常量 ---------- */
    val methodGetBgMusicList = "get_bgmusic_list"
    /**
     * These strings must match the names used on the Dart side; several of them (play
     * position/state, cut/save/merge results, pay_result) are only sent from native to Dart, and
     * export_wave_data_async is used in both directions.
     */
    val methodGetMusicList = "get_music_list"
    val methodGetWorksList = "get_works_list"
    val methodExportWaveDataAsync = "export_wave_data_async"

    val methodOperateAudioFile = "operate_audio_file"
    val methodPlayMediaPosition = "play_media_position"
    val methodPlayMediaState = "play_media_state"
    val methodGetFilePath = "get_file_path"
    val methodCutFileResult = "cut_file_result"
    val methodSaveFileResult = "save_file_result"
    val methodMergeFileResult = "merge_file_result"
    val methodReportEvent = "report_event"
    val methodLogin = "login"
    val methodLogout = "logout"
    val methodCheckLogin = "check_login"
    val methodCheckUserAgree = "check_user_agree"
    val methodSetUserAgree = "set_user_agree"
    val methodBackToDesk = "back_to_desk"
    val methodPay = "pay"
    val methodMixAudio = "mix_audio"
    val methodPayResult = "pay_result"
    val methodTorchInference = "torch_inference"
    val methodExportMp4 = "export_mp4"
    val methodForceUpdate = "force_update"
    val methodMediaScan = "media_scan"
    val methodLanuchApp = "lanuch_app"

    /* ---------- 文件路径类型常量 ---------- */
    val filePathCache = 0
    /**
     * Values of "filePathType" in get_file_path, mapped one to one onto FileUtils path helpers;
     * any other value gives an empty string.
     */
    val filePathBgMusic = 1
    val filePathRecord = 2
    val filePathTts = 3
    val filePathEdit = 4
    val filePathCloud = 5
    val filePathTtsMode = 6
    val filePathAudioPkg = 7
    val filePathTtsBgMusic = 8

    /* ---------- 操作类型常量 ---------- */
    val operateTypeCut = 0
    /**
     * Values of "type" in operate_audio_file; each selects one branch in handleAudioOperation, and
     * a value with no branch does nothing and still yields true.
     */
    val operateTypeDelete = 1
    val operateTypeShareApp = 2
    val operateTypeShare = 3
    val operateTypePlay = 4
    val operateTypeStop = 5
    val operateTypePause = 6
    val operateTypePlaySoundEffect = 7
    val operateTypePauseSoundEffect = 8
    val operateTypeSaveSoundEffect = 9
    val operateTypeStopSoundEffect = 10
    val operateTypeFeedback = 11
    val operateTypeMerge = 12
    val operateTypeRate = 13

    /* ---------- 初始化 ---------- */
    /**
     * 初始化MethodChannel并注册方法处理
     * @param context 上下文
     * @param flutterEngine Flutter引擎实例
     * @param contentResolver 系统内容解析器，用于查询本地音乐
     */
    fun initialize(context: Context, flutterEngine: FlutterEngine, contentResolver: ContentResolver) {
        // 初始化上下文
        this.context = context

        // 初始化变声组件
        AiSound.init(context)
        // 创建MethodChannel
        val channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "flutter_native_channel"
        )
        // Kept so that later notify calls from background threads can reach Dart through the same
        // channel.
        methodChannel = channel
        // Each branch must answer result exactly once, either directly or by passing result to a
        // helper that answers later; a name that matches no branch gets result.error.
        channel.setMethodCallHandler { methodCall, result ->
            // 1. 获取音频背景音列表
            if (methodCall.method == methodGetBgMusicList) {
                LogUtils.logWarn(tag, "recv Method_Get_BgMusic_List")
                // Returns the list that loadBgMusicList filled during initialize, so it is empty
                // only if that load found no entries.
                val musics = getBgList()
                result.success(musics)
            }
            // 2. 获取本地存储音乐列表
            else if (methodCall.method == methodGetMusicList) {
                LogUtils.logWarn(tag, "recv Method_Get_Music_List")
                // Runs the MediaStore query and any duration probing synchronously inside the
                // handler before replying.
                val musics = queryMusicList(contentResolver)
                result.success(musics)
            }
            // 3. 获取本地作品列表
            else if (methodCall.method == methodGetWorksList) {
                LogUtils.logWarn(tag, "recv Method_Get_Works_List")
                val works = queryWorksList()
                result.success(works)
            }
            // 4. 异步导出音频波形数据
            else if (methodCall.method == methodExportWaveDataAsync) {
                LogUtils.logWarn(tag, "recv Method_Export_Wave_Data_Async")
                // The payload is a JSON string under "msg"; the cast throws if Dart sends anything
                // other than a String.
                val args = methodCall.argument<Any>("msg")
                val json = JSONObject(args as String)
                val srcPath: String = json.getString("srcPath")
                val isCutMode: Boolean = json.getBoolean("isCutMode")

                // 后台线程导出波形数据
                Thread {
                    // Runs off the handler thread; the wave data reaches Dart later as an
                    // export_wave_data_async call from notifyWaveData, not through this result.
                    val volumeData = AudioEditUtils.exportVolumeData(srcPath, isCutMode)
                    notifyWaveData(volumeData)
                }.start()
                // The reply only means the work has started; Dart has to wait for the later
                // callback to get the volume data.
                result.success("running") // 立即返回状态
            }
            // 5. 音频文件操作（裁剪/播放/分享/删除等）
            else if (methodCall.method == methodOperateAudioFile) {
                // All nine keys are read with getInt/getString, which throw on a missing key, so
                // Dart must send every key even for operations that ignore most of them.
                val args = methodCall.argument<Any>("msg")
                val json = JSONObject(args as String)
                val type = json.getInt("type")
                val startTs = json.getInt("startTs")
                val endTs = json.getInt("endTs")
                val srcPath = json.getString("srcPath")
                val dstPath = json.getString("dstPath")
                val aiSoundType = json.getInt("aiSoundType")
                val bgSrcPath = json.getString("bgSrcPath")
                val bgAiSoundType = json.getInt("bgAiSoundType")
                val selfParam = json.getString("selfParam")

                LogUtils.logWarn(
                    tag,
                    "recv operate_audio_file ：${getOperateTypeName(type)}」->「${startTs}」「${endTs}」「${srcPath}」「${dstPath}」"
                )
                // The reply is the value handleAudioOperation returns, which is false only when
                // the feedback branch reports false.
                val isSuccess = handleAudioOperation(
                    type,
                    startTs,
                    endTs,
                    srcPath,
                    dstPath,
                    aiSoundType,
                    bgSrcPath,
                    bgAiSoundType,
                    selfParam
                )
                result.success(isSuccess)
            }
            // 6. 获取文件路径
            else if (methodCall.method == methodGetFilePath) {
                LogUtils.logWarn(tag, "recv Method_Get_File_Path")
                val args = methodCall.argument<Any>("msg")
                val json = JSONObject(args as String)
                val fileName: String = json.getString("fileName")
                val filePathType: Int = json.getInt("filePathType")
                // Only the last path segment is kept: "works/a/song.mp3" becomes "song.mp3", and a
                // name without "/" passes through unchanged.
                val strs = fileName.split("/")
                val finalName: String = strs[strs.size - 1]

                // The record and audio-package types ignore finalName; the first asks for a new
                // recording path and the second returns a directory.
                val filePath = when (filePathType) {
                    filePathBgMusic -> FileUtils.getMusicPath(context, finalName)
                    filePathCache -> FileUtils.getCacheWorkPath(context, finalName)
                    filePathRecord -> FileUtils.newRecordingPath(context)
                    filePathTts -> FileUtils.getTtsModulePath(context, finalName)
                    filePathEdit -> FileUtils.getEditWorkPath(context, finalName)
                    filePathCloud -> FileUtils.getCloudWorkPath(context, finalName)
                    filePathTtsMode -> FileUtils.getTtsWorkPath(context, finalName)
                    filePathAudioPkg -> FileUtils.getAudiosDir(context)
                    filePathTtsBgMusic -> FileUtils.getTtsBgmPath(context, finalName)
                    else -> {
                        // The empty string is still sent through result.success, so Dart has to
                        // treat "" as no path.
                        LogUtils.logWarn(tag, "unknown filePathType:$filePathType")
                        ""
                    }
                }
                result.success(filePath)
            }
            // 7. 上报事件
            else if (methodCall.method == methodReportEvent) {
                val args = methodCall.argument<Any>("msg")
                val json = JSONObject(args as String)
                val event: String = json.getString("event")
                val value: String = json.getString("value")

                // The reply "running" is sent after the report call returns, whatever its outcome.
                EventReporter.reportEvent(event, value)
                result.success("running")
            }
            // 8. 用户登录
            else if (methodCall.method == methodLogin) {
                LogUtils.logWarn(tag, "recv Method_Login")
                val args = methodCall.argument<Any>("msg")
                val json = JSONObject(args as String)
                val platform: Int = json.getInt("platform")
                // LoginHelper receives result and is responsible for replying; this branch sends
                // nothing itself.
                LoginHelper.loginIfNeeded(platform, context as Activity, result)
            }
            // 9. 检查登录状态
            else if (methodCall.method == methodCheckLogin) {
                LogUtils.logWarn(tag, "recv Method_CheckLogin")
                // Here too the reply comes from LoginHelper, not from this branch.
                LoginHelper.restoreLogin(context as Activity, result)
            }
            // 10. 用户登出
            else if (methodCall.method == methodLogout) {
                LogUtils.logWarn(tag, "recv Method_Logout")
                LoginHelper.logout(context as Activity, result)
            }
            // 11. 检查用户协议同意状态
            else if (methodCall.method == methodCheckUserAgree) {
                // Reads false when the key has never been written, so a fresh install counts as
                // not agreed.
                val prefs: SharedPreferences =
                    PrefsUtil.getPrefs(context!!.applicationContext)
                val isAgree = prefs.getBoolean(AppConfig.PRIVACY_AGREED_KEY, false)
                LogUtils.logWarn(tag, "recv Method_CheckUserAgree:${isAgree}")
                result.success(isAgree)
            }
            // 12. 同意用户协议
            else if (methodCall.method == methodSetUserAgree) {
                LogUtils.logWarn(tag, "recv Method_SetUserAgree")
                val prefs = PrefsUtil.getPrefs(context!!.applicationContext)
                val editor = prefs.edit()
                editor.putBoolean(AppConfig.PRIVACY_AGREED_KEY, true)
                // commit writes synchronously, so the flag is stored before the SDKs are started
                // and before true is returned.
                editor.commit()
                // SDK start-up is tied to this agreement call; the check call above only reads the
                // flag.
                MyApplication.initSdks(context!!.applicationContext)
                result.success(true)
            }
            // 13. 返回桌面
            else if (methodCall.method == methodBackToDesk) {
                LogUtils.logWarn(tag, "recv Method_BackToDesk")
                // Launching the HOME category sends the user to the launcher while the app stays
                // in the background.
                val launcherIntent = Intent(Intent.ACTION_MAIN)
                launcherIntent.addCategory(Intent.CATEGORY_HOME)
                context!!.startActivity(launcherIntent)
                result.success(true)
            }
            // 14. 支付
            else if (methodCall.method == methodPay) {
                val args = methodCall.argument<Any>("msg")
                val json = JSONObject(args as String)
                // "ok" only confirms that the request was started; the outcome reaches Dart
                // through a separate pay_result call (see notifyPayResult).
                PayUtils.startPayReq(json)
                result.success("ok")
            }
            // 15. 混合背景音
            else if (methodCall.method == methodMixAudio) {
                val args = methodCall.argument<Any>("msg")
                val json = JSONObject(args as String)
                val srcFile = json.getString("mp3file")
                val srcBgFile = json.getString("bgmfile")
                val dstFile = json.getString("outputFile")
                val bgVolume = json.getDouble("bgmVolume")
                // No reply is sent here; MixCallback holds result and the output path and answers
                // once mixing finishes.
                Mp3Utils.mixMp3(srcFile, srcBgFile, dstFile, bgVolume, MixCallback(result, dstFile))
            }
            // 16. 本地推理过程
            else if (methodCall.method == methodTorchInference) {
                LogUtils.logWarn(tag, "recv Method_Torch_Inference")
                val args = methodCall.argument<Any>("msg")
                val json = JSONObject(args as String)
                // The call and result are both passed on, so VoiceInference reads any further
                // arguments and replies itself.
                VoiceInference.synthesizeAsync(
                    json.getString("modulepath"),
                    json.getString("outputfile"),
                    methodCall,
                    result
                )
            }
            // 17. 音频导出为视频
            else if (methodCall.method == methodExportMp4) {
                LogUtils.logWarn(tag, "recv Method_Export_Mp4")
                val args = methodCall.argument<Any>("msg")
                val json = JSONObject(args as String)
                // Mp4Callback owns the reply, which is sent once conversion reports back.
                Mp3Utils.convertMp3ToMp4(
                    json.getString("inputmp3"),
                    json.getString("outputmp4"),
                    Mp4Callback(result)
                )
            }
            // 18. 强制更新
            else if (methodCall.method == methodForceUpdate) {
                FileUtils.clearCacheFiles(context!!)
                // true is returned once clearCacheFiles returns, whatever it removed.
                result.success(true)
            }
            // 19. 通知媒体库扫描文件
            else if (methodCall.method == methodMediaScan) {
                val args = methodCall.argument<Any>("msg")
                val json = JSONObject(args as String)
                val dstFile = json.getString("filepath")
                // Replies true as soon as updateMediaStore returns, without waiting for any scan
                // outcome.
                Mp3Utils.updateMediaStore(dstFile)
                result.success(true)
            }
            // 20. 启动其他应用
            else if (methodCall.method == methodLanuchApp) {
                val args = methodCall.argument<Any>("msg")
                val json = JSONObject(args as String)
                val appName = json.getString("appname")
                // The reply carries launchApp's return value unchanged.
                val suc = ShareUtils.launchApp(context, appName)
                result.success(suc)
            } else {
                // 未知方法
                result.error("error_code", "error_message", null)
            }
        }

        // 加载背景音列表
        loadBgMusicList(context)

        // 延迟1000ms执行初始化任务
        ThreadUtils.getSoundHandler().postDelayed(InitRunnable(context), 1000)
    }

    /* ---------- 对外方法 ---------- */
    /**
     * 根据操作类型获取名称（输出日志用）
     */
    fun getOperateTypeName(type: Int): String {
        // Used only to build log text; type 13 (rate) has no entry here and logs as "unknown
        // type".
        return when (type) {
            operateTypeCut -> "OperateType_cut"
            operateTypeDelete -> "OperateType_delete"
            operateTypeShareApp -> "OperateType_ShareApp"
            operateTypeShare -> "OperateType_Share"
            operateTypePlay -> "OperateType_Play"
            operateTypeStop -> "OperateType_Stop"
            operateTypePause -> "OperateType_Pause"
            operateTypePlaySoundEffect -> "OperateType_Play_SoundEffect"
            operateTypePauseSoundEffect -> "OperateType_Pause_SoundEffect"
            operateTypeSaveSoundEffect -> "OperateType_Save_SoundEffect"
            operateTypeStopSoundEffect -> "OperateType_Stop_SoundEffect"
            operateTypeFeedback -> "OperateType_Feedback"
            operateTypeMerge -> "OperateType_merge"
            else -> "unknown type"
        }
    }

    /**
     * 查询本地音乐列表
     */
    fun queryMusicList(contentResolver: ContentResolver): List<String> {
        // Each element is one track serialized by MediaInfo.toJson, ready to send over the
        // channel.
        val musicList = ArrayList<String>()
        var cursor: Cursor? = null
        try {
            // A null projection asks for all columns; sorting on the title key gives the list its
            // order.
            cursor = contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                null,
                null,
                MediaStore.Audio.Media.TITLE + "_key"
            )

            // A null cursor makes the condition false, so a failed query yields an empty list
            // rather than an error.
            while (cursor?.moveToNext() == true) {
                val path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))
                // Rows whose DATA path is empty or whose file no longer exists on disk are
                // skipped.
                if (!TextUtils.isEmpty(path) && File(path).exists()) {
                    val id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))
                    val name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME))
                    val track = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE))
                    val album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM))
                    val artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST))
                    val size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE))
                    // A zero duration here is what triggers the MediaPlayer fallback in
                    // loadDurationIfMissing.
                    val duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION))
                    val albumId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID))

                    val mediaInfo = MediaInfo().apply {
                        this.id = id
                        this.name = name
                        this.path = path
                        this.duration = duration.toLong()
                        this.size = size
                    }
                    // A track is listed only if it ends up with a non-zero duration after the
                    // fallback.
                    if (loadDurationIfMissing(mediaInfo)) {
                        musicList.add(mediaInfo.toJson())
                    }
                }
            }
        } catch (ignore: Exception) {
            // 查询失败时返回已收集的结果
        } finally {
            // The cursor is closed on every path, including after an exception stops the loop
            // part-way.
            cursor?.close()
        }
        // If an exception interrupted the scan, this holds only the tracks collected before it.
        return musicList
    }

    /**
     * Returns whether the item has a usable duration and may overwrite music.duration. Example: a
     * 0 ms entry under the external works dir whose file prepares to 5300 ms gets duration 5300
     * and returns true. The same entry failing to prepare stays 0 and returns false, and a 0 ms
     * entry outside that dir returns false without probing.
     */
    fun loadDurationIfMissing(music: MediaInfo): Boolean {
        // 时长为0且位于作品目录时，尝试加载真实时长
        if (music.duration == 0L) {
            // Needs initialize to have set context; when called from queryMusicList, an exception
            // thrown here is caught there and ends the scan.
            val rootDirPath = context!!.getExternalFilesDir("works")!!.absolutePath
            if (music.path.startsWith(rootDirPath)) {
                var duration = 0
                val mediaPlayer = MediaPlayer()
                try {
                    mediaPlayer.setDataSource(music.path)
                    // prepare is synchronous, so the calling thread blocks while the file is
                    // opened and parsed.
                    mediaPlayer.prepare()
                    duration = mediaPlayer.getDuration()
                    // 释放播放器
                    mediaPlayer.release()
                } catch (ignore: Exception) {
                    ignore.printStackTrace()
                    mediaPlayer.release()
                }
                // On failure duration is still 0, so the item is reported as having no duration.
                music.duration = duration.toLong()
            }
        }
        return music.duration != 0L
    }

    /**
     * 查询作品列表
     */
    fun queryWorksList(): List<String> {
        // Collects media from two places: the external works dir when storage is mounted, and the
        // works folder under internal filesDir every time.
        val works = ArrayList<MediaInfo>()
        try {
            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                // Any null in this chain skips the external folder without error.
                context?.getExternalFilesDir("works")?.absolutePath?.let {
                    works.addAll(MediaFileScanner.listMediaFiles(it))
                }
            }
        } catch (ignore: Exception) {
            // 外部存储不可用时忽略
        }
        val filesDir = context?.filesDir?.absolutePath
        // Entries from both folders are merged into one list before sorting.
        works.addAll(MediaFileScanner.listMediaFiles("$filesDir${File.separator}works"))

        // The combined list's order comes entirely from MediaInfoComparator.
        Collections.sort(works, MediaInfoComparator)

        val result = ArrayList<String>()
        for (media in works) {
            result.add(media.toJson())
        }
        return result
    }

    /**
     * 在主线程把波形数据通知Flutter
     */
    fun notifyWaveData(data: VolumeData) {
        // Channel calls are made on the main thread, so callers on background threads such as the
        // wave export go through this post.
        ThreadUtils.runOnMainThread(Runnable {
            invokeChannelMethod(methodExportWaveDataAsync, data.toJson())
        })
    }

    /**
     * 播放状态通知
     */
    fun notifyPlayState(isPlaying: Boolean) {
        // May be called from any thread; the Dart call is always posted to the main thread.
        ThreadUtils.runOnMainThread(Runnable {
            invokeChannelMethod(methodPlayMediaState, isPlaying)
        })
    }

    /**
     * 播放位置通知
     */
    fun notifyPlayPosition(position: Int) {
        // Position values are passed to Dart unchanged.
        ThreadUtils.runOnMainThread(Runnable {
            invokeChannelMethod(methodPlayMediaPosition, position)
        })
    }

    /**
     * 处理音频操作
     */
    fun handleAudioOperation(
        type: Int, startTime: Int, endTime: Int, srcFile: String, dstFile: String,
        aiSoundType: Int, bgSrcFile: String, bgAiSoundType: Int, selfParam: String
    ): Boolean {
        // Stays true for every branch except feedback, so true does not mean an asynchronous
        // operation succeeded.
        var result = true

        // The checks are independent ifs on distinct constants, so at most one branch runs; an
        // unknown type runs none.
        if (type == operateTypeCut) {
            // Starts the cut and returns at once, so the reply goes back before the output file
            // exists.
            AudioEditUtils.cutAudioAsync(startTime.toLong(), endTime.toLong(), srcFile, dstFile, false)
        }
        if (type == operateTypeDelete) {
            // 与裁剪调用相同，最后一个参数为true
            AudioEditUtils.cutAudioAsync(startTime.toLong(), endTime.toLong(), srcFile, dstFile, true)
        }
        if (type == operateTypeShareApp) {
            // Shares a fixed store link together with a fixed title and description text.
            val url = "https://sj.qq.com/myapp/detail.htm?apkName=com.gardatro.easyaudio"
            ShareUtils.shareApp(
                context,
                url,
                "悟空修音",
                "推荐使用悟空修音，短视频制作的音频伴侣，可以智能配音与趣味变声"
            )
        }
        if (type == operateTypeShare) {
            // The share title comes from the R.string.audio resource; both uses need context to be
            // set.
            ShareUtils.shareFile(context!!, context!!.getString(R.string.audio), srcFile)
        }
        if (type == operateTypePlay) {
            // Uses the call's time range and selfParam as given; endTs and startTs are not checked
            // here.
            MediaPlayerUtils.playMedia(startTime, endTime, srcFile, selfParam)
        }
        if (type == operateTypeStop) {
            MediaPlayerUtils.stopMedia()
        }
        if (type == operateTypePause) {
            MediaPlayerUtils.pauseMedia()
        }
        if (type == operateTypePlaySoundEffect) {
            // Plays the source with its effect type and an optional background track with its own
            // effect type.
            MediaPlayerUtils.playSoundEffect(srcFile, aiSoundType, bgSrcFile, bgAiSoundType, selfParam)
        }
        if (type == operateTypePauseSoundEffect) {
            MediaPlayerUtils.pauseSoundEffect()
        }
        if (type == operateTypeStopSoundEffect) {
            MediaPlayerUtils.resetSoundEffect()
        }

        if (type == operateTypeSaveSoundEffect) {
            // The listener gets the effect type, output path and operation type so it can report
            // once saving finishes.
            MediaPlayerUtils.saveSoundEffect(srcFile, dstFile, aiSoundType, bgAiSoundType, bgSrcFile, selfParam,
                SoundEffectSaveListener(aiSoundType, dstFile, type)
            )
        }
        if (type == operateTypeFeedback) {
            // The only branch whose own result reaches Dart through the reply.
            result = ShareUtils.feedback(context)
        }
        if (type == operateTypeMerge) {
            // The separator includes the spaces: "a.mp3 | b.mp3" gives two paths, but
            // "a.mp3|b.mp3" stays a single element.
            val arrayString = selfParam.split(" | ")
            AudioEditUtils.mergeAudioFiles(arrayString)
        }

        if (type == operateTypeRate) {
            // Uses the application context instead of the stored context field.
            ShareUtils.rateApp(MyApplication.getAppContext())
        }
        return result
    }

    /**
     * 获取背景音列表
     */
    fun getBgList(): List<String> {
        // Returns the same list object, not a copy, so callers see later additions.
        return bgMusicList
    }

    /**
     * 通过MethodChannel调用Flutter方法
     */
    private fun invokeChannelMethod(method: String, arguments: Any?) {
        // Fire-and-forget: no reply from Dart is awaited.
        methodChannel?.invokeMethod(method, arguments)
    }

    /**
     * Same as invokeChannelMethod, except that Dart's reply or error is passed to result.
     */
    private fun invokeChannelMethodWithResult(method: String, arguments: Any?, result: MethodChannel.Result) {
        methodChannel?.invokeMethod(method, arguments, result)
    }

    /**
     * 音频裁剪后通知Flutter
     */
    fun notifyCutFileResult(dstFile: String) {
        // Posted to the main thread like the other notifications; Dart receives the output path as
        // the argument.
        ThreadUtils.runOnMainThread(Runnable {
            invokeChannelMethod(methodCutFileResult, dstFile)
        })
    }

    /**
     * 音频合成后通知Flutter
     */
    fun notifyMergeFileResult(dstFile: String) {
        // The merged file's path is the only argument sent to Dart.
        ThreadUtils.runOnMainThread(Runnable {
            invokeChannelMethod(methodMergeFileResult, dstFile)
        })
    }

    fun notifySaveFileResult(dstFile: String) {
        // Sends the saved file's path through save_file_result on the main thread.
        ThreadUtils.runOnMainThread(Runnable {
            invokeChannelMethod(methodSaveFileResult, dstFile)
        })
    }

    /**
     * 支付结果通知Flutter
     */
    fun notifyPayResult(isSuccess: Boolean) {
        // The outcome travels as a bare Boolean; no details of the payment are included.
        ThreadUtils.runOnMainThread(Runnable {
            invokeChannelMethod(methodPayResult, isSuccess)
        })
    }

    /**
     * 从assets加载背景音列表
     */
    fun loadBgMusicList(context: Context) {
        // Reads the bundled JSON asset and appends one serialized MediaInfo per entry in its
        // "musics" array.
        var jsonStr: String
        try {
            val assetStream = context.assets.open("bg_musics.json")
            val reader = BufferedReader(InputStreamReader(assetStream))
            val stringBuilder = StringBuilder()
            // Lines are joined without newlines, which JSON parsing does not need.
            var line: String? = reader.readLine()
            while (line != null) {
                stringBuilder.append(line)
                line = reader.readLine()
            }
            jsonStr = stringBuilder.toString()
            try {
                reader.close()
                reader.close()
                assetStream.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            // After a read failure the text is empty, and JSONObject rejects it below, so an
            // exception leaves this method (and initialize) before any entry is added.
            jsonStr = ""
            e.printStackTrace()
        }

        LogUtils.logWarn(tag, "loadBgMusicList jsonStr：「${jsonStr}」")
        val json = JSONObject(jsonStr)
        val musicArray = json.getJSONArray("musics")
        for (i in 0 until musicArray.length()) {
            // Each array element is read as a string and then parsed a second time as its own JSON
            // object.
            val musicStr = musicArray.getString(i)
            LogUtils.logWarn(tag, "loadBgMusicList content：「${musicStr}」")
            val jsonObject = JSONObject(musicStr)
            val id = jsonObject.getInt("id")
            val name = jsonObject.getString("name")
            val desc = jsonObject.getString("desc")

            val mediaInfo = MediaInfo().apply {
                this.id = "${id}"
                this.name = name
                // The remote path is the fixed base plus the raw name, with no encoding applied.
                this.path = "https://www.cdn.example/asset/audiopkgs/${name}"
                this.desc = desc
            }
            // Entries are only appended, so calling this method more than once duplicates the
            // list.
            bgMusicList.add(mediaInfo.toJson())
        }
    }

    /* ---------- 背景音列表 ---------- */
    var bgMusicList: ArrayList<String> = ArrayList()
}
