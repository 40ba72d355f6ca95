/*
 * Tells the user they are out of likes or dislikes and counts down to when the limit ends, given
 * as an epoch time in milliseconds in the limit_ends extra. The action_like extra, which defaults
 * to true, decides which word the title shows. A button opens HeaderActivity on fragment 3, and
 * that card is hidden when the current user already has Plus. The timer started in onCreate is
 * cancelled in onDestroy, so ticks stop once the screen is gone.
 */
package nl.dalvemex.android.activities

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import java.util.Date
import nl.dalvemex.android.R
import nl.dalvemex.android.data.model.User

class NoLikesPopupActivity : AppCompatActivity() {
    private var countDownTime: Long? = null
    private var timer: CountDownTimer? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_no_likes)

        findViewById<ImageView>(R.id.backButton)?.setOnClickListener {
            finish()
        }
        findViewById<View>(R.id.backgroundView)?.setOnClickListener {
            finish()
        }

        countDownTime = intent.getLongExtra("limit_ends", 0)

        actionLike = intent.getBooleanExtra("action_like", true)

        // For dislikes, the title's existing text is edited in place, swapping the word likes for
        // dislikes.
        if (!actionLike) {
            findViewById<TextView>(R.id.noLikesTitle).text =
                findViewById<TextView>(R.id.noLikesTitle).text?.toString()
                    ?.replace("likes", "dislikes")
        }


        val dalvemexPlusButton = findViewById<Button>(R.id.dalvemexPlusButton)
        dalvemexPlusButton.setOnClickListener {
            val intent = Intent(this, HeaderActivity::class.java)
            intent.putExtra("fragment_id", 3)
            startActivity(intent)
        }

        if (User.current?.hasPlus == true) {
            findViewById<CardView>(R.id.plusCta).visibility = View.GONE
        }

        // The length is the time left between now and limit_ends, with one tick each second.
        timer = object : CountDownTimer(countDownTime!! - Date().time, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Example: 3,725,000 ms left gives 3725 s, 62 min and 1 h, shown as 01:02:05. With
                // 125,000 ms, hours is 0, so the hour part is dropped and it shows 02:05.
                val seconds = millisUntilFinished / 1000
                val minutes = seconds / 60
                val hours = minutes / 60

                val hoursText =
                    if (hours > 0) hours.toString().padStart(2, '0') + ":" else ""
                val minutesText = (minutes % 60).toString().padStart(2, '0') + ":"
                val secondsText = (seconds % 60).toString().padStart(2, '0')

                findViewById<TextView>(R.id.timerText).text =
                    "$hoursText$minutesText$secondsText"
            }

            override fun onFinish() {
            }
        }.start()
    }

    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Declared last but set when the object is created, so it is already true before onCreate
     * reads the extra.
     */
    private var actionLike = true
}
