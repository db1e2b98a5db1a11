package com.mikepenz.materialdrawer.holder

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes

/**
 * a simple wrapper class to handle texts inside our Drawer
 *
 * @param text a text
 */
open class StringHolder {
    /**
     * Only one of textString or textRes is set per constructor; the other keeps its empty marker
     * (null or -1).
     */
    constructor(text: CharSequence?) {
        textString = text
    }

    constructor(@StringRes textRes: Int) {
        this.textRes = textRes
    }

    /**
     * -1 means no string resource was given.
     */
    var textRes = -1
        internal set
    var textString: CharSequence? = null
        internal set

    /**
     * binds the data of this [StringHolder]
     *
     * @param textView the target [TextView] where to set the text
     */
    open fun applyTo(textView: TextView?) {
        // A set textString takes precedence over textRes.
        if (textString != null) {
            textView?.text = textString
        } else if (textRes != -1) {
            textView?.setText(textRes)
        } else {
            // With no text, the view is cleared so a reused TextView does not keep earlier text.
            textView?.text = ""
        }
    }

    /**
     * Binds the data of this [StringHolder] and hides if no text is set
     *
     * @param textView the target [TextView] where to set the text
     */
    open fun applyToOrHide(textView: TextView?): Boolean {
        if (textView != null) {
            if (textString != null) {
                textView.text = textString
                textView.visibility = View.VISIBLE
            } else if (textRes != -1) {
                textView.setText(textRes)
                textView.visibility = View.VISIBLE
            } else {
                textView.visibility = View.GONE
                return false
            }
            return true
        }
        return false
    }

    /**
     * Returns null when neither a text nor a resource was set.
     */
    open fun getText(ctx: Context): String? {
        if (textString != null) {
            return textString.toString()
        } else if (textRes != -1) {
            return ctx.getString(textRes)
        }
        return null
    }

    companion object {
        /**
         * Binds the data of the StringHolder.
         *
         * @param text     the [StringHolder] to bind.
         * @param textView the [TextView] to bind to.
         */
        fun applyTo(text: StringHolder?, textView: TextView?) {
            text?.applyTo(textView)
        }

        /**
         * Binds the data of the StringHolder and hides if empty
         *
         * @return boolean if there was a result
         */
        fun applyToOrHide(text: StringHolder?, textView: TextView?): Boolean {
            // A null holder still hides the view, so callers need not check for null.
            return if (text != null) {
                text.applyToOrHide(textView)
            } else {
                textView?.visibility = View.GONE
                false
            }
        }
    }
}
