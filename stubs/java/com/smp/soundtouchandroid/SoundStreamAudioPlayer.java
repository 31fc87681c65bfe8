// Stand-in for SoundTouch Android (not the real library): only used as a field type by the app.
package com.smp.soundtouchandroid;

public class SoundStreamAudioPlayer {
}
