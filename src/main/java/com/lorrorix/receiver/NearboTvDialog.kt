/*
 * Shows a modal dialog built for remote-control navigation, drawn as a full-screen scrim view
 * added to the activity's content view rather than as a separate window. Builder collects the
 * options, and show() turns them into views: a title row, then a scrollable body of message, list
 * rows, text input or progress bar, then a column of buttons. Only one dialog is on screen at a
 * time, because show() removes any view carrying the shared tag and takes over the focus owner
 * recorded by the dialog it replaces. dismiss() fades the scrim out, hands focus back to that
 * owner, removes the view and runs the dismiss listener; dismissImmediately() does the same
 * removal at once. Button indices used by button() and setButtonEnabled() follow the order
 * positive, neutral, negative, counting only the buttons that were set.
 */
package com.lorrorix.receiver

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.FocusFinder
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.min

/**
 * Instances come only from Builder.create(). spec is the Builder itself and stays shared, so
 * updateMessage and updateProgress write their new values back into it.
 */
class NearboTvDialog private constructor(
    private val activity: Activity,
    private val spec: Builder
) {
    /**
     * onClick returns true to keep the dialog open; false, or no handler at all, makes the button
     * dismiss the dialog after the click.
     */
    data class Action(
        val label: String,
        val destructive: Boolean = false,
        val onClick: ((NearboTvDialog) -> Boolean)? = null
    )

    /**
     * Setters return the Builder for chaining. show() reads the internal fields only when it
     * builds views, so changes made after show() do not appear until the next show().
     */
    class Builder(private val activity: Activity) {
        internal var title: String? = null
        internal var message: String? = null
        internal var error: Boolean = false
        internal var items: Array<String>? = null
        /**
         * -1 means no row is preselected; initial focus then falls on the first row.
         */
        internal var checked = -1
        internal var itemListener: ((Int) -> Unit)? = null
        internal var input = false
        internal var inputValue: String? = null
        internal var inputHint: String? = null
        internal var inputNumeric = false
        /**
         * 0 or less adds no length filter to the input field.
         */
        internal var inputMaxLength = 0
        internal var progress = false
        internal var indeterminate = true
        internal var progressMax = 100
        internal var progressValue = 0
        internal var positive: Action? = null
        internal var negative: Action? = null
        internal var neutral: Action? = null
        internal var cancelable = true
        /**
         * When true, the first button takes initial focus ahead of any list row. setItems and
         * setProgress clear it, so a later setInitialFocusPrimary(true) is needed to put focus
         * back on the button.
         */
        internal var initialFocusPrimary = true

        fun setTitle(title: String) = apply { this.title = title }
        fun setMessage(message: String?) = apply { this.message = message }
        fun setError(error: Boolean) = apply { this.error = error }

        /**
         * Choosing a row passes its index to listener and then dismisses the dialog; there is no
         * separate confirm step.
         */
        fun setItems(items: Array<String>, checked: Int = -1, listener: ((Int) -> Unit)? = null) = apply {
            this.items = items
            this.checked = checked
            this.itemListener = listener
            this.initialFocusPrimary = false
        }

        fun setInput(value: String?, hint: String?, numeric: Boolean = false, maxLength: Int = 0) = apply {
            input = true
            inputValue = value
            inputHint = hint
            inputNumeric = numeric
            inputMaxLength = maxLength
        }

        /**
         * Also makes the dialog non-cancelable; call setCancelable(true) after this to allow Back
         * and outside taps again.
         */
        fun setProgress(indeterminate: Boolean = true, max: Int = 100, value: Int = 0) = apply {
            progress = true
            this.indeterminate = indeterminate
            progressMax = max
            progressValue = value
            cancelable = false
            initialFocusPrimary = false
        }

        fun setPositiveButton(label: String, action: ((NearboTvDialog) -> Boolean)? = null) = apply {
            positive = Action(label, onClick = action)
        }

        fun setNegativeButton(label: String, action: ((NearboTvDialog) -> Boolean)? = null) = apply {
            negative = Action(label, onClick = action)
        }

        fun setNeutralButton(label: String, action: ((NearboTvDialog) -> Boolean)? = null) = apply {
            neutral = Action(label, onClick = action)
        }

        /**
         * Changes only a positive button that already exists, so call it after setPositiveButton;
         * a later setPositiveButton replaces the Action and resets destructive to false.
         */
        fun setDangerPositive(destructive: Boolean) = apply {
            positive = positive?.copy(destructive = destructive)
        }

        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        fun setInitialFocusPrimary(primary: Boolean) = apply { initialFocusPrimary = primary }

        /**
         * Builds no views yet; views are created in show().
         */
        fun create() = NearboTvDialog(activity, this)
        fun show() = create().show()
    }

    /**
     * Colors are read once, when the dialog is constructed, and used for every view it builds.
     */
    private val colors = NearboTvTheme.colors(activity)
    private var root: FrameLayout? = null
    private var card: View? = null
    private var inputField: EditText? = null
    private var progressBar: ProgressBar? = null
    private var messageView: TextView? = null
    /**
     * Filled in button order, so with only a positive and a negative button, index 0 is positive
     * and index 1 is negative.
     */
    private val actionViews = ArrayList<View>()
    /**
     * The preselected row, or row 0 when nothing is checked; one of the initial-focus candidates.
     */
    private var firstRow: View? = null
    private var primary: View? = null
    private var primaryFocus: View? = null
    /**
     * The view that had focus before the dialog opened; focus goes back to it once, on removal.
     */
    private var opener: View? = null
    private var dismissListener: (() -> Unit)? = null

    /**
     * Reads the scrim's parent rather than root alone, so a dialog replaced by another one reports
     * false even though its root is still set.
     */
    val isShowing: Boolean get() = root?.parent != null
    fun setOnDismissListener(listener: () -> Unit) { dismissListener = listener }
    fun getInput(): EditText? = inputField
    fun button(index: Int): View? = actionViews.getOrNull(index)

    /**
     * The text on screen changes only if a message was set before show() created messageView;
     * otherwise the value is only stored for a later show().
     */
    fun updateMessage(message: CharSequence) {
        spec.message = message.toString()
        messageView?.text = message
    }

    /**
     * Has a visible effect only for a determinate bar; the indeterminate spinner is never stored
     * in progressBar.
     */
    fun updateProgress(value: Int) {
        spec.progressValue = value
        progressBar?.progress = value
    }

    fun setButtonEnabled(index: Int, enabled: Boolean) {
        actionViews.getOrNull(index)?.apply {
            isEnabled = enabled
            // Dimmed buttons keep 38% opacity, so they stay visible but clearly inactive.
            alpha = if (enabled) 1f else 0.38f
        }
    }

    /**
     * Calling show() again while showing does nothing. Without a content view it returns without
     * showing.
     */
    fun show(): NearboTvDialog {
        if (isShowing) return this
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return this
        // Focus is captured before the old dialog is removed. If it sits inside that dialog, the
        // old dialog's own opener is inherited, so focus still returns to the view that existed
        // before either dialog.
        val focused = activity.currentFocus
        val existing = content.findViewWithTag<View>("nearbo_tv_dialog")
        if (focused != null && !isInside(focused, existing)) opener = focused
        else if (existing is Scrim) opener = existing.owner.opener
        // The replaced dialog is removed without animation and without its dismiss listener.
        existing?.let { content.removeView(it) }

        val scrim = object : Scrim() {
            // Back closes the dialog when it is cancelable
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                // Back is consumed on both key down and key up, so the activity never sees it, but
                // the dialog closes only on key up.
                if (event.keyCode == KeyEvent.KEYCODE_BACK && spec.cancelable) {
                    if (event.action == KeyEvent.ACTION_UP) dismiss()
                    return true
                }
                return super.dispatchKeyEvent(event)
            }

            // The remote's arrows stay in the card: focus stays put when nothing lies that way.
            override fun focusSearch(focused: View?, direction: Int): View? =
                FocusFinder.getInstance().findNextFocus(this, focused, direction) ?: focused
        }.apply {
            tag = "nearbo_tv_dialog"
            setBackgroundColor(colors.scrim)
            // Clickable scrim: touches outside the card do not reach the views underneath, and
            // they dismiss the dialog only when it is cancelable.
            isClickable = true
            isFocusableInTouchMode = true
            // Children are offered focus first; the scrim itself takes focus only when none of
            // them can.
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            setOnClickListener { if (spec.cancelable) dismiss() }
        }
        // The card is capped at 86% of screen height; for example, a 1080-pixel-tall display gives
        // a cap of 928 pixels.
        val panel = MaxHeightLinearLayout(activity, (screenHeight() * 0.86f).toInt()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(34), dp(28), dp(34), dp(30))
            background = NearboTvTheme.glassBackground(activity)
            elevation = dp(18).toFloat()
            clipToOutline = true
            isClickable = true
            isFocusable = true
            // The empty listener consumes taps on the card so they never reach the scrim's
            // dismissing click listener.
            setOnClickListener { }
        }
        spec.title?.let { title ->
            val head = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            // Error dialogs show a round "!" badge in front of the title.
            if (spec.error) {
                head.addView(TextView(activity).apply {
                    text = "!"
                    setTextColor(colors.accent)
                    textSize = 18f
                    typeface = NearboTvTheme.titleTypeface()
                    gravity = Gravity.CENTER
                    background = NearboTvTheme.rounded(colors.soft, 15f, activity)
                }, LinearLayout.LayoutParams(dp(30), dp(30)).apply { marginEnd = dp(10) })
            }
            head.addView(TextView(activity).apply {
                text = title
                setTextColor(colors.text)
                textSize = 23f
                typeface = NearboTvTheme.titleTypeface()
                includeFontPadding = false
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            panel.addView(head)
            // The spacer is added only when body content follows the title.
            if (spec.message != null || spec.items != null || spec.input || spec.progress) {
                panel.addView(View(activity), LinearLayout.LayoutParams(1, dp(16)))
            }
        }

        // Message, rows, input and progress share this body, which is wrapped in a height-capped
        // scroll view so long lists scroll while the buttons stay in view.
        val body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        spec.message?.let { text ->
            messageView = TextView(activity).apply {
                this.text = text
                setTextColor(colors.textDim)
                textSize = 16f
                includeFontPadding = false
                setLineSpacing(dp(3).toFloat(), 1.25f)
            }.also { body.addView(it) }
        }
        spec.items?.forEachIndexed { index, item ->
            val row = TvListRow(activity, colors, item, index == spec.checked) {
                spec.itemListener?.invoke(index)
                dismiss()
            }
            // Example: checked = 2 makes the third row the focus target, and checked = -1 makes it
            // row 0. With 3 items and checked = 5, no row qualifies and focus moves on to the
            // primary button.
            if (index == spec.checked || (spec.checked < 0 && index == 0)) firstRow = row
            body.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64)).apply {
                // The first row gets a larger gap to separate the list from the message above it.
                topMargin = if (index == 0) dp(14) else dp(10)
            })
        }
        if (spec.input) {
            inputField = EditText(activity).apply {
                setText(spec.inputValue ?: "")
                hint = spec.inputHint
                setTextColor(colors.text)
                setHintTextColor(colors.textWeak)
                textSize = 20f
                setPadding(dp(18), dp(14), dp(18), dp(14))
                background = NearboTvTheme.rounded(colors.soft, 12f, activity)
                isSingleLine = true
                if (spec.inputNumeric) inputType = InputType.TYPE_CLASS_NUMBER
                if (spec.inputMaxLength > 0) filters = arrayOf(InputFilter.LengthFilter(spec.inputMaxLength))
                // Puts the cursor after the prefilled value so typing appends to it.
                setSelection(text.length)
                RemoteTextField.attach(this)
            }
            body.addView(inputField, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58)).apply {
                topMargin = dp(14)
            })
        }
        if (spec.progress) {
            // The indeterminate spinner is not kept in a field, so updateProgress cannot reach it.
            if (spec.indeterminate) {
                body.addView(ProgressBar(activity).apply {
                    indeterminateTintList = ColorStateList.valueOf(colors.accent)
                }, LinearLayout.LayoutParams(dp(48), dp(48)).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(12) })
            } else {
                // The horizontal style is passed as the default style attribute; without it
                // ProgressBar draws a spinner and max and progress would show nothing.
                progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
                    max = spec.progressMax
                    progress = spec.progressValue
                    progressTintList = ColorStateList.valueOf(colors.accent)
                    progressBackgroundTintList = ColorStateList.valueOf(colors.soft)
                }
                body.addView(progressBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(4)).apply {
                    topMargin = dp(16)
                })
            }
        }
        // The scroll wrapper is added only when the body has content; it is capped at 56% of
        // screen height, which leaves room for the title and buttons inside the 86% card.
        if (body.childCount > 0) {
            val scroll = MaxHeightScrollView(activity, (screenHeight() * 0.56f).toInt()).apply {
                isVerticalScrollBarEnabled = false
                overScrollMode = View.OVER_SCROLL_NEVER
                addView(body)
            }
            panel.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        // show() can run again after a dismissal and builds all views anew, so button references
        // from the earlier showing are dropped first.
        actionViews.clear()
        // This order defines the button indices and makes the positive button the primary one when
        // it is present.
        val actions = listOfNotNull(spec.positive, spec.neutral, spec.negative)
        if (actions.isNotEmpty()) {
            panel.addView(View(activity), LinearLayout.LayoutParams(1, dp(14)))
            actions.forEachIndexed { index, action ->
                val button = TvButton(activity, action, colors) { dismissed ->
                    if (!dismissed) dismiss()
                }
                actionViews.add(button)
                if (index == 0) {
                    primary = button
                    if (spec.initialFocusPrimary) primaryFocus = button
                }
                panel.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)).apply {
                    topMargin = dp(10)
                })
            }
        }

        // Width is 430dp unless the screen leaves less than that after 48dp margins per side.
        // Example at density 2 on a 1920-pixel-wide screen: min(860, 1920 - 192) = 860 pixels.
        val width = min(dp(430), screenWidth() - dp(96))
        scrim.addView(panel, FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        content.addView(scrim, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        root = scrim
        card = panel
        scrim.alpha = 0f
        scrim.animate().alpha(1f).setDuration(180).start()
        // Posted so the views are attached before focus is requested. The order of preference is
        // input field, primary button (when initial focus is on it), preselected row, primary
        // button, then the card itself.
        scrim.post {
            (inputField ?: primaryFocus ?: firstRow ?: primary ?: panel).also {
                if (it === panel) it.requestFocus() else it.requestFocusFromTouch()
            }
        }
        return this
    }

    /**
     * RemoteTextField is detached before the checks, so even an already-removed dialog releases
     * its field. The view is removed, focus restored and the listener run only after the 140 ms
     * fade ends.
     */
    fun dismiss() {
        RemoteTextField.detach(inputField)
        val view = root ?: return
        // A dialog that another dialog has replaced has no parent, so dismissing it does nothing
        // further.
        if (view.parent == null) return
        view.animate().alpha(0f).setDuration(140).withEndAction {
            val parent = view.parent as? ViewGroup
            restoreFocus(parent, view)
            parent?.removeView(view)
            root = null
            dismissListener?.invoke()
        }.start()
    }

    /**
     * Removes the scrim without a fade and without invoking the dismiss listener.
     */
    fun dismissImmediately() {
        val view = root ?: return
        val parent = view.parent as? ViewGroup
        restoreFocus(parent, view)
        parent?.removeView(view)
        root = null
    }

    /**
     * opener is cleared before use, so focus is restored at most once. This runs before removal,
     * so the tag lookup finds this scrim only if no other dialog has replaced it; a replacing
     * dialog has already inherited the opener.
     */
    private fun restoreFocus(content: ViewGroup?, mine: View) {
        val target = opener ?: return
        opener = null
        if (content?.findViewWithTag<View>("nearbo_tv_dialog") === mine &&
            target.isAttachedToWindow && target.isShown && target.isFocusable
        ) target.requestFocus()
    }

    /**
     * Walks up the parent chain; with a null ancestor the walk reaches the root and returns false.
     */
    private fun isInside(view: View, ancestor: View?): Boolean {
        var current = view.parent
        while (current != null) {
            if (current === ancestor) return true
            current = current.parent
        }
        return false
    }

    /** The shown dialog's backdrop, through which a dialog that replaces it finds its opener. */
    private open inner class Scrim : FrameLayout(activity) {
        /**
         * Gives show() in a new dialog access to the replaced dialog's opener.
         */
        val owner get() = this@NearboTvDialog
    }

    /**
     * Inner class so that dp() and the click callback can use the enclosing dialog. Destructive
     * buttons keep the danger fill and onDanger text in both states; focus adds only a white
     * outline and a slight enlargement.
     */
    private inner class TvButton(
        context: android.content.Context,
        action: Action,
        private val c: NearboTvTheme.Colors,
        onDone: (Boolean) -> Unit
    ) : LinearLayout(context) {
        private val label = TextView(context).apply {
            text = action.label
            setTextColor(if (action.destructive) c.onDanger else c.text)
            textSize = 17f
            typeface = NearboTvTheme.titleTypeface()
            gravity = Gravity.CENTER
            includeFontPadding = false
        }
        private val idle = NearboTvTheme.rounded(if (action.destructive) c.danger else c.buttonIdle, 14f, context)
        private val focus = GradientDrawable().apply {
            setColor(if (action.destructive) c.danger else c.buttonFocus)
            cornerRadius = dp(14).toFloat()
            if (action.destructive) setStroke(dp(2), Color.WHITE)
        }

        init {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
            isFocusable = true
            isClickable = true
            background = idle
            addView(label, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // The handler's result, or false when there is no handler, goes to onDone, which
            // dismisses on false.
            setOnClickListener { onDone(action.onClick?.invoke(this@NearboTvDialog) ?: false) }
            setOnFocusChangeListener { view, focused ->
                background = if (focused) focus else idle
                label.setTextColor(if (action.destructive) c.onDanger else if (focused) c.buttonFocusText else c.text)
                // Focused buttons grow by 4% so the highlight is visible from across the room.
                view.animate().scaleX(if (focused) 1.04f else 1f).scaleY(if (focused) 1.04f else 1f).setDuration(160).start()
            }
        }
    }

    /**
     * Nested rather than inner, so it sizes itself with the companion's context-based dp().
     */
    internal class TvListRow(
        context: android.content.Context,
        private val c: NearboTvTheme.Colors,
        label: String,
        selected: Boolean,
        onClick: () -> Unit
    ) : LinearLayout(context) {
        private val bar = View(context).apply {
            setBackgroundColor(c.accent)
            alpha = 0f
        }
        private val labelView = TextView(context).apply {
            text = label
            setTextColor(c.text)
            textSize = 17f
            typeface = NearboTvTheme.titleTypeface()
            includeFontPadding = false
            setPadding(dp(context, 15), 0, 0, 0)
        }
        /**
         * Drawn as a filled check when selected and as an empty ring otherwise; the state is fixed
         * for the row's lifetime.
         */
        private val check = RowCheck(context, selected).apply { setTextColor(c.accent) }
        private val idle = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(c.rowIdleTop, c.rowIdleBottom)
        ).apply { cornerRadius = resources.displayMetrics.density * 12f }
        private val chosen = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(c.rowFocusTop, c.rowFocusBottom)
        ).apply { cornerRadius = resources.displayMetrics.density * 12f }
        private val focus = GradientDrawable().apply {
            setColor(c.buttonFocus)
            cornerRadius = resources.displayMetrics.density * 12f
        }

        init {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isFocusable = true
            isClickable = true
            // Three backgrounds: the preselected gradient, the plain gradient, and a flat focus
            // fill that replaces either one while the row has focus.
            background = if (selected) chosen else idle
            setPadding(0, 0, dp(context, 18), 0)
            addView(bar, LayoutParams(dp(context, 3), ViewGroup.LayoutParams.MATCH_PARENT))
            addView(labelView, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(check, LayoutParams(dp(context, 28), dp(context, 28)))
            setOnClickListener { onClick() }
            setOnFocusChangeListener { view, focused ->
                background = if (focused) focus else if (selected) chosen else idle
                labelView.setTextColor(if (focused) c.buttonFocusText else c.text)
                check.setTextColor(if (focused) c.buttonFocusText else c.accent)
                bar.alpha = 0f
                // Rows grow only 1% on focus, less than buttons, because they are full-width and
                // stacked closely.
                view.animate().scaleX(if (focused) 1.01f else 1f).scaleY(if (focused) 1.01f else 1f).setDuration(150).start()
            }
        }
    }

    /**
     * Named setTextColor to match the row's other color updates: a selected check colors its fill
     * and keeps a fixed mark color, while an unselected one colors its ring.
     */
    private class RowCheck(context: android.content.Context, private val selectedState: Boolean) : View(context) {
        private val stroke = dp(2).toFloat()
        private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = stroke
        }
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        private val mark = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = dp(3).toFloat()
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        fun setTextColor(color: Int) {
            if (selectedState) {
                fill.color = color
                // The mark color does not follow focus; only the fill behind it changes.
                mark.color = 0xff07110b.toInt()
            } else {
                ring.color = color
                mark.color = color
            }
            invalidate()
        }

        override fun onDraw(canvas: android.graphics.Canvas) {
            val cx = width / 2f
            val cy = height / 2f
            // The stroke is subtracted so the ring stays inside the view bounds; for example, a
            // 56-pixel view with a 4-pixel stroke gets a radius of 24.
            val radius = min(width, height) / 2f - stroke
            if (selectedState) {
                canvas.drawCircle(cx, cy, radius, fill)
                // The check mark is scaled from the radius, so it fits any view size; with radius
                // 24, s is about 19.7 pixels.
                val s = radius * 0.82f
                val p = Path().apply {
                    moveTo(cx - s * 0.34f, cy + s * 0.03f)
                    lineTo(cx - s * 0.03f, cy + s * 0.32f)
                    lineTo(cx + s * 0.36f, cy - s * 0.28f)
                }
                canvas.drawPath(p, mark)
            } else {
                canvas.drawCircle(cx, cy, radius, ring)
            }
        }
    }

    private fun screenWidth(): Int = activity.resources.displayMetrics.widthPixels
    private fun screenHeight(): Int = activity.resources.displayMetrics.heightPixels
    /**
     * Adding 0.5 before truncation rounds to the nearest pixel; for example, 3dp at density 1.5
     * gives 4.5 + 0.5 = 5 pixels.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * The parent's height spec is replaced by an AT_MOST spec of max, so the card never grows past
     * the cap whatever its parent allows.
     */
    private class MaxHeightLinearLayout(context: android.content.Context, private val max: Int) : LinearLayout(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val capped = MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST)
            super.onMeasure(widthMeasureSpec, capped)
        }
    }

    /**
     * Same height cap as the card, applied to the scroll area so its content scrolls once it
     * reaches the cap.
     */
    private class MaxHeightScrollView(context: android.content.Context, private val max: Int) : ScrollView(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val capped = MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST)
            super.onMeasure(widthMeasureSpec, capped)
        }
    }

    companion object {
        /**
         * Works only when the field's parent is a LinearLayout. A tagged error line is reused if
         * the parent already holds one, so repeated calls update its text instead of adding lines,
         * and the hiding watcher is attached only once, when the line is created.
         */
        fun fieldError(field: EditText, message: String) {
            val parent = field.parent as? LinearLayout ?: return
            val error = parent.findViewWithTag<TextView>("nearbo_tv_field_error") ?: TextView(field.context).apply {
                tag = "nearbo_tv_field_error"
                textSize = 12f
                typeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)
                setTextColor(NearboTvTheme.colors(field.context).danger)
                setPadding(0, (7 * field.resources.displayMetrics.density).toInt(), 0, 0)
                // Editing the field hides the error line again
                field.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        // Any edit hides the error line until the next fieldError call.
                        this@apply.visibility = View.GONE
                    }
                    override fun afterTextChanged(s: Editable?) {}
                })
                // Appended as the parent's last child, so it appears below the field only when the
                // field is the last view in that parent.
                parent.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            error.text = "! $message"
            error.visibility = View.VISIBLE
            // The message is announced so that users of screen readers hear the error.
            error.announceForAccessibility(message)
            field.requestFocus()
        }

        /**
         * Same rounding as the instance dp(), for nested classes that have no dialog instance to
         * call it on.
         */
        private fun dp(context: android.content.Context, value: Int): Int =
            (value * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
