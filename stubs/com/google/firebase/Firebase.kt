// Stand-in for the Firebase entry point (com.google.firebase:firebase-common). Firebase is not set up in
// this build (no service credentials); Crashlytics keys and Analytics events are only recorded in memory.
package com.google.firebase

object Firebase
