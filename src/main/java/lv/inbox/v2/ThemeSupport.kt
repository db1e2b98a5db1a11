package lv.inbox.v2

import android.annotation.TargetApi
import android.app.Activity
import android.os.Build
import android.util.TypedValue
import lv.inbox.mailapp.util.AndroidUtils

/**
 * Applies the theme and colours the status bar and window background from it.
 */
fun Activity.applyTheme(theme: Int) {
    // setTheme must run first, because both colour lookups read attributes from the theme just
    // set.
    setTheme(theme)
    statusBarColor(themedPrimaryDark())
    this.window.decorView.setBackgroundColor(themedBackground())
}

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
fun Activity.statusBarColor(color: Int) {
    // window.statusBarColor exists only from Lollipop. Older devices keep their default bar.
    if (AndroidUtils.isPostLollipop()) {
        window.statusBarColor = color
    }
}

fun Activity.themedBackground(): Int {
    val typedValue = TypedValue()
    // resolveRefs=true follows attribute references down to the final colour value.
    theme.resolveAttribute(android.R.attr.colorBackground, typedValue, true)
    return typedValue.data
}

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
fun Activity.themedPrimaryDark(): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(android.R.attr.colorPrimaryDark, typedValue, true)
    return typedValue.data
}

/**
 * Resource id a theme attribute points at, such as a folder icon from FolderOps.icons.
 */
fun Activity.themedResource(attr: Int): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(attr, typedValue, true)
    return typedValue.resourceId
}
