/*
 * Declares one callback, onStop, for listeners of a voice player.
 */
package com.brivivex.meotalk.Listener;

public interface IVoicePlayerListener 
{
	abstract public void onStop();
}
