/*
 * Shows a bound student's classroom evaluation for a chosen period: praise and needs-improvement
 * totals, their percentage split, a ring progress and a list of single evaluation records.
 * initialize binds the views, shows defaults through resetScores and starts loadScores. The period
 * label in queryFlagView is the shared state: the drop-down menu writes it, and loadScores reads
 * it to build the query. loadScores sends a request through restDao, and its callback fills the
 * summary and passes the records to renderDetails, which rebuilds the list container.
 */
package com.torsalix.publicfamily.ui

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.velnolor.firstkotlin.image.ImageLoadOptions
import com.torsalix.publicfamily.EvaCountDetailItem
import com.torsalix.publicfamily.EvaCountResult
import com.torsalix.publicfamily.MyApp
import com.torsalix.publicfamily.PriseInfo
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.util.TimeFormatter
import com.torsalix.publicfamily.custom.DropDownMenu
import com.torsalix.publicfamily.custom.ProgressWheel
import com.torsalix.publicfamily.custom.TitleBar
import com.torsalix.publicfamily.AppDataSource
import com.torsalix.publicfamily.restDao
import com.quanelia.klib.extension._urlImg
import com.quanelia.klib.extension.getResColor
import org.jetbrains.anko.toast
import rx.functions.Action1
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Calendar

class EvaDetailActivity : BaseActivity(), AppDataSource {
  private var titleBar: TitleBar? = null
  private var progressBar: ProgressWheel? = null
  private var container: LinearLayout? = null
  private var goodScoreView: TextView? = null
  private var badScoreView: TextView? = null
  private var goodPercentView: TextView? = null
  private var badPercentView: TextView? = null
  private var scoreView: TextView? = null
  private var queryFlagView: TextView? = null
  private var pop: DropDownMenu? = null

  override fun initialize(savedinstance: Bundle?) {
    setContentView(R.layout.activity_evadetail)

    // Without a bound student the activity closes before any view is looked up, so the non-null
    // assertions further down never run on unset fields.
    if ((application as MyApp).student == null) {
      toast("请绑定学生")
      finish()
      return
    }

    titleBar = findViewById(R.id.ae_titleFragment) as TitleBar
    progressBar = findViewById(R.id.ae_progressBar) as ProgressWheel
    container = findViewById(R.id.ae_container) as LinearLayout
    goodScoreView = findViewById(R.id.ae_goodScoreView) as TextView
    badScoreView = findViewById(R.id.ae_badScoreView) as TextView
    goodPercentView = findViewById(R.id.ae_goodPercentView) as TextView
    badPercentView = findViewById(R.id.ae_badPercentView) as TextView
    scoreView = findViewById(R.id.ae_scoreView) as TextView
    queryFlagView = findViewById(R.id.ae_queryFlagView) as TextView

    titleBar?.addLeftButton(R.mipmap.icon_back_black) { finish() }
    titleBar?.addTitle("${(application as MyApp).student?.name}的课堂表现")
    titleBar?.titleView?.setTextColor(Color.BLACK)
    titleBar?.setBackgroundColor(Color.WHITE)

    // These defaults stay on screen until the first response arrives.
    resetScores()

    // loadScores reads this label, so it must be set before the first call, here giving type "2".
    queryFlagView!!.text = "本周"

    (queryFlagView!!.parent as View).setOnClickListener {
      // The menu is built only on the first tap, so its width is the row's measured width at that
      // moment.
      if (pop == null) {
        val items = ArrayList<String>().apply {
          add("今天")
          add("本周")
          add("上周")
          add("本月")
          add("近一年")
        }

        pop = DropDownMenu(this, (queryFlagView!!.parent as View).measuredWidth,
            items).apply { setItemSelectListener {
          // The label is written before loadScores because loadScores derives the query type from
          // it.
          queryFlagView!!.text = it
          loadScores()
        } }
      }


      // Marks the entry that matches the current label before the menu opens.
      pop!!.setSelected(queryFlagView!!.text.toString())
      pop!!.showAsDropDown(queryFlagView!!.parent.parent as View)
    }

    loadScores()
  }

  override fun afterCreate() {
    applyStatusBar(Color.WHITE, true)
  }

  private fun loadScores() {
    // maps the selected period label to the query type code
    var type = when (queryFlagView!!.text.toString()) {
      "今天" -> "1"
      "本周" -> "2"
      "上周" -> "3"
      "本月" -> "4"
      "近一年" -> "5"
      else -> queryFlagView!!.text.toString()
    }

    val student = (application as MyApp).student ?: return
    (restDao.getEvaluationCount(student.classid, student.guid,
        type)).post(Action1<EvaCountResult> {
      // Only the last matching entry of each kind counts. When there is none, a fresh PriseInfo
      // takes its place.
      val goodStar = it.score?.lastOrNull { it.isprise == 1 } ?: PriseInfo()
      val badStar = it.score?.lastOrNull { it.isprise == 2 } ?: PriseInfo()

      goodScoreView!!.text = if (goodStar.score > 0) "+${goodStar.score}分" else "0分"
      badScoreView!!.text = "${badStar.score}分"

      val format = DecimalFormat("0.0%")

      // Example: good 6 and bad -2 give a total of 8, so 75.0% and 25.0%, a ring progress of 270
      // out of 360 and a shown sum of 4.
      val total = Math.abs(goodStar.score.toFloat() - badStar.score.toFloat())
      var goodPercent = Math.abs(goodStar.score / total)
      var badPercent = Math.abs(badStar.score / total)

      // When the total is zero the computed percentages go unused and the defaults are restored
      // instead.
      if (total == 0f) {
        resetScores()
      } else {
        // A side with no score is forced to exactly 0%.
        if (badStar.score == 0) {
          badPercent = 0f
        }
        if (goodStar.score == 0) {
          goodPercent = 0f
        }

        goodPercentView!!.text = "表扬（${format.format(goodPercent)}）"
        badPercentView!!.text = "待改进（${format.format(badPercent)}）"

        progressBar!!.setProgress((360 * goodPercent).toInt())
        Log.e("progress", "$goodPercent")
        scoreView!!.text = "${goodStar.score + badStar.score}"
      }

      // Records are rendered whether or not the total was zero. A null record list leaves the
      // earlier rows in place.
      it.record?.let { renderDetails(it) }
    }).excute()
  }

  /**
   * A full 360 ring with a 100%/0% split stands for a period with nothing to count.
   */
  fun resetScores() {
    progressBar!!.setText("")
    progressBar!!.setProgress(360)
    goodScoreView!!.text = "0分"
    badScoreView!!.text = "0分"
    scoreView!!.text = "0"
    goodPercentView!!.text = "表扬（100.0%）"
    badPercentView!!.text = "待改进（0.0%）"
  }

  private fun renderDetails(list: List<EvaCountDetailItem>) {
    // One Calendar instance is reused for every row, and its time is reset from each record's
    // addtime in milliseconds.
    val c = Calendar.getInstance()
    // Rows from an earlier period are removed, so each load replaces the list.
    container!!.removeAllViews()

    list.forEach {
      val itemView = LayoutInflater.from(this).inflate(R.layout.item_eva_detail, null)

      val iconView = itemView.findViewById(R.id.ied_iconView) as ImageView
      val scoreView = itemView.findViewById(R.id.ied_scoreView) as TextView
      val nameView = itemView.findViewById(R.id.ied_nameView) as TextView
      val descView = itemView.findViewById(R.id.ied_descView) as TextView

      iconView._urlImg(ImageLoadOptions(it.icon.toString(), R.mipmap.icon_eva_class))
      // Positive scores get a plus sign and the praise background. Zero and negative scores keep
      // their plain text and use the other background.
      scoreView.text =
          if (it.score > 0) String.format("+%d", it.score) else it.score.toString()
      scoreView.setBackgroundResource(
          if (it.score > 0) R.drawable.bg_prise_score else R.drawable.bg_prise_scoreless)
      val nameText = SpannableString(String.format("%s分  因为%s", scoreView.text.toString(),
          it.itemname))
      // Colours the score text plus the next character. For score 3 the text "+3分" has "+3" of
      // length 2, so the span covers the first 3 characters.
      nameText.setSpan(ForegroundColorSpan(getResColor(R.color.eva_blue)), 0,
          scoreView.text.toString().length + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      nameView.text = nameText

      c.timeInMillis = it.addtime
      descView.text = "${TimeFormatter.format(c.time)}" +
          " 由${it.addusername}老师点评"

      container!!.addView(itemView)
    }
  }
}
