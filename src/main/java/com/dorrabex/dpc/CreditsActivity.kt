/*
 * The photo credits, read from the photo-credits.txt asset and shown 500 lines a page. The "show"
 * button counts the lines on a thread (DeferredAction kind 1); each page is read on a thread too
 * (kind 2) and laid out by DispatchRunnable kind 1, with lines starting "§ " as headings.
 */
package com.dorrabex.dpc

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import app.constraint.controllers.DeferredAction
import app.policy.ActivityActionClickListener
import app.policy.ScrollClickListener
import app.policy.WindowInsetsPadding

import kotlin.concurrent.thread

/**
 * Builds one scrolling column holding a heading, an intro line, the show button, a page label, a
 * page body and a Previous/Next row. showPage clamps the requested page, updates the label and
 * buttons, then hands the page body to a background DeferredAction. The static flush turns
 * gathered text into one TextView added to a layout, then clears the builder. page, pageCount and
 * scrollTarget are public JVM fields, so other classes can read or set them. showPage and flush
 * rely on onCreate having run first, because they use the lateinit views.
 */
class CreditsActivity : Activity() {

    lateinit var root: ViewGroup
    lateinit var scroller: ScrollView

    /** The view scrolled to after a page change: the top of the page. */
    @JvmField var scrollTarget: View? = null
    /**
     * Starts at 1, and showPage clamps against whatever value it holds at the time of the call.
     */
    @JvmField var pageCount = 1
    @JvmField var page = 0

    private lateinit var pageLayout: LinearLayout
    private lateinit var pageLabel: TextView
    private lateinit var previous: Button
    private lateinit var next: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(BG)
            setPadding(32, 64, 32, 64)
            // On API 30 and later, WindowInsetsPadding(1) receives the window-inset callbacks for
            // the column.
            if (Build.VERSION.SDK_INT >= 30) setOnApplyWindowInsetsListener(WindowInsetsPadding(1))
        }
        root = column
        scroller = ScrollView(this).apply {
            setBackgroundColor(BG)
            addView(column, MATCH_PARENT, WRAP_CONTENT)
        }
        setContentView(scroller)

        column.addView(headingView("Photo credits"))
        column.addView(TextView(this).apply {
            text = "The pictures in this app and who made them."
            textSize = 15f
            setTextColor(MUTED)
            setPadding(0, 16, 0, 16)
        })
        pageLabel = TextView(this).apply { textSize = 13f; setTextColor(MUTED) }
        // The page label sits directly above the page body, so scrolling to it brings the top of
        // the page into view.
        scrollTarget = pageLabel
        column.addView(pageLabel)
        pageLayout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(pageLayout)
        val buttons = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        previous = Button(this).apply {
            text = "Previous"
            // Both page buttons stay disabled until showPage sets them from the page count.
            isEnabled = false
            setOnClickListener(ScrollClickListener(this@CreditsActivity, 0))
        }
        next = Button(this).apply {
            text = "Next"
            isEnabled = false
            setOnClickListener(ScrollClickListener(this@CreditsActivity, 1))
        }
        // A width of 0 with weight 1 on both buttons splits the row evenly.
        buttons.addView(previous, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        buttons.addView(next, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        column.addView(buttons)

        val show = Button(this).apply { text = "Show the list" }
        show.setOnClickListener(ActivityActionClickListener(show, this, 5))
        // Index 2 places the show button after the heading and the intro text, ahead of the page
        // label.
        column.addView(show, 2)
    }

    /** Shows page [index], kept within the pages there are, and reads its lines on a thread. */
    fun showPage(index: Int) {
        // For example, pageCount 3 with index 5 gives page 2, and index -1 gives 0. If pageCount
        // is 0, maxOf keeps the range at 0..0, so the label reads "Page 1 of 0".
        page = index.coerceIn(0, maxOf(pageCount, 1) - 1)
        pageLabel.text = "Page ${page + 1} of $pageCount"
        previous.isEnabled = page > 0
        // With pageCount 3 and page 2, Next is disabled and Previous is enabled.
        next.isEnabled = page < pageCount - 1
        val layout = pageLayout
        // Every call starts a new thread, and the thread captures the page layout that is current
        // at the time of the call.
        thread(name = "dorrabex-credits-page") { DeferredAction(this, layout, 2).invoke() }
    }

    /**
     * The params are LinearLayout params, so the spacer is meant for a LinearLayout parent. It
     * fills the parent's width and is 24 pixels tall.
     */
    fun spacer(): View = View(this).apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 24) }

    fun headingView(text: String): TextView = TextView(this).apply {
        this.text = text
        textSize = 22f
        setTextColor(INK)
        setPadding(0, 24, 0, 8)
    }

    companion object {
        /**
         * This only silences the deprecation warning for the system UI flag constant.
         */
        @Suppress("DEPRECATION")
        const val stableFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE

        /** Lines on one page. */
        const val linesPerPage = 500

        /**
         * The colours are parsed once, when the companion object loads.
         */
        private val BG = Color.parseColor("#F5F7FA")
        private val INK = Color.parseColor("#14202E")
        private val MUTED = Color.parseColor("#5D6B7C")

        /** Adds the gathered text as one view, then empties [run]. */
        @JvmStatic
        fun flush(run: StringBuilder, layout: LinearLayout, activity: CreditsActivity) {
            // An empty builder adds no view.
            if (run.isEmpty()) return
            layout.addView(TextView(activity).apply {
                // Trailing newlines are dropped, so "a\nb\n\n" shows as "a\nb".
                text = run.toString().trimEnd('\n')
                textSize = 13f
                setTextColor(MUTED)
                setLineSpacing(0f, 1.2f)
            })
            // Clearing the builder lets the caller reuse it for the next run of text.
            run.setLength(0)
        }
    }
}
