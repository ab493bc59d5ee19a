// Stand-in for the app's notifications, which show long work and its outcome to the user.
package com.altatix.notification

/** A piece of long work: its kind, its title and the folder it runs on. */
data class Work(val kind: String, val title: String, val folder: String)

/** Tells the user about long work. */
interface Notifier {
    fun begin(work: Work): Task

    /** One piece of work begun, told how it ended. */
    interface Task {
        fun done(summary: String) {}
        fun failed(message: String) {}
        fun cancelled() {}
    }

    companion object {
        /** Tells no one. */
        val NONE: Notifier = object : Notifier {
            override fun begin(work: Work): Task = object : Task {}
        }
    }
}
