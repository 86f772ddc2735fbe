/*
 * Builds a detail screen for one class message passed in through the launching intent, and lets
 * the user play its voice clip. The layout is assembled in code in initialize: a close button, a
 * background picture, and a scrolling column with the sender header, decoded text, optional voice
 * row, pictures, video thumbnail and a read-status line. The voice row's tap handler, playAudio
 * and stopPlayer share one MediaPlayer plus the currentPlayView and currentStateView pair, which
 * record the row now playing. A clip is played from a local file when one exists, otherwise it is
 * downloaded first and only played if its row is still current. Opening the screen also sends a
 * mark-as-read request, and onDestroy releases the player.
 */
package com.torsalix.publicfamily.ui

import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.RelativeLayout
import com.velnolor.firstkotlin.image.ImageLoadOptions
import com.torsalix.publicfamily.AppConfig
import com.torsalix.publicfamily.AppDataSource
import com.torsalix.publicfamily.BaseObjResult
import com.torsalix.publicfamily.ClassMessage
import com.torsalix.publicfamily.PublicFamilyUtils
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.custom.CircleImageView
import com.torsalix.publicfamily.util.TimeFormatter
import com.torsalix.publicfamily.util.ToastHelper
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.quanelia.klib.colligate.StringUtils
import com.quanelia.klib.extension._urlImg
import com.quanelia.klib.extension.getResColor
import com.quanelia.klib.extension.kIntWidth
import com.quanelia.klib.extension.kRandomId
import com.quanelia.klib.extension.onMyClick
import io.github.rockerhieu.emojicon.EmojiconTextView
import org.jetbrains.anko.*
import org.jetbrains.anko.custom.ankoView
import rx.functions.Action1
import java.io.File
import java.io.IOException

class MsgDetailActivity:BaseActivity(), AppDataSource {

    /**
     * Precondition: the launching intent must carry a ClassMessage under "info"; the lazy cast
     * runs on first access during layout and throws if the extra is missing or of another type.
     */
    val info: ClassMessage by lazy { intent.getSerializableExtra("info") as ClassMessage }
    /**
     * The voice row now playing. It is set together with currentStateView when playback starts,
     * and both are cleared together when the same row is tapped again or its playback ends, so
     * each is null exactly when the other is.
     */
    var currentPlayView: ImageView? = null
    var currentStateView: ImageView? = null
    /**
     * One player shared by every voice row. It is created lazily by playAudio, kept across clips
     * so later plays reuse it, and released and nulled in onDestroy.
     */
    var player: MediaPlayer? = null
    override fun initialize(savedInstanceState: Bundle?) {
        // Children of this root RelativeLayout are drawn in the order they are added, so the
        // background image below sits behind the scroll view added after it.
        relativeLayout {
            backgroundColor=Color.parseColor("#fdfdfd")
            // Close button. The scroll view is placed below it through its id, which is why
            // kRandomId is called on it first.
            val backView=textView {
                kRandomId()
                textSize=18f
                setPadding(dip(15),dip(15),dip(15),dip(15))
                textColor=Color.BLACK
                onMyClick { finish() }
                text="✕"
            }
            // Background picture, stretched to full width and kept at its aspect ratio, centred
            // vertically in the root layout.
            imageView(R.mipmap.bg_msg_detail){
                scaleType=ImageView.ScaleType.FIT_START
                adjustViewBounds=true
            }.lparams(width = matchParent, height = wrapContent, init = {
                addRule(RelativeLayout.CENTER_VERTICAL)
            })
            scrollView {
                verticalLayout {
                    padding = dip(15)
                    topPadding = dip(22)
                    relativeLayout {
                        // The RIGHT_OF rule on the name and time column below refers to this
                        // view's id, so the icon must get one before that rule runs.
                        val iconView=ankoView({ CircleImageView(it) }, theme = 0){
                            kRandomId()
                           // Types "7", "8" and "9" get a fixed local icon and an empty url. Every
                           // other type loads the teacher picture from info.teachpic, with
                           // default_headpic as the fallback image.
                           val options= when{
                                "7"==info.type->ImageLoadOptions("", R.mipmap.icon_msg_leave)
                                "8"==info.type->ImageLoadOptions("", R.mipmap.icon_msg_sendmsg)
                                "9"==info.type->ImageLoadOptions("", R.mipmap.icon_msg_sign)
                                else->ImageLoadOptions(info.teachpic,R.mipmap.default_headpic)
                            }
                            _urlImg(options)
                        }.lparams(dip(40), dip(40), init = {
                            addRule(RelativeLayout.CENTER_VERTICAL)
                        })
                        verticalLayout {
                            textView {
                                textSize=16f
                                textColor=this@MsgDetailActivity.getResColor(R.color.personal_black)
                                text=info.addusername
                            }
                            textView {
                                textSize=12f
                                // addtime is passed unchanged to TimeFormatter, and the formatted
                                // result is shown under the sender name.
                                text = TimeFormatter.format(info.addtime)
                            }

                        }.lparams(width = wrapContent, height = wrapContent, init = {
                            addRule(RelativeLayout.CENTER_VERTICAL)
                            addRule(RelativeLayout.RIGHT_OF, iconView.id)
                            leftMargin=dip(15)
                        })
                    }
                    verticalLayout {
                        // Title and notice are url-decoded separately and joined with a full-width
                        // colon, e.g. title "Trip" and notice "Bring lunch" give "Trip：Bring
                        // lunch". An empty title leaves only the decoded notice.
                        var text=
                            if(!StringUtils.isEmpty(info.title)) PublicFamilyUtils.urlDecode(info.title)+"："+PublicFamilyUtils.urlDecode(info.notice)
                            else PublicFamilyUtils.urlDecode(info.notice)

                        // With notice "" the text would otherwise end in a dangling "：", so that
                        // one is dropped, e.g. "Trip：" becomes "Trip".
                        if (StringUtils.isEmpty(info.notice)) {
                            text=text.removeSuffix("：")
                        }


                        // When the title and the notice are both empty, text ends up as "" and no
                        // text view is added.
                        if(!StringUtils.isEmpty(text)){
                            ankoView({ EmojiconTextView(it) }, theme = 0) {
                                setText(text)
                                textSize=18f
                                textColor=Color.parseColor("#000000")
                                setLineSpacing(dip(9).toFloat(),1.0f)
                            }.lparams(width = matchParent, height = wrapContent) {
                                topMargin=dip(5)
                            }
                        }
                        if(!StringUtils.isEmpty(info.voice)){
                            linearLayout {
                                setBackgroundResource(R.mipmap.voice_bg)
                                gravity=Gravity.CENTER_VERTICAL
                                // The animation drawable is stopped right after it is set, so the
                                // row starts out idle. The tap handler starts it while the clip
                                // plays and stops it again when playback ends.
                                val playView=imageView{
                                    setImageResource(R.drawable.index_play_anim)
                                    (drawable as AnimationDrawable).stop()
                                }.lparams(width = 0, height = wrapContent){
                                    weight=1f
                                }
                                textView {
                                    textColor=Color.WHITE
                                    gravity=Gravity.CENTER
                                    // Shows the clip length from info.volicelen with an "S"
                                    // suffix, e.g. 12 becomes "12 S".
                                    setText("${info.volicelen} S")
                                }.lparams(width = 0, height = wrapContent) {
                                    weight=1f
                                }
                                // stateView switches between icon_play and icon_pause. It is
                                // tracked together with playView so that both icons can be
                                // restored at once.
                                val stateView=imageView(R.mipmap.icon_play).lparams(width = 0, height = wrapContent) {
                                    weight=1f
                                }

                                // Tapping works as a toggle. Any playing row is first stopped and
                                // its icons are restored. A tap on that same row then only clears
                                // the tracking, so a download still running for it plays nothing.
                                // A tap on a different row makes that row current and starts it.
                                onClick {
                                    // Stopping the player does not fire its completion listener,
                                    // so the previous row's icons are put back by hand here.
                                    if(currentPlayView != null && currentStateView != null) {
                                        stopPlayer()
                                        currentStateView!!.setImageResource(R.mipmap.icon_play)
                                        currentPlayView!!.setImageResource(R.drawable.index_play_anim)
                                        (currentPlayView!!.drawable as AnimationDrawable).stop()
                                    }
                                    // This comparison still sees the earlier row, because the
                                    // block above stops the player but leaves currentPlayView
                                    // unchanged. A second tap on the playing row therefore lands
                                    // in this branch.
                                    if (currentPlayView==playView){
                                        currentPlayView = null
                                        currentStateView = null
                                    }else {
                                        currentPlayView=playView
                                        currentStateView=stateView
                                        (currentPlayView!!.drawable as AnimationDrawable).start()
                                        currentStateView!!.setImageResource(R.mipmap.icon_pause)
                                        // The cache path is voiceDir plus the file name taken from
                                        // info.voice. A row whose file already exists plays at
                                        // once. Otherwise the file is downloaded to this same
                                        // path, so later taps find it and skip the download.
                                        val voicePath =
                                            AppConfig.voiceDir() + ToastHelper.fileNameOf(info.voice)
                                        // Restores the play icon, stops the animation and ends
                                        // the tracking, so the next tap plays the row again.
                                        // playAudio also calls this directly when the file is
                                        // missing, cannot be played or when it stops a running
                                        // playback, and so does a failed download.
                                        val listener=MediaPlayer.OnCompletionListener {
                                            // The non-null assertions hold only while this row is
                                            // still current. The download callbacks check that
                                            // before they call it, and the tap handler sets both
                                            // fields just before playAudio can call it.
                                            currentStateView!!.setImageResource(R.mipmap.icon_play)
                                            currentPlayView?.setImageResource(R.drawable.index_play_anim)
                                            (currentPlayView!!.drawable as AnimationDrawable).stop()
                                            currentPlayView = null
                                            currentStateView = null
                                        }
                                        if (File(voicePath).exists())
                                            playAudio(voicePath,listener)
                                        else
                                            PublicFamilyUtils.createDownloadTask(
                                                this@linearLayout,info.voice.toString(),
                                                voicePath, object: FileDownloadListener(){
                                                    override fun warn(task: BaseDownloadTask?) {
                                                    }

                                                    override fun completed(task: BaseDownloadTask?) {
                                                        // Plays only if this row is still the current one
                                                        // once the download finishes. After a second tap on
                                                        // the row, a tap on another row, or onDestroy, the
                                                        // finished file is just kept for later.
                                                        if (currentPlayView == playView) playAudio(voicePath,listener)
                                                    }

                                                    override fun pending(
                                                        task: BaseDownloadTask?,
                                                        soFarBytes: Int,
                                                        totalBytes: Int
                                                    ) {
                                                    }

                                                    override fun progress(
                                                        task: BaseDownloadTask?,
                                                        soFarBytes: Int,
                                                        totalBytes: Int
                                                    ) {
                                                    }

                                                    override fun paused(
                                                        task: BaseDownloadTask?,
                                                        soFarBytes: Int,
                                                        totalBytes: Int
                                                    ) {
                                                    }

                                                    override fun error(task: BaseDownloadTask?, e: Throwable?) {
                                                        // A failed download resets the row's icons through
                                                        // the same listener. The listener ignores its
                                                        // argument, so passing a player that may still be
                                                        // null is harmless.
                                                        if (currentPlayView == playView) listener.onCompletion(player)
                                                    }


                                            }).start()
                                    }
                                }
                            }.lparams(width = wrapContent, height = wrapContent) {
                                topMargin=dip(15)
                                bottomMargin=dip(4)
                            }
                        }

                        // Holds the picture list and the video thumbnail in one row below the text
                        // and voice sections.
                        linearLayout{
                            if (!StringUtils.isEmpty(info.picsmall)) {
                                val smallPics = ArrayList<String>()
                                val pics = ArrayList<String>()
                                // With a comma, both the small and the full url lists are split.
                                // Without one, each list gets its single value, so a single
                                // picture still yields one entry.
                                if (info.picsmall.contains(",")) {
                                    ToastHelper.splitTo(info.picsmall,smallPics)
                                    ToastHelper.splitTo(info.pic, pics )
                                }else {
                                    smallPics.add(info.picsmall)
                                    pics.add(info.pic)
                                }
                                // One image view is built per full-size url. The tapped picture's
                                // index is passed to the preview together with the whole list,
                                // e.g. with two pictures, tapping the second opens the preview at
                                // index 1.
                                pics.forEachIndexed { index, bigImg ->
                                    imageView{
                                        scaleType=ImageView.ScaleType.FIT_START
                                        adjustViewBounds=true
                                        _urlImg(ImageLoadOptions(bigImg, -1, -1, kIntWidth(1f)))
                                        onClick { ToastHelper.previewImages(this@MsgDetailActivity,index,pics) }
                                    }.lparams(width = matchParent, height = wrapContent) {
                                        bottomMargin = dip(10)
                                        topMargin = dip(10)
                                    }
                                }
                            }

                            // A thumbnail from videosmallimg with a play icon centred on top.
                            // Tapping it opens VideoPlayActivity with the video url under the
                            // "path" extra.
                            if (!StringUtils.isEmpty(info.video)){
                                relativeLayout {
                                    imageView{
                                        scaleType=ImageView.ScaleType.CENTER_CROP
                                        _urlImg(info.videosmallimg.toString())
                                    }.lparams(kIntWidth(0.33f), kIntWidth(0.33f))
                                    imageView(R.mipmap.play_big).lparams(dip(40), dip(40)) {
                                        addRule(RelativeLayout.CENTER_IN_PARENT)
                                    }
                                    onClick {
                                        startActivity<VideoPlayActivity>(
                                            "path" to (info.video.toString())
                                        )
                                    }
                                }.lparams {
                                    topMargin=dip(15)
                                    bottomMargin=dip(5)
                                }
                            }
                        }

                        // Only type "11" shows this status line. A readcnt of 0 selects the
                        // waiting text, and any other value selects the already-read text, each
                        // naming addusername.
                        if (info.type=="11"){
                            textView {
                                setText(if (info.readcnt==0) "正等待${info.addusername}刷脸阅读此条消息。"
                                else "${info.addusername}已刷脸阅读了此条消息。")
                                textSize=13f
                                textColor=Color.parseColor("#999999")
                            }.lparams(wrapContent, wrapContent) {
                                topMargin=dip(30)
                            }
                        }
                    }.lparams(width = matchParent, height = wrapContent) {
                        topMargin=dip(15)
                    }
                }
            }.lparams(width = matchParent, height=matchParent){
                // Placing the scroll view below the close button keeps the button from being
                // covered by the scrolling content.
                addRule(RelativeLayout.BELOW,backView.id)
            }
        }
        // The read mark is sent every time the screen is built, whether or not the user reads to
        // the end. It is keyed by the message's selkey and unionid.
        api.markMessageRead(info.selkey,unionid)
            // the result is not used
            .post(Action1<BaseObjResult<String>> { })
            .excute()

    }

    override fun afterCreate() {
        // The status bar uses the same colour as the root background, #fdfdfd.
        applyStatusBar(Color.parseColor("#fdfdfd"),true)
    }

    /**
     * Plays the file at path on the shared player and reports every outcome that ends playback
     * through completeListener, so the caller's icon state is reset in one place.
     */
    fun playAudio(path: String, completeListener:MediaPlayer.OnCompletionListener) {
        // A missing file is reported as completion at once, so the row goes back to idle without
        // touching the player.
        if (!File(path).exists()){
            completeListener.onCompletion(player)
            return
        }
        // The player is created on first use only and is reused for later clips.
        if (null == player)
            player = MediaPlayer()
        try {
            // If something is already playing, this call only stops it and reports completion; no
            // new clip is started in the same call.
            if (null != player && player!!.isPlaying) {
                player?.stop()
                completeListener.onCompletion(player)
            } else {
                // The listener is replaced on every start, so only the row started last gets the
                // end-of-playback callback.
                player?.setOnCompletionListener(completeListener)
                // reset brings a reused player back to its idle state. setDataSource is only
                // allowed there, for example after an earlier clip was stopped or finished.
                player?.reset()
                player?.setDataSource(path)
                // prepare is synchronous, so start runs only on a player that has finished
                // preparing. A file that cannot be prepared throws into the catch blocks below.
                player?.prepare()
                player?.start()
            }
        } catch (e: IllegalArgumentException) {
            // Failures are logged and reported as completion, so the row's icons go back to idle.
            e.printStackTrace()
            completeListener.onCompletion(player)
        } catch (e: SecurityException) {
            e.printStackTrace()
            completeListener.onCompletion(player)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            completeListener.onCompletion(player)
        } catch (e: IOException) {
            e.printStackTrace()
            completeListener.onCompletion(player)
        }

    }

    /**
     * Stops without releasing, so the player stays available for the next clip. playAudio resets
     * it before loading a new file.
     */
    fun stopPlayer() {
        if (null != player) {
            player?.stop()
        }
    }

    /**
     * Releases the player; with no current row, a voice download still running plays nothing.
     */
    override fun onDestroy() {
        super.onDestroy()
        currentPlayView = null
        currentStateView = null
        // Nulling after release makes a later stopPlayer do nothing, and any later playAudio would
        // create a new player.
        player?.release()
        player = null
    }
}
