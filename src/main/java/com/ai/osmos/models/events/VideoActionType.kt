/*
 * Maps each video action to the lowercase string stored under action_type.
 */
package com.ai.osmos.models.events

enum class VideoActionType(val actionType: String) {
    MUTE("mute"),
    UNMUTE("unmute"),
    PAUSE("pause"),
    PLAY("play"),
    FULLSCREEN("fullscreen"),
    MINIMIZE("minimize");

    companion object
}
