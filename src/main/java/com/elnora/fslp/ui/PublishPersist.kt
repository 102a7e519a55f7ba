package com.elnora.fslp.ui

/** Saves the draft each time the observed snapshot of its fields changes. */
internal fun persistOnChange(d: PublishDraft): suspend (List<Any?>) -> Unit = {
    d.persist()
}
