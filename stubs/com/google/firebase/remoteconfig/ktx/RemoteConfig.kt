// Stand-in for the Firebase Remote Config Kotlin extension, written for this project (the real
// library is not available here). Compiles to class RemoteConfigKt; Java callers use
// RemoteConfigKt.getRemoteConfig(Firebase.INSTANCE).
package com.google.firebase.remoteconfig.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.getInstance()
