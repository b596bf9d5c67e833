package shop.dejavupediem.vpn

import android.app.Activity
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import de.blinkt.openvpn.R

/** Colours a button or sheet row by its action's style. */
private fun styled(v: TextView, a: IosAction) {
    v.setTextColor(v.context.getColor(if (a.style == IosAction.Style.DESTRUCTIVE) R.color.deja_danger else R.color.deja_accent))
    if (a.style == IosAction.Style.PREFERRED) v.setTypeface(v.typeface, Typeface.BOLD)
}

/** Alert with its cancel action on the negative button and up to two others beside it. */
fun Activity.iosAlert(title: String?, message: String?, actions: List<IosAction>) {
    val (cancel, rest) = actions.partition { it.style == IosAction.Style.CANCEL }
    val buttons = listOf(
        DialogInterface.BUTTON_NEGATIVE to cancel.firstOrNull(),
        DialogInterface.BUTTON_POSITIVE to rest.getOrNull(0),
        DialogInterface.BUTTON_NEUTRAL to rest.getOrNull(1),
    )
    val b = AlertDialog.Builder(this).setTitle(title).setMessage(message)
    for ((which, a) in buttons) if (a != null) b.setButton(which, a)
    val d = b.show()
    for ((which, a) in buttons) if (a != null) styled(d.getButton(which), a)
}

private fun AlertDialog.Builder.setButton(which: Int, a: IosAction) {
    val click = DialogInterface.OnClickListener { _, _ -> a.handler?.invoke() }
    when (which) {
        DialogInterface.BUTTON_NEGATIVE -> setNegativeButton(a.text, click)
        DialogInterface.BUTTON_POSITIVE -> setPositiveButton(a.text, click)
        else -> setNeutralButton(a.text, click)
    }
}

/** A list of actions, each with its icon; the cancel action closes it. */
fun iosActionSheet(activity: Activity, title: String?, actions: List<IosAction>) {
    val (cancel, rest) = actions.partition { it.style == IosAction.Style.CANCEL }
    val adapter = object : ArrayAdapter<IosAction>(activity, android.R.layout.simple_list_item_1, rest) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            (super.getView(position, convertView, parent) as TextView).also { v ->
                val a = rest[position]
                v.text = a.text
                styled(v, a)
                v.setCompoundDrawablesRelativeWithIntrinsicBounds(a.icon, 0, 0, 0)
                v.compoundDrawablePadding = activity.dp(12f)
                v.compoundDrawableTintList = ColorStateList.valueOf(v.currentTextColor)
            }
    }
    val b = AlertDialog.Builder(activity).setTitle(title).setAdapter(adapter) { _, i -> rest[i].handler?.invoke() }
    cancel.firstOrNull()?.let { b.setButton(DialogInterface.BUTTON_NEGATIVE, it) }
    b.show()
}

/** One text field; [onOk] gets what was entered. */
fun iosPrompt(activity: Activity, title: String, message: String?, placeholder: String, initial: String,
              okLabel: String, onOk: (String) -> Unit) =
    iosForm(activity, title, message, listOf(IosField(label = "", initial = initial, hint = placeholder)), okLabel) { onOk(it[0]) }

/** A dialog with a field for each [IosField]; [onOk] gets their texts in order. */
fun iosForm(activity: Activity, title: String, message: String?, fields: List<IosField>, okLabel: String,
            onOk: (List<String>) -> Unit) {
    val box = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(activity.dp(20f), activity.dp(8f), activity.dp(20f), 0)
    }
    val edits = fields.map { f ->
        if (f.label.isNotBlank()) box.addView(TextView(activity).apply { text = f.label })
        EditText(activity).apply {
            setText(f.initial)
            hint = f.hint
            inputType = InputType.TYPE_CLASS_TEXT or when {
                f.password -> InputType.TYPE_TEXT_VARIATION_PASSWORD
                f.uri -> InputType.TYPE_TEXT_VARIATION_URI
                f.plain -> InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                else -> 0
            }
        }.also { box.addView(it) }
    }
    AlertDialog.Builder(activity).setTitle(title).setMessage(message).setView(box)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(okLabel) { _, _ -> onOk(edits.map { it.text.toString() }) }
        .show()
}
