/*
 * Carries one int in the public field which, read and written directly without accessors.
 */
package com.bratero.radar60g.events;

public class RequestSaveToFlashEvent {

	public int which;

	public RequestSaveToFlashEvent(int which){
		this.which = which;
	}
}
